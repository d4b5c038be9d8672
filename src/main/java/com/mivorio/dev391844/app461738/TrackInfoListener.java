package com.mivorio.dev391844.app461738;

/** Receives the tags that AssetInfoTask or HttpMetadataTask read, on the main thread. */
interface TrackInfoListener {
    /** info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
