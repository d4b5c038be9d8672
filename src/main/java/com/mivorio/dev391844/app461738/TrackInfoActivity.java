/*
 * Base for screens that show track info in managed dialogs. onCreateDialog builds dialog 2 once
 * and keeps its view, and onPrepareDialog refills that view each time the dialog is shown again.
 */
package com.mivorio.dev391844.app461738;

import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;

/**
 * A screen that only shows track info. Dialog 2 is the track info, inflated from
 * audio_track_info; dialog 3 is the progress dialog shown while the info is fetched. Each screen
 * keeps the info in its own fields, under the names its helpers use, and puts them into the view
 * in refreshTrackInfoText.
 */
abstract class TrackInfoActivity extends MivorioActivity {
	/**
	 * True while the info dialog is meant to be up; cleared by the Runnable handed to
	 * TrackInfoDialog.create.
	 */
	boolean showingTrackInfo;
	/** The live stream URL whose status page failed last; the screen's stream listener writes it. */
	volatile String lastFailedUrl;
	/**
	 * Set only when dialog 2 is created; null before that.
	 */
	View trackInfoView;

	/** Puts the screen's info fields into the info view, once dialog 2 has built it. */
	abstract void refreshTrackInfoText();

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return TrackInfoDialog.create(this, this.trackInfoView, new Runnable() {
					@Override
					public void run() {
						TrackInfoActivity.this.showingTrackInfo = false;
					}
				});
			case 3:
				return TrackInfoDialog.createProgress(this);
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The text is refilled only while showingTrackInfo is set; a subclass that shows dialog 2
		// without setting it keeps the text from the last refresh.
		if (id == 2 && this.showingTrackInfo) {
			refreshTrackInfoText();
		}
	}
}
