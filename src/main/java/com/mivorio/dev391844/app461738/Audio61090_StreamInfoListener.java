package com.mivorio.dev391844.app461738;

final class Audio61090_StreamInfoListener implements StreamMetadataTask.ResultListener {
	@Override
	public final void onResult(StreamInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the returned HTML on the owner; other codes are ignored.
		switch( errorCode) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
	Audio61090_StreamInfoListener(Audio61090 activity, AudioItem audioItem)
	{
		owner = activity;
		item = audioItem;
	}

	private final Audio61090 owner;
	private final AudioItem item;
}
