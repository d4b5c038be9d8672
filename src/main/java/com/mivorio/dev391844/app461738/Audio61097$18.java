package com.mivorio.dev391844.app461738;

final class Audio61097$18 implements Runnable
{
	final Audio61097 activity;
	final AudioItem item;

	Audio61097$18(Audio61097 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run()
	{
		// This ends in the same state as the track-info listener with null info, except that the
		// art is shown before the fields are filled.
		activity.removeDialog(3);
		
		activity.findAlbumArt();
		activity.showCurrentArt();

		// No track info is available, so only the item's own title and description are shown
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		
		activity.updateTrackInfoView();
		activity.trackInfoLoaded = true;
		activity.showDialog(2);
	}
}
