/*
 * Shows Audio61093's info dialog for an item that has no tags or stream status, using the
 * activity's static helpers. Dialog 3 is removed first and dialog 2 is opened last.
 */
package com.mivorio.dev391844.app461738;

final
class Audio61093_ShowTrackInfoRunnable implements Runnable {

	final Audio61093 activity;

	Audio61093_ShowTrackInfoRunnable(Audio61093 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same fields as the track-info listener, but artist, album and year are always blank.
		activity.removeDialog(3);
		Audio61093.stopTitleBlink(activity);
		// Here the view scrolls to the top before the new text is written, whereas the listeners
		// scroll after it.
		Audio61093.scrollTrackInfoToTop(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio61093.startRefreshAnimation(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final AudioItem item;
}
