package com.mivorio.dev391844.app461738;

/**
 * Forwards the result for the item captured at creation to the activity.
 */
final class Audio61078_StreamInfoListener implements StreamMetadataTask.ResultListener {
    final Audio61078 activity;
    final AudioItem item;

    Audio61078_StreamInfoListener(Audio61078 audio61078, AudioItem audioItem) {
        this.activity = audio61078;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo audioResult) {
        Audio61078.access$3300(this.activity, this.item, audioResult);
    }

    @Override
    public final void onError(String str, int i) {
        // Only codes -3 and -1 store the message on the activity, and every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this.activity.errorMessage = str;
            default:
        }
    }
}
