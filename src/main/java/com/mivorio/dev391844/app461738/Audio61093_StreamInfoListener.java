package com.mivorio.dev391844.app461738;

final
class Audio61093_StreamInfoListener implements StreamMetadataTask.ResultListener {

	final Audio61093 owner;

	Audio61093_StreamInfoListener(Audio61093 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onResult(StreamInfo audioresult) {
		Audio61093.showTrackInfo(owner, item, audioresult);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 store s in owner.lastBadHtml. All other codes are ignored.
		if(i != -3 && i != -1) {
			return;
		} else {
			owner.lastBadHtml = s;
			return;
		}
	}

	final AudioItem item;
}
