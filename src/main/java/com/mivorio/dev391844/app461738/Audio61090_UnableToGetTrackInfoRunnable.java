/*
 * Reports a failed lookup on Audio61090 with a long toast once progress dialog 3 is gone; the
 * fields and dialog 2 stay unchanged.
 */
package com.mivorio.dev391844.app461738;

import android.widget.Toast;

final class Audio61090_UnableToGetTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	Audio61090_UnableToGetTrackInfoRunnable(Audio61090 activity)
	{
		this.activity = activity;
	}

	private final Audio61090 activity;
}
