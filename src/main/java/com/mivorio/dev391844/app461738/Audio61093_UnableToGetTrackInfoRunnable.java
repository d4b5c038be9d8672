package com.mivorio.dev391844.app461738;

import android.widget.Toast;

final
class Audio61093_UnableToGetTrackInfoRunnable implements Runnable {

	final Audio61093 owner;

	Audio61093_UnableToGetTrackInfoRunnable(Audio61093 audio61093) {
		owner = audio61093;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
