package com.mivorio.dev391844.app461738;

final class Audio61089_StreamInfoListener implements StreamMetadataTask.ResultListener {
    final Audio61089 activity;
    final AudioItem item;

    Audio61089_StreamInfoListener(final Audio61089 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamInfo info) {
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only error codes -1 and -3 record the failing URL on the outer activity; every other
        // code is ignored.
        switch (code) {
            case -3:
            case -1: {
                this.activity.lastBadHtml = url;
            }
            default: {
            }
        }
    }
}
