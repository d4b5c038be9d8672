/*
 * Receives the result of a StreamMetadataTask for one item on Audio61097: a StreamInfo is passed
 * on with the item to showTrackInfo, and a format or fetch error records the failing URL on the
 * activity.
 */
package com.mivorio.dev391844.app461738;

final class Audio61097_StreamInfoListener implements StreamMetadataTask.ResultListener
{
	final Audio61097 activity;
	final AudioItem item;

	Audio61097_StreamInfoListener(Audio61097 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public void onResult(StreamInfo info)
	{
		// The item is the one this listener was created for, so the result is shown with that
		// item's title even if the screen has moved on.
		activity.showTrackInfo(item, info);
	}

	@Override
	public void onError(String url, int code)
	{
		// Only ERROR_FORMAT and ERROR_FETCH store the URL. Any other code leaves the activity's
		// lastFailedUrl unchanged.
		switch (code) {
		case StreamMetadataTask.ERROR_FORMAT:
		case StreamMetadataTask.ERROR_FETCH:
			activity.lastFailedUrl = url;
			break;
		default:
			break;
		}
	}
}
