/*
 * Links one StreamMetadataTask to Audio61078. A result is shown for the item fixed at
 * construction, and an error can at most record its URL in lastFailedUrl.
 */
package com.mivorio.dev391844.app461738;

/**
 * Forwards the result for the item captured at creation to the activity.
 */
final class Audio61078_StreamInfoListener implements StreamMetadataTask.ResultListener {
    final Audio61078 activity;
    final AudioItem item;

    Audio61078_StreamInfoListener(Audio61078 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        Audio61078.showTrackInfo(this.activity, this.item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Only ERROR_FORMAT and ERROR_FETCH store the URL on the activity; every other code is
        // ignored.
        switch (code) {
            case StreamMetadataTask.ERROR_FORMAT:
            case StreamMetadataTask.ERROR_FETCH:
                this.activity.lastFailedUrl = url;
            // Both cases fall into this empty default, so storing the URL is the only effect and
            // no dialog is removed on error.
            default:
        }
    }
}
