/*
 * Shows the track-info dialog of Audio61097 for an item that has no track info. It removes dialog
 * 3, ends the lookup, fills the activity's fields from the item alone, updates the view, and shows
 * dialog 2.
 */
package com.mivorio.dev391844.app461738;

final class Audio61097_ShowTrackInfoRunnable implements Runnable
{
	final Audio61097 activity;
	final AudioItem item;

	Audio61097_ShowTrackInfoRunnable(Audio61097 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void run()
	{
		// This ends in the same state as the track-info listener with null info.
		activity.removeDialog(3);
		
		// The lookup is ended before the fields are written, so they are set only after it.
		activity.endTrackInfoLookup();

		// No track info is available, so only the item's own title and description are shown
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		
		// The view is refreshed before the flag is set and dialog 2 is shown, the same order
		// TrackInfoListener uses.
		activity.updateTrackInfoView();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
