/*
 * Keeps the six texts of this screen's info dialog and refills them through static helpers that
 * take the activity as owner. A show stops the title's old fade and sets all six fields.
 * startRefreshAnimation then writes them into the view and fades only the title; after that the
 * view scrolls to the top and dialog 2 opens. Every view step checks trackInfoView first, so
 * before dialog 2 has built it only the fields change. There is no reset step, so every show path
 * assigns all six fields itself.
 */
package com.mivorio.dev391844.app461738;

import android.os.Bundle;

/**
 * Screen 61093: shows the track info its helpers report (Audio61093_StreamInfoListener a live
 * stream's status, Audio61093_TrackInfoListener a file's tags, Audio61093_ShowTrackInfoRunnable
 * the item's title and description, Audio61093_UnableToGetTrackInfoRunnable the failure). Dialog
 * 2 is the track info, dialog 3 the progress dialog shown while the info is fetched.
 */
public class Audio61093 extends TrackInfoActivity {
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio61093_activity_title);
	}

	/**
	 * Shows a live stream's status: its song after the item's title, and its figures, or the
	 * title alone for StreamInfo.empty().
	 */
	static void showTrackInfo(Audio61093 owner, AudioItem item, StreamInfo streamInfo) {
		owner.removeDialog(3);
		stopTitleBlink(owner);
		owner.trackTitle = TrackInfoDialog.streamTitle(item, streamInfo);
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = TrackInfoDialog.streamDetails(owner, streamInfo);
		owner.trackDescription = item.description;
		// The text is written inside startRefreshAnimation, so it is only written when the view
		// exists.
		startRefreshAnimation(owner);
		owner.showingTrackInfo = true;
		scrollTrackInfoToTop(owner);
		owner.showDialog(2);
	}

	/** Stops the title's fade of the info shown before, once dialog 2 has built its view. */
	static void stopTitleBlink(Audio61093 owner) {
		if (owner.trackInfoView != null) {
			owner.trackInfoView.findViewById(R.id.title_text).clearAnimation();
		}
	}

	/** Puts the new title into the info view and fades it in, once dialog 2 has built the view. */
	static void startRefreshAnimation(Audio61093 owner) {
		if (owner.trackInfoView != null) {
			owner.refreshTrackInfoText();
			TrackInfoDialog.fadeIn(owner.trackInfoView.findViewById(R.id.title_text));
		}
	}

	/** Sets the info view back to its top, once dialog 2 has built it. */
	static void scrollTrackInfoToTop(Audio61093 owner) {
		if (owner.trackInfoView != null) {
			TrackInfoDialog.scrollToTop(owner.trackInfoView);
		}
	}

	@Override
	void refreshTrackInfoText() {
		// In this file it is only reached through startRefreshAnimation, after the null check on
		// trackInfoView.
		TrackInfoDialog.fill(this.trackInfoView, this.trackTitle, this.trackArtist, this.trackAlbum,
				this.trackYear, this.trackShoutcast, this.trackDescription);
	}
}
