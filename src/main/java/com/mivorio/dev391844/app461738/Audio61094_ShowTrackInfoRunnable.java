/*
 * Shows Audio61094's info dialog for an item that has no tags or stream status by calling the
 * activity's steps in turn. stopBlink and startRefresh run before the fields are set, and
 * updateTrackInfoViews after them. showingInfo and showDialog(2) come last.
 */
package com.mivorio.dev391844.app461738;

/**
 * Same result as a track info load with no info: title and description from the item, all other
 * fields blanked, dialog 3 closed and dialog 2 shown.
 */
final class Audio61094_ShowTrackInfoRunnable implements Runnable
{
	final Audio61094 activity;
	final AudioItem item;

	Audio61094_ShowTrackInfoRunnable(Audio61094 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.stopBlink();
		// startRefresh comes before the fields here, but after updateTrackInfoViews in the track
		// info listener.
		this.activity.startRefresh();
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoYear = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingInfo = true;
		this.activity.showDialog(2);
	}
}
