package com.mivorio.dev391844.app461738;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * blank.
 */
final class Audio61090_ShowTrackInfoRunnable implements Runnable {
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.updateTrackInfoAdView();
		owner.loadTrackInfoAd();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initTrackInfoAdView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	Audio61090_ShowTrackInfoRunnable(Audio61090 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	private final Audio61090 owner;
	private final AudioItem item;
}
