/*
 * Holds the four tags read from an audio file, as an immutable value built by read.
 */
package com.mivorio.dev391844.app461738;

import android.media.MediaMetadataRetriever;

/** The tags of an audio file; each may be null when the file does not carry it. */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tags of the retriever's data source, which must be set. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // Each extractMetadata call reads one key; no value is trimmed or given a default, so a
        // missing tag stays null and the caller decides the fallback.
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }
}
