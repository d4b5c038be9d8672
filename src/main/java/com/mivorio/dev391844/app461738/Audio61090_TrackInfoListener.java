package com.mivorio.dev391844.app461738;

/**
 * Fills the owner's track info fields from the item and the lookup result before showing dialog 2.
 */
final class Audio61090_TrackInfoListener implements TrackInfoListener {
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.updateTrackInfoAdView();
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year blank.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.initTrackInfoAdView();
		owner.showingTrackInfo = true;
		owner.loadTrackInfoAd();
		owner.showDialog(2);
	}
	Audio61090_TrackInfoListener(Audio61090 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	private final Audio61090 owner;
	private final AudioItem item;
}
