/*
 * Links one StreamMetadataTask to Audio61094. Results go to showTrackInfo with the item kept at
 * construction, and errors can only set lastFailedUrl.
 */
package com.mivorio.dev391844.app461738;

/**
 * Shows the loaded stream metadata as track info for the item chosen when the task started.
 */
final class Audio61094_StreamInfoListener implements StreamMetadataTask.ResultListener
{
	final Audio61094 activity;
	final AudioItem item;

	Audio61094_StreamInfoListener(Audio61094 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info)
	{
		this.activity.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Only these error codes keep the URL.
		switch (code)
		{
			// Neither error path removes dialog 3.
			case StreamMetadataTask.ERROR_FORMAT:
			case StreamMetadataTask.ERROR_FETCH:
			{
				// Other codes leave lastFailedUrl at its previous value.
				this.activity.lastFailedUrl = url;
			}
		}
	}
}
