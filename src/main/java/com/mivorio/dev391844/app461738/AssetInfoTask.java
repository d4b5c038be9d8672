/*
 * Lets InfoTask.TagTask read tags from an asset. The task passes the asset's descriptor to
 * setDataSource, which aims the retriever at it, and to close when it is done.
 */
package com.mivorio.dev391844.app461738;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads the tags of an asset file, executed with the file's descriptor, which it closes. */
class AssetInfoTask extends InfoTask.TagTask<AssetFileDescriptor> {
    AssetInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor file) {
        // An asset can be one stretch of a larger file, so the offset and length keep the
        // retriever to this asset's bytes.
        retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
    }

    @Override
    void close(AssetFileDescriptor file) throws IOException {
        file.close();
    }
}
