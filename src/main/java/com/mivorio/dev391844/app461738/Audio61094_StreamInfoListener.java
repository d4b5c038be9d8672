package com.mivorio.dev391844.app461738;

/**
 * Shows the loaded stream metadata as track info for the item chosen when the task started.
 */
final class Audio61094_StreamInfoListener implements StreamMetadataTask.ResultListener
{
	final Audio61094 this$0;
	final AudioItem val$selectedItem;

	Audio61094_StreamInfoListener(Audio61094 audio61094, AudioItem audioItem)
	{
		this.this$0 = audio61094;
		this.val$selectedItem = audioItem;
	}

	@Override
	public final void onResult(StreamInfo info)
	{
		this.this$0.showTrackInfo(this.val$selectedItem, info);
	}

	@Override
	public final void onError(String string, int n)
	{
		// Only these error codes keep the response.
		switch (n)
		{
			case -3:
			case -1:
			{
				// Other codes leave lastHtml at its previous value.
				this.this$0.lastHtml = string;
			}
		}
	}
}
