/*
 * Handles a failed track-info lookup on Audio61097 by removing dialog 3 and showing a long "unable
 * to get track info" toast.
 */
package com.mivorio.dev391844.app461738;

import android.widget.Toast;

final class Audio61097_UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio61097 activity;

	Audio61097_UnableToGetTrackInfoRunnable(Audio61097 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Only dialog 3 is closed. The track info fields and showingTrackInfo keep their previous
		// values.
		activity.removeDialog(3);
		// Nothing else changes, so an info dialog that was shown before can still be shown again
		// with its old text.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
