/*
 * Immutable snapshot of one status-page reading; StreamMetadataTask builds it from the parsed
 * figures or hands out the shared empty value on failure.
 */
package com.mivorio.dev391844.app461738;

/**
 * The status of a live stream as its SHOUTcast-style status page (/7.html) reports it. The
 * screens show the song title after the item's title, the server status (0 = offline) and the
 * listener figures and bitrate.
 */
final class StreamInfo {
    /**
     * All figures are zero and there is no title; serverStatus 0 makes the empty value read as
     * offline.
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int serverStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Private with a getter, unlike the figures, so callers only ever see the non-null form set in
     * the constructor.
     */
    private final String songTitle;

    /** The arguments in the order of the status page's figures. */
    StreamInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        // A null title is stored as "".
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** "No stream info": always the same instance, which the screens compare by reference. */
    static StreamInfo empty() {
        return EMPTY;
    }

    /** The song now playing; "" when the page names none, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
