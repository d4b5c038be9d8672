/*
 * Turns the tag lookup for one item into Audio61090's info dialog. An ad refresh runs before the
 * fields are filled, and an ad load runs after the text is written.
 */
package com.mivorio.dev391844.app461738;

/**
 * Fills the activity's track info fields from the item and the lookup result before showing dialog 2.
 */
final class Audio61090_TrackInfoListener implements TrackInfoListener {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		// There is no reset, so every one of the six fields is assigned below, including shoutcast
		// and description.
		activity.updateTrackInfoAdView();
		activity.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoText();
		activity.showingTrackInfo = true;
		// The ad load comes after the text refresh and before dialog 2 opens.
		activity.loadTrackInfoAd();
		activity.showDialog(2);
	}
	Audio61090_TrackInfoListener(Audio61090 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	private final Audio61090 activity;
	private final AudioItem item;
}
