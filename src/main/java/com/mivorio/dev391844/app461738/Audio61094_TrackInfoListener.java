/*
 * Turns the tag lookup for one item into Audio61094's info dialog. It calls stopBlink before the
 * fields are set, then in order calls updateTrackInfoViews, sets showingInfo, calls startRefresh
 * and opens dialog 2.
 */
package com.mivorio.dev391844.app461738;

/**
 * Closes dialog 3, fills the track fields from the selected item and the loaded info, then opens
 * dialog 2.
 */
final class Audio61094_TrackInfoListener implements TrackInfoListener
{
	final Audio61094 activity;
	final AudioItem item;

	Audio61094_TrackInfoListener(Audio61094 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.stopBlink();
		// The title is taken from the item on both branches, so a null result still gets one.
		this.activity.infoTitle = this.item.title;
		if (trackInfo != null)
		{
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoYear = trackInfo.year;
		}
		else
		{
			// Null info blanks these rather than keeping the previous track's values.
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoYear = "";
		}
		// Always cleared, whether or not info was found.
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		this.activity.updateTrackInfoViews();
		this.activity.showingInfo = true;
		// startRefresh follows updateTrackInfoViews here, the reverse of the order in the no-info
		// runnable.
		this.activity.startRefresh();
		this.activity.showDialog(2);
	}
}
