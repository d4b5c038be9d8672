/*
 * Gates caching on external storage: downloading is allowed exactly when the cache directory is
 * set and storage is mounted.
 */
package com.mivorio.dev391844.app461738;

import android.os.Environment;

/** When the download cache may keep files and fetch queued tracks. */
public final class CachePolicy {
    private CachePolicy() {
    }

    /**
     * The cache directory on external storage is known and mounted. While it is not, no cached
     * file counts as present and nothing is downloaded or deleted.
     */
    public static boolean isStorageAvailable() {
        // A read-only mount reports MEDIA_MOUNTED_READ_ONLY rather than MEDIA_MOUNTED, so it
        // counts as unavailable.
        return (AudioCacheMap.directory != null)
                && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloads still QUEUED from an earlier run are started again whenever they can be stored. */
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable();
    }
}
