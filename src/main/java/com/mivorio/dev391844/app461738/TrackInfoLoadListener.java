/*
 * Handles track info for an AudioItem by removing progress dialog 3, then filling the track fields
 * of Audio61096 and refreshing the text before it shows dialog 2.
 */
package com.mivorio.dev391844.app461738;

final class TrackInfoLoadListener implements TrackInfoListener {
	final Audio61096  audio;
	final AudioItem item;

	TrackInfoLoadListener(Audio61096 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);
		audio.onProgressDialogRemoved();
		audio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// Null info blanks artist, album and year, but title and description still come from
			// the item.
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoText();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
