/*
 * Keeps the six texts of this screen's info dialog and the steps that refill them; the methods are
 * package-private, so the helper classes call them directly. Stream results go through
 * showTrackInfo. It removes dialog 3, clears the fields, fills them from streamTitle and
 * streamDetails and writes them to the view. It then marks the info as shown, fades the view in
 * and opens dialog 2. Every view step is skipped while trackInfoView is null.
 */
package com.mivorio.dev391844.app461738;

import android.os.Bundle;

/**
 * Screen 61088: shows the track info its helpers report (Audio61088_StreamInfoListener a live
 * stream's status, Audio61088_TrackInfoListener a file's tags, Audio61088_ShowTrackInfoRunnable
 * the item's title and description, Audio61088_UnableToGetTrackInfoRunnable the failure). Dialog
 * 2 is the track info, dialog 3 the progress dialog shown while the info is fetched.
 */
public class Audio61088 extends TrackInfoActivity {
	/**
	 * These are given to TrackInfoDialog.fill in this order and are null after resetTrackState.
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
		// The flag drops together with the fields, and each show path raises it again only after
		// refilling them.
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
		// trackInfoView stays null until dialog 2 builds it, so calls made before then change only
		// the fields.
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
}
