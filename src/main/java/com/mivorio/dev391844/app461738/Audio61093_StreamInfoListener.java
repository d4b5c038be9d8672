/*
 * Links one StreamMetadataTask to Audio61093. A result is shown for the item fixed at
 * construction, and an error can at most record its URL.
 */
package com.mivorio.dev391844.app461738;

final
class Audio61093_StreamInfoListener implements StreamMetadataTask.ResultListener {

	final Audio61093 activity;

	Audio61093_StreamInfoListener(Audio61093 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info) {
		Audio61093.showTrackInfo(activity, item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_FORMAT and ERROR_FETCH store url in activity.lastFailedUrl; all other codes
		// are ignored.
		if(code != StreamMetadataTask.ERROR_FORMAT && code != StreamMetadataTask.ERROR_FETCH) {
			return;
		} else {
			// Only the URL is stored; no error path removes dialog 3.
			activity.lastFailedUrl = url;
			return;
		}
	}

	final AudioItem item;
}
