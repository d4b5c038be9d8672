package com.mivorio.dev391844.app461738;

final class StreamResultListener implements StreamMetadataTask.ResultListener {
    final Audio61095 outer;
    final AudioItem item;

    StreamResultListener(Audio61095 outer, AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo trackInfo) {
        outer.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int ErrorCode) {
        // For codes -3 and -1 the raw response is kept in lastBadHtml. All other codes leave it
        // unchanged.
        switch (ErrorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
