package com.mivorio.dev391844.app461738;

final class Audio61097$17 implements TrackInfoListener
{
	final Audio61097 activity;
	final AudioItem item;

	Audio61097$17(Audio61097 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo info)
	{
		activity.removeDialog(3);
		
		activity.findAlbumArt();
		// Title and description always come from the item, never from info. The comment field is
		// always cleared.
		activity.trackInfoTitle = item.title;
		if (info != null)
		{
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoGenre = info.genre;
		}
		else
		{
			// Clear out the track info so data from a previous request isn't shown for this track.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}

		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoView();
		// Set only after the view is updated, and before the art and dialog 2 are shown.
		activity.trackInfoLoaded = true;
		activity.showCurrentArt();
		activity.showDialog(2);
	}
}
