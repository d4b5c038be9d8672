/*
 * Links one StreamMetadataTask to Audio61090. A result goes to showTrackInfo for the item fixed at
 * construction, and an error can at most set lastFailedUrl.
 */
package com.mivorio.dev391844.app461738;

final class Audio61090_StreamInfoListener implements StreamMetadataTask.ResultListener {
	@Override
	public final void onResult(StreamInfo info) {
		activity.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_FORMAT and ERROR_FETCH keep the URL on the activity; other codes are ignored.
		switch( code) {
		case StreamMetadataTask.ERROR_FORMAT:
		case StreamMetadataTask.ERROR_FETCH:
			activity.lastFailedUrl = url;
			// The break ends the switch, and no dialog is removed on error.
			break;
		}
	}
	Audio61090_StreamInfoListener(Audio61090 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	private final Audio61090 activity;
	private final AudioItem item;
}
