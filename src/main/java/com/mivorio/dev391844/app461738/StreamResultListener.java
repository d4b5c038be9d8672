package com.mivorio.dev391844.app461738;

final class StreamResultListener implements StreamMetadataTask.ResultListener {
    final Audio61095 outer;
    final AudioItem item;

    StreamResultListener(Audio61095 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // For ERROR_FORMAT and ERROR_FETCH the stream URL is kept in lastFailedUrl. All other codes
        // leave it unchanged.
        switch (errorCode) {
            case StreamMetadataTask.ERROR_FORMAT:
            case StreamMetadataTask.ERROR_FETCH:
                outer.lastFailedUrl = url;
                break;
            default:
                break;
        }
    }
}
