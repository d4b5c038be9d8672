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
	public final void onError(String html, int responseCode) {
		// Only codes -3 and -1 keep the HTML in lastFailedUrl; all other errors are ignored.
		if ((responseCode == -3) || (responseCode == -1)) {
			audio.lastFailedUrl = html;
		}
	}
}
