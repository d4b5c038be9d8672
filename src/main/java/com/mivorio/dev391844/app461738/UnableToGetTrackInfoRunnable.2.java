package com.mivorio.dev391844.app461738;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
	final Audio61096  audio;

	UnableToGetTrackInfoRunnable(Audio61096 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Unlike the other track-info callbacks, this does not call onProgressDialogRemoved.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
