package com.mivorio.dev391844.app461738;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Screen 61088: shows the track info its helpers report (Audio61088_StreamInfoListener a live
 * stream's status, Audio61088_TrackInfoListener a file's tags, Audio61088_ShowTrackInfoRunnable
 * the item's title and description, Audio61088_UnableToGetTrackInfoRunnable the failure). Dialog
 * 2 is the track info, dialog 3 the progress dialog shown while the info is fetched.
 */
public class Audio61088 extends MivorioActivity {
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/** The live stream URL whose status page failed last; Audio61088_StreamInfoListener writes it. */
	volatile String lastFailedUrl;
	private View trackInfoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio61088_activity_title);
	}

	/**
	 * Shows a live stream's status: its song after the item's title, and its figures, or the
	 * title alone for StreamInfo.empty().
	 */
	void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
		removeDialog(3);
		resetTrackState();
		this.trackInfoTitle = TrackInfoDialog.streamTitle(item, streamInfo);
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = TrackInfoDialog.streamDetails(this, streamInfo);
		this.trackInfoDescription = item.description;
		refreshTrackInfoText();
		this.showingTrackInfo = true;
		startRefreshAnimation();
		showDialog(2);
	}

	/** Forgets the info of the track shown before. */
	void resetTrackState() {
		this.showingTrackInfo = false;
		this.trackInfoTitle = null;
		this.trackInfoArtist = null;
		this.trackInfoAlbum = null;
		this.trackInfoYear = null;
		this.trackInfoShoutcast = null;
		this.trackInfoDescription = null;
	}

	/** Puts the info fields into the info view, once dialog 2 has built it. */
	void refreshTrackInfoText() {
		if (this.trackInfoView != null) {
			TrackInfoDialog.fill(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist,
					this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription);
		}
	}

	/** Fades the info view in, once dialog 2 has built it. */
	void startRefreshAnimation() {
		if (this.trackInfoView != null) {
			TrackInfoDialog.fadeIn(this.trackInfoView);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return TrackInfoDialog.create(this, this.trackInfoView, new Runnable() {
					@Override
					public void run() {
						Audio61088.this.showingTrackInfo = false;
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
		if (id == 2 && this.showingTrackInfo) {
			refreshTrackInfoText();
		}
	}
}
