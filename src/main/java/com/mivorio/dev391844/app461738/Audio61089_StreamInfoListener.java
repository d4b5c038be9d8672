/*
 * Links one StreamMetadataTask to Audio61089. A result is shown for the item fixed at
 * construction, and an error can at most record its URL in lastFailedUrl.
 */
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
        // Only ERROR_FETCH and ERROR_FORMAT record the failing URL on the activity; every other
        // code is ignored.
        switch (code) {
            case StreamMetadataTask.ERROR_FORMAT:
            case StreamMetadataTask.ERROR_FETCH: {
                this.activity.lastFailedUrl = url;
            }
            // The case falls into this empty default, so the URL store is the whole effect and no
            // dialog is removed on error.
            default: {
            }
        }
    }
}
