/*
 * Keeps the six texts of this screen's info dialog and the steps that refill them. Each show path
 * removes dialog 3, clears the fields with resetTrackState, sets all six, writes them to the view
 * with refreshTrackInfoText, sets showingTrackInfo and opens dialog 2 last. The helper classes
 * reach the private steps through the static wrappers that take the activity. Each view step is
 * skipped while trackInfoView is null, so until then only the fields hold the info.
 */
package com.mivorio.dev391844.app461738;

import android.os.Bundle;

/**
 * Screen 61078: shows the track info its helpers report (Audio61078_StreamInfoListener a live
 * stream's status, Audio61078_TrackInfoListener a file's tags, Audio61078_ShowTrackInfoRunnable
 * the item's title and description, Audio61078_UnableToGetTrackInfoRunnable the failure). Dialog
 * 2 is the track info, dialog 3 the progress dialog shown while the info is fetched.
 */
public class Audio61078 extends TrackInfoActivity {
	/**
	 * These are passed to TrackInfoDialog.fill in this order. They are null right after
	 * resetTrackState and empty where a path has nothing to show.
	 */
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio61078_activity_title);
	}

	/**
	 * Shows a live stream's status: its song after the item's title, and its figures, or the
	 * title alone for StreamInfo.empty().
	 */
	private void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
		removeDialog(3);
		// The stream path sets every field again, but clearing first also lowers showingTrackInfo
		// until the new info is in place.
		resetTrackState();
		this.infoTitle = TrackInfoDialog.streamTitle(item, streamInfo);
		this.infoArtist = "";
		this.infoAlbum = "";
		this.infoYear = "";
		this.infoShoutcast = TrackInfoDialog.streamDetails(this, streamInfo);
		this.infoDescription = item.description;
		// The text goes in before showDialog(2), so a view that is already built opens with this
		// item's info.
		refreshTrackInfoText();
		this.showingTrackInfo = true;
		startRefreshAnimation();
		showDialog(2);
	}

	/** The result handler of Audio61078_StreamInfoListener. */
	static void showTrackInfo(Audio61078 activity, AudioItem item, StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	/** Lets the helpers call resetTrackState. */
	static void resetTrackState(Audio61078 activity) {
		activity.resetTrackState();
	}

	/** Lets the helpers call refreshTrackInfoText. */
	static void refreshTrackInfoText(Audio61078 activity) {
		activity.refreshTrackInfoText();
	}

	/** Lets the helpers call startRefreshAnimation. */
	static void startRefreshAnimation(Audio61078 activity) {
		activity.startRefreshAnimation();
	}

	/** Forgets the info of the track shown before. */
	private void resetTrackState() {
		this.showingTrackInfo = false;
		this.infoTitle = null;
		this.infoArtist = null;
		this.infoAlbum = null;
		this.infoYear = null;
		this.infoShoutcast = null;
		this.infoDescription = null;
	}

	@Override
	void refreshTrackInfoText() {
		if (this.trackInfoView != null) {
			TrackInfoDialog.fill(this.trackInfoView, this.infoTitle, this.infoArtist,
					this.infoAlbum, this.infoYear, this.infoShoutcast, this.infoDescription);
		}
	}

	/** Fades the info view in, once dialog 2 has built it. */
	private void startRefreshAnimation() {
		if (this.trackInfoView != null) {
			TrackInfoDialog.fadeIn(this.trackInfoView);
		}
	}
}
