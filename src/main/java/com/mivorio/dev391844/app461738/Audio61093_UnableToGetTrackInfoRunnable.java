/*
 * Reports a failed lookup on Audio61093 with a long unable_to_get_track_info toast, leaving the
 * info fields and dialog 2 as they were.
 */
package com.mivorio.dev391844.app461738;

import android.widget.Toast;

final
class Audio61093_UnableToGetTrackInfoRunnable implements Runnable {

	final Audio61093 activity;

	Audio61093_UnableToGetTrackInfoRunnable(Audio61093 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
