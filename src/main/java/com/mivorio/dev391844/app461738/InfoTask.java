/*
 * Gives the info fetches a common AsyncTask base. TagTask adds the shared tag read: it runs a
 * MediaMetadataRetriever on a worker thread and passes the result, or null, to the listener on the
 * main thread.
 */
package com.mivorio.dev391844.app461738;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import java.io.IOException;

/**
 * Base of the track-info fetches (StreamMetadataTask, AssetInfoTask, HttpMetadataTask), so a
 * screen can hold whichever one runs and cancel it. Each task reports to its listener on the main
 * thread once it is done; a cancelled task reports nothing.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
    /**
     * Reads a file's tags (AssetInfoTask, HttpMetadataTask), which differ only in how they point
     * the retriever at the file and free it; a file that cannot be read gives null.
     */
    abstract static class TagTask<Params> extends InfoTask<Params, TrackInfo> {
        private final TrackInfoListener listener;

        TagTask(TrackInfoListener listener) {
            this.listener = listener;
        }

        /** Points retriever at the file the task was executed with. */
        abstract void setDataSource(MediaMetadataRetriever retriever, Params file);

        /** Frees the file once the retriever is released; nothing to free by default. */
        void close(Params file) throws IOException {
        }

        @Override
        protected TrackInfo doInBackground(Params... files) {
            // A new retriever is made for each run and released in the finally, whether or not the
            // read worked.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first execute argument is used.
                setDataSource(retriever, files[0]);
                return TrackInfo.read(retriever);
            } catch (RuntimeException e) {
                return null;
            } finally {
                try {
                    // The retriever is released before close, so the file stays open for as long
                    // as the retriever holds it.
                    retriever.release();
                    close(files[0]);
                } catch (IOException ignored) {
                    // Nothing is left to free.
                }
            }
        }

        @Override
        protected void onPostExecute(TrackInfo info) {
            // AsyncTask skips this for a cancelled task, so the listener sees the info, or null,
            // only for runs that finish.
            listener.onTrackInfo(info);
        }
    }
}
