/*
 * Declares the download cache's operations, each keyed by the track's source URI, together with
 * the listener that is told of status changes.
 */
package com.mivorio.dev391844.app461738;

import android.app.PendingIntent;

/** The download cache's calls, implemented by {@link AudioCacheService}. */
public interface AudioCacheApi {
    /** Told each time a tracked key gets a status. */
    interface StatusListener {
        /**
         * AudioCacheMap.setStatus calls this after it has released the map's lock, with the key
         * and the new status.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean downloadFile(String fromURI);

    void cancelDownload(String fromURI);

    boolean deleteCachedFile(String fromURI);

    boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
