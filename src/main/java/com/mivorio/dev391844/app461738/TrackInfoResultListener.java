package com.mivorio.dev391844.app461738;

/**
 * Listener for loading and displaying track info.
 */
final class TrackInfoResultListener implements StreamMetadataTask.ResultListener {

    private final Audio61091 owner;
    private final AudioItem item;
    
    TrackInfoResultListener(Audio61091 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onResult(StreamInfo info) {
        // Hands the fetched info straight to the owner.
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onError(String url, int errorCode) {

        // Only ERROR_FORMAT and ERROR_FETCH keep the URL
        if (errorCode == StreamMetadataTask.ERROR_FORMAT || errorCode == StreamMetadataTask.ERROR_FETCH) {
            // Other error codes leave the previous lastFailedUrl in place.
            owner.lastFailedUrl = url;
        }
    }
}
