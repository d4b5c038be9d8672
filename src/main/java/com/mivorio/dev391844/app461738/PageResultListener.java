package com.mivorio.dev391844.app461738;

final class PageResultListener implements StreamMetadataTask.ResultListener {
	final Audio61096  audio;
	final AudioItem item;

	PageResultListener(Audio61096 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only ERROR_FORMAT and ERROR_FETCH keep the URL in lastFailedUrl; other errors are ignored.
		if ((errorCode == StreamMetadataTask.ERROR_FORMAT) || (errorCode == StreamMetadataTask.ERROR_FETCH)) {
			audio.lastFailedUrl = url;
		}
	}
}
