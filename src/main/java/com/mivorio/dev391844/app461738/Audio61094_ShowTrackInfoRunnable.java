package com.mivorio.dev391844.app461738;

/**
 * Same result as a track info load with no info: title and description from the item, all other
 * fields blanked, dialog 3 closed and dialog 2 shown.
 */
final class Audio61094_ShowTrackInfoRunnable implements Runnable
{
	final Audio61094 this$0;
	final AudioItem val$selectedItem;

	Audio61094_ShowTrackInfoRunnable(Audio61094 audio61094, AudioItem audioItem)
	{
		this.this$0 = audio61094;
		this.val$selectedItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		this.this$0.stopBlink();
		this.this$0.startRefresh();
		this.this$0.infoTitle = this.val$selectedItem.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$selectedItem.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingInfo = true;
		this.this$0.showDialog(2);
	}
}
