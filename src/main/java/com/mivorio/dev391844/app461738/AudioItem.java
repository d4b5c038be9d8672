/*
 * One immutable playlist entry that also works as a Parcelable. TrackType decides where the entry
 * is played from, whether it can be cached or shared, and whether expanding the playlist replaces
 * it. isSameAs identifies a track by kind, uri and title rather than by object identity, and that
 * is how the player decides whether a PLAY request names the track it already has.
 */
package com.mivorio.dev391844.app461738;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a playlist. uri is an asset file name relative to the playlist's folder for asset
 * tracks, and a web address for remote files and live streams. artist, album and year are set
 * only by a feed or a saved playlist file; any of the strings may be null.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in the *_track_types arrays as its token: "asset" (a file
     * shipped in the APK's assets), "remote" (a file on a web server), "live" (a live stream) and
     * "feed" (an RSS podcast feed whose items replace the entry when the playlist is expanded).
     */
    public enum TrackType {
        ASSET, REMOTE, LIVE, FEED;

        /**
         * Throws IllegalArgumentException for a token that names no kind.
         */
        static TrackType fromToken(String token) {
            // Parsing uses Locale.US so that lower-case tokens upper-case the same way on every
            // device, and whitespace is trimmed first. For example, " live " gives LIVE. A null
            // token throws NullPointerException.
            return valueOf(token.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * An entry of this kind is replaced by the tracks it names when the playlist is expanded.
         */
        public boolean isExpandable() {
            return this == FEED;
        }
    }

    /**
     * Every string of EMPTY is null, so its empty uri makes isSameAs false for it against
     * anything, including itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, null, null, null, TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    /** Never null. */
    public final TrackType type;

    AudioItem(String uri, String title, String description, String artist, String album, String year, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    /**
     * A placeholder that is the same track as no real item.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False when either item is null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // This is asymmetric only where null is concerned: when a is null the result is false
        // without a call.
        return a != null && a.isSameAs(b);
    }

    /**
     * The same track: same kind, same non-empty uri and same title. Null and the empty item match
     * nothing.
     */
    public boolean isSameAs(AudioItem other) {
        return other != null && !TextUtils.isEmpty(uri) && uri.equals(other.uri)
                && type == other.type && TextUtils.equals(title, other.title);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache; assets are local and live streams have
     * no end.
     */
    public boolean isCacheable() {
        return type == TrackType.REMOTE;
    }

    /**
     * True when uri is a web address worth sharing; an asset's bare file name means nothing
     * outside the app.
     */
    public boolean isWebLink() {
        // URLUtil.isNetworkUrl is true for http and https addresses and false for a null or empty
        // uri.
        return type != TrackType.ASSET && URLUtil.isNetworkUrl(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in the order the constructor takes them, and createFromParcel
        // reads them back in the same order.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The kind travels by constant name, so it must be one valueOf can read back on the other
        // side.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so the reads run in the order the
            // fields were written.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
