/*
 * Turns the tag lookup for one item into Audio61093's info dialog. The title's old fade is stopped
 * and the six fields are set from the item and the result. Then the text is written with a title
 * fade, the view scrolls up and dialog 2 opens.
 */
package com.mivorio.dev391844.app461738;

final
class Audio61093_TrackInfoListener implements TrackInfoListener {

	final Audio61093 activity;

	Audio61093_TrackInfoListener(Audio61093 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown with the new fields.
		activity.removeDialog(3);
		Audio61093.stopTitleBlink(activity);
		// The title comes from the item even when the result has tags.
		activity.trackTitle = item.title;
		// With no track info, the fields are blanked so the dialog shows no values from a previous
		// track.
		if(trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else
		{
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio61093.startRefreshAnimation(activity);
		activity.showingTrackInfo = true;
		Audio61093.scrollTrackInfoToTop(activity);
		activity.showDialog(2);
	}

	final AudioItem item;
}
