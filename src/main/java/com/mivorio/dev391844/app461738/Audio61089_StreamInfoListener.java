package com.mivorio.dev391844.app461738;

final class Audio61089_StreamInfoListener implements StreamMetadataTask.ResultListener {
    final Audio61089 outer$0;
    final AudioItem val$item;

    Audio61089_StreamInfoListener(final Audio61089 this$0, final AudioItem val$item) {
        this.outer$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onResult(final StreamInfo info) {
        this.outer$0.showTrackInfo(this.val$item, info);
    }

    @Override
    public final void onError(final String lastFailedUrl, final int n) {
        // Only error codes -1 and -3 record the failing URL on the outer activity; every other
        // code is ignored.
        switch (n) {
            case -3:
            case -1: {
                this.outer$0.lastBadHtml = lastFailedUrl;
            }
            default: {
            }
        }
    }
}
