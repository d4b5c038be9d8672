/*
 * Points the shared tag-reading task at an HTTP URL, so the retriever reads the tags over the
 * network.
 */
package com.mivorio.dev391844.app461738;

import android.media.MediaMetadataRetriever;
import java.util.HashMap;

/** Reads the tags of a remote audio file, executed with its URL. */
class HttpMetadataTask extends InfoTask.TagTask<String> {
    HttpMetadataTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        // The empty header map adds no request headers.
        retriever.setDataSource(url, new HashMap<String, String>());
    }
}
