/*
 * Receives the outcome of a track-info lookup for one item on Audio61097. It removes dialog 3,
 * ends the lookup, and combines the item's title and description with the artist, album and year
 * of the TrackInfo (blanks when it is null). It then refreshes the view and shows dialog 2.
 */
package com.mivorio.dev391844.app461738;

final class Audio61097_TrackInfoListener implements TrackInfoListener
{
	final Audio61097 activity;
	final AudioItem item;

	Audio61097_TrackInfoListener(Audio61097 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo)
	{
		// Dialog 3 is removed first, so it is gone before dialog 2 is shown.
		activity.removeDialog(3);
		
		activity.endTrackInfoLookup();
		// Title and description always come from the item, never from trackInfo. The shoutcast field is
		// always cleared.
		activity.trackTitle = item.title;
		if (trackInfo != null)
		{
			// These values are copied as given, so a null field of trackInfo stays null on the
			// activity.
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		}
		else
		{
			// Clear out the track info so data from a previous request isn't shown for this track.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}

		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoView();
		// Set only after the view is updated, and before dialog 2 is shown.
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
