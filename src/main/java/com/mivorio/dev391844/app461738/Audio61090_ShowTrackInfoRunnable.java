/*
 * Builds Audio61090's info dialog for an item that has no tags or stream status. Both ad calls run
 * before the fields are set, and dialog 2 is opened last.
 */
package com.mivorio.dev391844.app461738;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * blank.
 */
final class Audio61090_ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.updateTrackInfoAdView();
		// Here the ad is loaded before the fields are set, whereas the listeners load it after the
		// text refresh.
		activity.loadTrackInfoAd();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoText();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	Audio61090_ShowTrackInfoRunnable(Audio61090 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	private final Audio61090 activity;
	private final AudioItem item;
}
