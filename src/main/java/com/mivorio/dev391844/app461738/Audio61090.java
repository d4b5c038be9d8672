/*
 * Keeps the six texts of this screen's info dialog. Instead of a reset step, each show is paired
 * with ad calls: updateTrackInfoAdView before the fields are set and loadTrackInfoAd before dialog
 * 2 opens. Because nothing clears the fields, every show path must assign all six itself, or an
 * older item's value stays. The text refresh is skipped while trackInfoView is null.
 */
package com.mivorio.dev391844.app461738;

import android.os.Bundle;
import android.widget.LinearLayout;

/**
 * Screen 61090: shows the track info its helpers report (Audio61090_StreamInfoListener a live
 * stream's status, Audio61090_TrackInfoListener a file's tags, Audio61090_ShowTrackInfoRunnable
 * the item's title and description, Audio61090_UnableToGetTrackInfoRunnable the failure). Dialog
 * 2 is the track info, dialog 3 the progress dialog shown while the info is fetched.
 */
public class Audio61090 extends TrackInfoActivity {
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio61090_activity_title);
	}

	/**
	 * Shows a live stream's status: its song after the item's title, and its figures, or the
	 * title alone for StreamInfo.empty().
	 */
	void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
		removeDialog(3);
		// The fields are not cleared here; each of the six is overwritten below.
		updateTrackInfoAdView();
		this.trackInfoTitle = TrackInfoDialog.streamTitle(item, streamInfo);
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoShoutcast = TrackInfoDialog.streamDetails(this, streamInfo);
		this.trackInfoDescription = item.description;
		refreshTrackInfoText();
		this.showingTrackInfo = true;
		loadTrackInfoAd();
		showDialog(2);
	}

	/** Brings the ads up to date for the info about to show. */
	void updateTrackInfoAdView() {
		AdManager.refresh();
	}

	@Override
	void refreshTrackInfoText() {
		if (this.trackInfoView != null) {
			TrackInfoDialog.fill(this.trackInfoView, this.trackInfoTitle, this.trackInfoArtist,
					this.trackInfoAlbum, this.trackInfoYear, this.trackInfoShoutcast, this.trackInfoDescription);
		}
	}

	/** Loads an ad into the screen's ad layout beside the info. */
	void loadTrackInfoAd() {
		// findViewById returns null when the current layout has no contentAdLayout, and the cast
		// lets that null through to showContentAd.
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
}
