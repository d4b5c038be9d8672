/*
 * Audio61096 holds the six strings of the track-info dialog, which its callbacks fill before they
 * show dialog 2. Every success path follows the same steps: remove dialog 3, clear all fields
 * through onProgressDialogRemoved, set each field, push the fields into trackInfoView with
 * refreshTrackInfoText, set showingTrackInfo, and finally show dialog 2. The failure path only
 * removes dialog 3 and shows a toast, so the fields and flag keep whatever they held.
 */
package com.mivorio.dev391844.app461738;

import android.os.Bundle;
import android.widget.Toast;

/**
 * Screen 61096: shows the track info its helpers report (PageResultListener a live stream's
 * status, TrackInfoLoadListener a file's tags, ShowTrackInfoRunnable the item's title and
 * description, UnableToGetTrackInfoRunnable the failure). Dialog 2 is the
 * track info, dialog 3 the progress dialog shown while the info is fetched.
 */
public class Audio61096 extends TrackInfoActivity {
	/**
	 * The six fields are null between onProgressDialogRemoved and the next fill, and
	 * refreshTrackInfoText passes them to TrackInfoDialog.fill exactly as they stand.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio61096_activity_title);
	}

	/**
	 * Shows a live stream's status: its song after the item's title, and its figures, or the
	 * title alone for StreamInfo.empty().
	 */
	void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
		removeDialog(3);
		// Clearing comes first, so no field can keep text from an earlier track.
		onProgressDialogRemoved();
		this.trackInfoTitle = TrackInfoDialog.streamTitle(item, streamInfo);
		// A live stream has no artist, album or year, so these are blanked rather than left null
		// by the clear above.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = TrackInfoDialog.streamDetails(this, streamInfo);
		this.trackInfoDescription = item.description;
		refreshTrackInfoText();
		// The flag is set before showDialog(2), so it is already true while the dialog is built.
		this.showingTrackInfo = true;
		prepareTrackInfoDialog();
		showDialog(2);
	}

	/** With the progress dialog gone, the info shown before no longer stands. */
	void onProgressDialogRemoved() {
		this.showingTrackInfo = false;
		this.trackInfoTitle = null;
		this.trackInfoArtist = null;
		this.trackInfoAlbum = null;
		this.trackInfoYear = null;
		this.trackInfoShoutcast = null;
		this.trackInfoDescription = null;
	}

	@Override
	void refreshTrackInfoText() {
		// Until dialog 2 has created trackInfoView there is nothing to fill, and the text waits in
		// the fields.
		if (this.trackInfoView != null) {
			TrackInfoDialog.fill(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist,
					this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription);
		}
	}

	/** Sets the info view back to its top, once dialog 2 has built it. */
	void prepareTrackInfoDialog() {
		if (this.trackInfoView != null) {
			TrackInfoDialog.scrollToTop(this.trackInfoView);
		}
	}

	/**
	 * Shows the info dialog from the item's title and description only, with artist, album and year
	 * cleared.
	 */
	static final class ShowTrackInfoRunnable implements Runnable {
		final Audio61096  audio;
		final AudioItem item;

		ShowTrackInfoRunnable(Audio61096 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.onProgressDialogRemoved();
			// Here the dialog is prepared before the fields are filled, the reverse of
			// TrackInfoLoadListener.
			audio.prepareTrackInfoDialog();
			// Only the item's own title and description are available here, so the other fields
			// are blanked.
			audio.trackInfoTitle = item.title;
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.refreshTrackInfoText();
			audio.showingTrackInfo = true;
			audio.showDialog(2);
		}
	}

	static final class UnableToGetTrackInfoRunnable implements Runnable {
		final Audio61096  audio;

		UnableToGetTrackInfoRunnable(Audio61096 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Unlike the other track-info callbacks, this does not call onProgressDialogRemoved.
			audio.removeDialog(3);
			// The toast uses the activity as its context.
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
