package com.mivorio.dev391844.app461738;

final
class Audio61093_ShowTrackInfoRunnable implements Runnable {

	final Audio61093 owner;

	Audio61093_ShowTrackInfoRunnable(Audio61093 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Same fields as the track-info listener, but artist, album and year are always blank.
		owner.removeDialog(3);
		Audio61093.stopTitleBlink(owner);
		Audio61093.resetTrackInfo(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio61093.startRefreshAnimation(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final AudioItem item;
}
