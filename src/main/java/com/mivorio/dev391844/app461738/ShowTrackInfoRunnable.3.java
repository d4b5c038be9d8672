package com.mivorio.dev391844.app461738;

/**
 * Shows the info dialog from the item's title and description only, with artist, album and year
 * cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
	final Audio61096  audio;
	final AudioItem item;

	ShowTrackInfoRunnable(Audio61096 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.onProgressDialogRemoved();
		// Here the dialog is prepared before the fields are filled, the reverse of
		// TrackInfoLoadListener.
		audio.prepareTrackInfoDialog();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
