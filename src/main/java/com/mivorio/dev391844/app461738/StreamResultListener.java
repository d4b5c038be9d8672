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
    public final void onResult(StreamInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // For codes -3 and -1 the stream URL is kept in lastBadHtml. All other codes leave it
        // unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                outer.lastBadHtml = url;
                break;
            default:
                break;
        }
    }
}
