package com.mivorio.dev391844.app461738;

/**
 * Closes dialog 3, fills the track fields from the selected item and the loaded info, then opens
 * dialog 2.
 */
final class Audio61094_TrackInfoListener implements TrackInfoListener
{
	final Audio61094 this$0;
	final AudioItem val$selectedItem;

	Audio61094_TrackInfoListener(Audio61094 audio61094, AudioItem audioItem)
	{
		this.this$0 = audio61094;
		this.val$selectedItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.stopBlink();
		this.this$0.infoTitle = this.val$selectedItem.title;
		if (trackInfo != null)
		{
			this.this$0.infoArtist = trackInfo.artist;
			this.this$0.infoAlbum = trackInfo.album;
			this.this$0.infoYear = trackInfo.year;
		}
		else
		{
			// Null info blanks these rather than keeping the previous track's values.
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		// Always cleared, whether or not info was found.
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$selectedItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingInfo = true;
		this.this$0.startRefresh();
		this.this$0.showDialog(2);
	}
}
