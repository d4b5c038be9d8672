package com.mivorio.dev391844.app461738;

final class TrackInfoResultListener implements StreamMetadataTask.ResultListener {
    private final AudioItem item;
    private final Audio61092 owner;

    TrackInfoResultListener(Audio61092 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errCode) {
        // Only codes -3 and -1 keep the returned html on the owner. Every other code is ignored.
        switch(errCode) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
        default:
        }
    }
}
