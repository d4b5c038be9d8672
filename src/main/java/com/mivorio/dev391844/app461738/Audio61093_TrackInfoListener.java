package com.mivorio.dev391844.app461738;

final
class Audio61093_TrackInfoListener implements TrackInfoListener {

	final Audio61093 owner;

	Audio61093_TrackInfoListener(Audio61093 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		owner.removeDialog(3);
		Audio61093.stopTitleBlink(owner);
		owner.trackTitle = item.title;
		// With no track info, the fields are blanked so the dialog shows no values from a previous
		// track.
		if(trackinfo != null) {
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		Audio61093.startRefreshAnimation(owner);
		owner.showingTrackInfo = true;
		Audio61093.resetTrackInfo(owner);
		owner.showDialog(2);
	}

	final AudioItem item;
}
