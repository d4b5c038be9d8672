/*
 * Holds one cache entry's status, completion flag, file name and stored position, and has a copy
 * constructor so that holders can hand out snapshots.
 */
package com.mivorio.dev391844.app461738;

/**
 * One entry of an {@link AudioCacheMap}: the state of a track URI in the download cache. The
 * items handed out by the map are copies, so reading one never races with the map's writers.
 */
public class CacheItem {
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheStatus status = CacheStatus.NONE;
    /** The downloaded file is complete and kept. */
    public boolean finished;
    /** Name of the downloaded file in the cache directory; empty when there is none. */
    public String fileName = "";
    /** Stored playback position of the track, set through updateProgress. */
    public int progress;

    CacheItem() {
    }

    /**
     * Copies field by field; fileName is an immutable String, so sharing the reference is enough.
     */
    CacheItem(CacheItem other) {
        status = other.status;
        finished = other.finished;
        fileName = other.fileName;
        progress = other.progress;
    }

    /** A fresh item with nothing known, for keys that are not tracked. */
    static CacheItem empty() {
        // Returns a new instance on every call, so a caller that changes it alters no other item.
        return new CacheItem();
    }
}
