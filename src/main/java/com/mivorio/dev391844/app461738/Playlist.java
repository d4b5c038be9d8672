/*
 * Holds one screen's tracks and walks them in sequential or shuffled order, stopping, wrapping or
 * staying put at the end according to the repeat mode and the reason for the move. A Playlist is
 * only made by PlaylistExpander.build(), which copies the expander's metadata and tracks. The
 * expander fills them from resource arrays, by expanding RSS feeds from the web or from assets, or
 * through PlaylistLoader, which reads a saved JSON copy. PlaylistLoader also writes a playlist
 * back to a private file. Expanders and loaders run once, and their volatile flags or state let
 * another thread cancel them and tell pending, running and finished work apart.
 */
package com.mivorio.dev391844.app461738;

import android.content.Context;
import android.content.res.Resources;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, with a cursor (the current index, -1 for none) and the playback
 * modes. getItem(i) keeps the order the tracks were added in; SHUFFLE changes only the order that
 * next() and previous() follow.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * next() reads this only for END_OF_TRACK moves; MANUAL moves wrap whatever it is set to.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Changes only the order that order() returns; the item list itself is never reordered.
     */
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC: the playlist's feed entries are expanded by its playlist manager whenever the
     * saved copy is missing or stale.
     */
    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL is the user's previous/next; END_OF_TRACK is the move at the end of a track, which
     * keeps the track under RepeatMode.ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, END_OF_TRACK }

    /**
     * One generator shared by every playlist; each shuffle() draws from it.
     */
    private static final Random RANDOM = new Random();

    /** The owner screen's class name. */
    public final String id;
    /** The playlist's key, also the assets folder its asset tracks lie in ("" or null: none). */
    public final String folder;

    // Metadata the playlist managers carry into an expanded playlist; a feed fills most of them.
    public final String title;
    public final String author;
    public final String description;
    public final String link;
    public final String copyright;
    public final String artwork;
    public final String artist;
    public final String album;
    public final String genre;
    public final String audioFileType;
    public final String imageFileType;
    public final boolean continuous;
    public final boolean autoPlay;
    /** The four resource arrays the playlist was last built or expanded from in this process. */
    public final String[] files;
    public final String[] titles;
    public final String[] descriptions;
    public final String[] trackTypes;

    public final ExpandMode expandMode;
    /**
     * Mutable. Switching to SHUFFLE makes the next order() call draw a permutation if none exists
     * yet; a permutation drawn earlier is kept and reused after switching away and back.
     */
    public PlaybackOrder playbackOrder;
    /**
     * next() reads this on every call, so a change applies to the next move.
     */
    public RepeatMode repeatMode;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private final List<AudioItem> items;
    /**
     * Stays either -1 or a valid index, because setCurrentIndex() filters its input and next() and
     * previous() only assign values taken from order().
     */
    private int currentIndex = -1;
    /** A permutation of the indices, followed while playbackOrder is SHUFFLE. */
    private int[] shuffled;

    /**
     * Copies the expander's track list into a new list, so tracks the expander gains later do not
     * reach this playlist. The four arrays are the expander's own array objects. A null order or
     * repeat mode falls back to SEQUENTIAL or OFF.
     */
    private Playlist(PlaylistExpander source) {
        id = source.ownerClassName;
        folder = source.name;
        title = source.title;
        author = source.author;
        description = source.description;
        link = source.link;
        copyright = source.copyright;
        artwork = source.artwork;
        artist = source.artist;
        album = source.album;
        genre = source.genre;
        audioFileType = source.audioFileType;
        imageFileType = source.imageFileType;
        continuous = source.continuous;
        autoPlay = source.autoPlay;
        files = source.files;
        titles = source.titles;
        descriptions = source.descriptions;
        trackTypes = source.trackTypes;
        expandMode = source.expandMode;
        playbackOrder = source.playbackOrder != null ? source.playbackOrder : PlaybackOrder.SEQUENTIAL;
        repeatMode = source.repeatMode != null ? source.repeatMode : RepeatMode.OFF;
        items = new ArrayList<>(source.items);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when there is no track at index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** -1 clears the cursor; any other index outside the list is ignored. */
    public void setCurrentIndex(int index) {
        // Example with 3 tracks: 2 and -1 are stored, while 3 and -2 leave the cursor where it
        // was.
        if (index == -1 || isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Always false while the cursor is -1, since -1 is not a valid index.
        return isValidIndex(index) && index == currentIndex;
    }

    /** The position of the same track (AudioItem.areSame), or -1. */
    public int indexOf(AudioItem item) {
        // A linear scan; when the same track appears twice, the first match wins.
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /** The position of the first track with this uri, or -1. */
    public int indexOfUri(String uri) {
        // A null uri never matches, even a track whose own uri is null.
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** The uri of the track at index, or null. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The same logical playlist (same id and folder), even as another copy. False for null. */
    public boolean isSamePlaylist(Playlist other) {
        // Two copies with a null id count as the same only when they are one object.
        // TextUtils.equals lets two null folders match.
        return other != null && (other == this
                || (id != null && id.equals(other.id) && TextUtils.equals(folder, other.folder)));
    }

    /** The very same object. */
    public boolean isEqualTo(Object other) {
        return other == this;
    }

    /** The same instance, or the same tracks in the same playback order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Tracks are compared position by position with isSameAs, so the same tracks in a
        // different order are not the same.
        if (other == null || other.size() != size() || other.playbackOrder != playbackOrder) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        // In SEQUENTIAL the positions alone fix the play order. In SHUFFLE the permutations must
        // also match, and two playlists that have not drawn one yet (both null) count as equal.
        return playbackOrder != PlaybackOrder.SHUFFLE || Arrays.equals(shuffled, other.shuffled);
    }

    /**
     * Draws a new random playback order that starts with the current track, so next() goes on
     * through all the others.
     */
    public void shuffle() {
        int size = items.size();
        int[] order = new int[size];
        for (int i = 0; i < size; i++) {
            order[i] = i;
        }
        // Fisher–Yates: each step swaps position i with a random position from 0 to i, so every
        // permutation is equally likely.
        for (int i = size - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // Moves the current track to the front. For example, a drawn order [2, 0, 1] with current
        // index 1 becomes [1, 0, 2]. When currentIndex is -1 nothing matches, and the drawn order
        // stays as it is.
        for (int i = 0; i < size; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
            }
        }
        // Replaces any earlier permutation, so calling shuffle() in SHUFFLE mode changes what
        // next() and previous() follow from here on.
        shuffled = order;
    }

    /** The indices in playback order. */
    private int[] order() {
        // A permutation is drawn lazily, when none exists or its length no longer matches the
        // track count.
        if (playbackOrder == PlaybackOrder.SHUFFLE) {
            if (shuffled == null || shuffled.length != items.size()) {
                shuffle();
            }
            return shuffled;
        }
        // SEQUENTIAL builds a fresh identity array [0, 1, ..., n-1] on every call instead of
        // storing one.
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    /**
     * Returns -1 when there is no current track. next() treats that as before the first entry, and
     * previous() treats it like the first entry.
     */
    private int positionInOrder(int[] order) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves the cursor one track back in playback order, from the first round to the last.
     * Returns false when the playlist is empty.
     */
    public boolean previous() {
        int[] order = order();
        if (order.length == 0) {
            return false;
        }
        int position = positionInOrder(order);
        // Position 0 and position -1 both go to the last entry. Example, sequential with 3 tracks:
        // current 0 gives 2, current 2 gives 1, and no current track gives 2.
        currentIndex = order[position <= 0 ? order.length - 1 : position - 1];
        return true;
    }

    /**
     * Moves the cursor one track on in playback order, to the first when there is no current
     * track. At the end of the order a MANUAL move goes round to the first track, END_OF_TRACK
     * only under ALL_TRACKS; END_OF_TRACK under ONE_TRACK stays on the track. Returns false when
     * the cursor does not move on (the end of the list, or an empty one).
     */
    public boolean next(AdvanceReason reason) {
        int[] order = order();
        if (order.length == 0) {
            return false;
        }
        // This is checked before the position, so a repeated track stays put even when it is last
        // in the order.
        if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int position = positionInOrder(order);
        // Example, sequential with 3 tracks and current 2: MANUAL sets position to -1 and lands on
        // 0. END_OF_TRACK under OFF returns false and leaves the cursor on 2. Under ALL_TRACKS it
        // also lands on 0.
        if (position == order.length - 1) {
            if (reason == AdvanceReason.END_OF_TRACK && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = -1;
        }
        // With no current track, position is -1, so this picks the first entry of the order.
        currentIndex = order[position + 1];
        return true;
    }

    /**
     * Whether the track arrays hold an entry that must be expanded (a feed), so the playlist has
     * to come from its playlist manager rather than straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only indices present in both arrays are checked. An entry with an empty file never
        // counts, whatever its type.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (!TextUtils.isEmpty(files[i]) && AudioItem.TrackType.fromToken(types[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists shared with AudioService are compared and changed on the main thread only; this
     * throws IllegalStateException when it is called from another thread.
     */
    public static void checkState() {
        // Compares the calling thread's looper with the main one. A thread without a looper gets
        // null, so it fails too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared on the main thread");
        }
    }

    private static String at(String[] array, int index) {
        // Title and description arrays that are shorter or missing yield null instead of an index
        // error.
        return array != null && index < array.length ? array[index] : null;
    }

    /**
     * Builds a playlist. A screen fills it from its four track arrays (fromResources) or leaves it
     * empty for its playlist manager to expand; the manager's expander (made with the playlist's
     * id and folder) expands the arrays, replacing each feed entry by the feed's items, on the
     * manager's worker thread, where cancel() stops it.
     */
    public static class PlaylistExpander {
        /**
         * Both namespace URIs are compared with parser.getNamespace(), so the prefix a feed binds
         * to them does not matter.
         */
        private static final String ITUNES_NS = "http://www.itunes.com/dtds/podcast-1.0.dtd";
        private static final String PODCAST_NS = "https://podcastindex.org/namespace/1.0";
        /**
         * Used for both connecting and reading: 15 seconds each.
         */
        private static final int TIMEOUT_MILLIS = 15000;
        /**
         * Matches a run of exactly four digits that stands as its own word; year() applies it to
         * an item's pubDate.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        /** The playlist's key; it becomes the playlist's folder. */
        public String name;
        /** It becomes the playlist's id. */
        public String ownerClassName;
        public ExpandMode expandMode;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public String title;
        public String author;
        public String description;
        public String link;
        public String copyright;
        public String artwork;
        public String artist;
        public String album;
        public String genre;
        public String audioFileType;
        public String imageFileType;
        public boolean continuous;
        public boolean autoPlay;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;

        private final Context context;
        /**
         * Tracks gathered so far; the Playlist constructor copies this list.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * The flags are volatile because expand() runs on the manager's worker thread while
         * cancel() and the status checks are called from elsewhere.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistExpander(Context context) {
            this.context = context;
        }

        /**
         * id and name become the playlist's id and folder; readFeed() also opens asset feeds
         * inside the name folder.
         */
        public PlaylistExpander(Context context, String id, String name) {
            this(context);
            this.ownerClassName = id;
            this.name = name;
        }

        /**
         * Adds one track per index of the four parallel arrays, as they stand (a feed entry is
         * not expanded).
         */
        public PlaylistExpander fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // The arrays stay on the expander and become the playlist's arrays. These tracks get
            // no artist, album or year.
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            trackTypes = resources.getStringArray(typesRes);
            // The files array sets the track count; at() yields null where titles or descriptions
            // run short.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), null, null, null,
                        AudioItem.TrackType.fromToken(trackTypes[i])));
            }
            return this;
        }

        /**
         * Adds the entries of the four parallel arrays, each feed entry replaced by the items of
         * the feed it names: a web address, or an asset file in this playlist's folder. A feed
         * that cannot be read, or an unknown track type, makes build() return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Set before any work, so isPending() turns false at once and isRunning() stays true
            // until the finally block.
            started = true;
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            try {
                // cancelled is checked before each entry, and parseFeed also checks it between
                // parser events, so a cancel takes effect mid-feed and build() then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromToken(trackTypes[i]);
                    if (type.isExpandable()) {
                        // A feed's items take the place of its entry, so plain and expanded tracks
                        // keep the order of the arrays.
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), null, null, null, type));
                    }
                }
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                Log.w(TAG, "Cannot expand playlist " + name, e);
                failed = true;
            } finally {
                // Set even after a failure, so isRunning() turns false either way.
                finished = true;
            }
            return this;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            // Both flags are checked, so a cancel that arrives after expand() finished still
            // yields null.
            return failed || cancelled ? null : new Playlist(this);
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Expanding, not finished yet. */
        public boolean isRunning() {
            return started && !finished;
        }

        /** Not started expanding yet. */
        public boolean isPending() {
            return !started;
        }

        private void readFeed(String location) throws IOException, XmlPullParserException {
            URL base = null;
            HttpURLConnection connection = null;
            InputStream in;
            // URLUtil.isNetworkUrl accepts http and https addresses; anything else is opened as an
            // asset.
            if (URLUtil.isNetworkUrl(location)) {
                base = new URL(location);
                connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // getResponseCode() sends the request. Only a final status of 200 is accepted; any
                // other status fails the feed, with the code in the message.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new IOException("HTTP " + code + " for " + location);
                }
                in = connection.getInputStream();
            } else {
                in = context.getAssets().open(TextUtils.isEmpty(name) ? location : name + "/" + location);
            }
            // The stream and the connection are closed whether parsing succeeds or throws.
            try {
                parseFeed(in, base);
            } finally {
                in.close();
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Reads an RSS 2.0 feed: the channel's title, link, description, copyright, author,
         * artwork and category become the playlist's, and each item's (or podcast:liveItem's)
         * enclosure a track. An enclosure without a scheme in an asset feed is an asset of this
         * folder; a relative one in a web feed is resolved against the feed's address.
         */
        private void parseFeed(InputStream in, URL base) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, getName() gives local names and getNamespace() gives
            // the full URI. Elements without a namespace report an empty string, which the
            // "".equals(ns) tests below rely on. The null encoding lets the parser detect it from
            // the document.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            // channel, inImage, inItem and live record where the parser is. The item variables
            // collect one item at a time and are cleared at each item start.
            boolean channel = false;
            boolean inImage = false;
            boolean inItem = false;
            boolean live = false;
            String channelTitle = null, channelAuthor = null, channelGenre = null, channelImage = null, itunesImage = null;
            String itemTitle = null, itemDescription = null, itemAuthor = null, itemDate = null, enclosure = null;
            // Items are gathered here and added to the expander only after the whole feed parses,
            // so a feed that fails adds none of them.
            List<AudioItem> feedItems = new ArrayList<>();
            // The loop also stops on cancel; if that happens before a channel was seen, the check
            // after the loop throws.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                String tag = parser.getName();
                String ns = parser.getNamespace();
                if (event == XmlPullParser.START_TAG) {
                    if ("channel".equals(tag)) {
                        channel = true;
                    } else if ("item".equals(tag) || (PODCAST_NS.equals(ns) && "liveItem".equals(tag))) {
                        inItem = true;
                        live = !"item".equals(tag);
                        itemTitle = itemDescription = itemAuthor = itemDate = enclosure = null;
                    } else if ("enclosure".equals(tag) && inItem) {
                        // Only the url attribute is used; when an item has several enclosures, the
                        // last one wins.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if ("image".equals(tag) && ITUNES_NS.equals(ns)) {
                        // iTunes images inside items are ignored; on the channel, the last href
                        // wins.
                        if (!inItem) {
                            itunesImage = parser.getAttributeValue(null, "href");
                        }
                    } else if ("image".equals(tag)) {
                        // A plain RSS image opens the channel image block only when it is outside
                        // an item.
                        inImage = !inItem;
                    } else if ("category".equals(tag) && ITUNES_NS.equals(ns)) {
                        // Only the first iTunes category outside items is kept. Nested
                        // subcategories come after their parent, when channelGenre is already set,
                        // so they are skipped.
                        if (!inItem && channelGenre == null) {
                            channelGenre = parser.getAttributeValue(null, "text");
                        }
                    } else if (ITUNES_NS.equals(ns) && "author".equals(tag)) {
                        if (inItem) {
                            itemAuthor = parser.nextText().trim();
                        } else {
                            channelAuthor = parser.nextText().trim();
                        }
                    } else if ("".equals(ns) && inItem) {
                        if ("title".equals(tag)) {
                            itemTitle = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            itemDescription = parser.nextText().trim();
                        } else if ("pubDate".equals(tag)) {
                            // Left untrimmed, since year() only searches it.
                            itemDate = parser.nextText();
                        }
                    } else if ("".equals(ns) && inImage) {
                        if ("url".equals(tag)) {
                            channelImage = parser.nextText().trim();
                        }
                    } else if ("".equals(ns) && channel) {
                        if ("title".equals(tag)) {
                            channelTitle = parser.nextText().trim();
                        } else if ("link".equals(tag)) {
                            link = parser.nextText().trim();
                        } else if ("description".equals(tag)) {
                            description = parser.nextText().trim();
                        } else if ("copyright".equals(tag)) {
                            copyright = parser.nextText().trim();
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // Only a plain image end closes the image block; an iTunes image end leaves it
                    // as it is.
                    if ("image".equals(tag) && !ITUNES_NS.equals(ns)) {
                        inImage = false;
                    } else if (inItem && ("item".equals(tag) || "liveItem".equals(tag))) {
                        inItem = false;
                        // An item without an enclosure url adds no track.
                        if (!TextUtils.isEmpty(enclosure)) {
                            // new URL(base, enclosure) keeps an absolute url and resolves a
                            // relative one against the feed's address, so ep1.mp3 in a feed at
                            // .../pod/feed.xml becomes .../pod/ep1.mp3.
                            String uri = base != null ? new URL(base, enclosure).toString() : enclosure;
                            // Live items are LIVE whatever their url. Otherwise a web url is
                            // REMOTE, and anything else, such as a scheme-less enclosure in an
                            // asset feed, is ASSET.
                            AudioItem.TrackType type = live ? AudioItem.TrackType.LIVE
                                    : URLUtil.isNetworkUrl(uri) ? AudioItem.TrackType.REMOTE : AudioItem.TrackType.ASSET;
                            // The item's author falls back to the channel author read so far, and
                            // the channel title becomes its album, so channel tags placed after an
                            // item do not reach that item.
                            feedItems.add(new AudioItem(uri, itemTitle, itemDescription,
                                    itemAuthor != null ? itemAuthor : channelAuthor, channelTitle, year(itemDate), type));
                        }
                    }
                }
            }
            // A document with no channel element, or a parse cancelled before one appeared, is
            // rejected.
            if (!channel) {
                throw new IOException("Not an RSS feed");
            }
            // Feed-wide values replace the expander's only when the feed has them, so with several
            // feeds the last one to supply a value wins. The iTunes image is preferred over the
            // plain image url.
            items.addAll(feedItems);
            if (channelTitle != null) {
                title = channelTitle;
            }
            if (channelAuthor != null) {
                author = channelAuthor;
            }
            if (channelGenre != null) {
                genre = channelGenre;
            }
            if (itunesImage != null || channelImage != null) {
                artwork = itunesImage != null ? itunesImage : channelImage;
            }
        }

        /**
         * Returns the first standalone run of four digits, or null. Day and time parts have fewer
         * digits and are passed over, and a five-digit run never matches because of the word
         * boundaries.
         */
        private static String year(String date) {
            if (date != null) {
                Matcher matcher = YEAR.matcher(date);
                if (matcher.find()) {
                    return matcher.group(1);
                }
            }
            return null;
        }
    }

    /**
     * Reads and writes a playlist file in the app's private files: open() reads it and its save
     * time (timestamp, epoch ms), readPlaylist() then makes the Playlist; a loader made with a
     * playlist saves it. Another thread stops it by setting state to CANCELLED.
     */
    public static class PlaylistLoader {

        /**
         * Only PENDING moves to RUNNING, and only RUNNING moves to DONE or FAILED. Each move is a
         * compareAndSet from the expected state, so a CANCELLED set from outside is never
         * replaced.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Lets open() and save() change state atomically, so a CANCELLED written by another thread
         * between steps survives; the updater needs the field to be volatile.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");

        public volatile LoadState state = LoadState.PENDING;
        /** The save time of the file open() read, in epoch milliseconds. */
        public long timestamp;

        /**
         * Set only for saving; a loader made with the no-argument constructor is used for open().
         */
        private final Playlist playlist;
        /**
         * The expander open() fills from the file; readPlaylist() calls its build().
         */
        private PlaylistExpander content;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        /**
         * Throws FileNotFoundException for a missing file and IOException for one that cannot be
         * read or is not a playlist file. Returns at once when cancelled.
         */
        public void open(Context context, String filename) throws IOException {
            // A loader runs once: a second call, or a call after cancel, returns without doing
            // anything.
            if (!STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING)) {
                return;
            }
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked between 8 KB reads, so a large file can stop early.
                    for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // State stays CANCELLED and nothing is parsed.
                if (isCancelled()) {
                    return;
                }
                // Decoded as UTF-8, the encoding save() writes.
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing or non-numeric timestamp throws JSONException, which fails the load.
                timestamp = json.getLong("timestamp");
                content = fromJson(json);
                // If a cancel arrived during parsing, this compareAndSet fails and state stays
                // CANCELLED, so readPlaylist() returns null.
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
                throw e;
            }
        }

        /** The playlist open() read, or null when it read none. */
        public Playlist readPlaylist(Context context) {
            // content is assigned before the DONE transition, so it is never null here.
            return state == LoadState.DONE ? content.build() : null;
        }

        /**
         * Writes the playlist with the current time as its save time, replacing the file only once
         * it is complete. Throws InterruptedIOException when cancelled.
         */
        public void save(Context context, String filename) throws IOException {
            // Saving also runs only once: a loader that has already run or was cancelled refuses
            // with InterruptedIOException.
            if (!STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING)) {
                throw new InterruptedIOException("Saving cancelled");
            }
            File file = new File(context.getFilesDir(), filename);
            // Written beside the target as filename.tmp, so a failure partway through leaves the
            // old file whole.
            File temp = new File(file.getPath() + ".tmp");
            try {
                byte[] bytes = toJson(playlist, System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8);
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(bytes);
                    // sync() forces the bytes to storage before the rename, so the renamed file is
                    // never partly written.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                // A cancel during writing keeps the old file. The catch below deletes the temp
                // file, and state stays CANCELLED.
                if (isCancelled()) {
                    throw new InterruptedIOException("Saving cancelled");
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Cannot replace " + file);
                }
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.DONE);
            } catch (JSONException | IOException e) {
                temp.delete();
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private PlaylistExpander fromJson(JSONObject json) throws JSONException {
            // Made with a null Context; this expander is only built, never used to read feeds.
            PlaylistExpander source = new PlaylistExpander(null, text(json, "id"), text(json, "folder"));
            source.title = text(json, "title");
            source.author = text(json, "author");
            source.description = text(json, "description");
            source.link = text(json, "link");
            source.copyright = text(json, "copyright");
            source.artwork = text(json, "artwork");
            source.artist = text(json, "artist");
            source.album = text(json, "album");
            source.genre = text(json, "genre");
            source.audioFileType = text(json, "audioFileType");
            source.imageFileType = text(json, "imageFileType");
            // optBoolean yields false when the key is missing.
            source.continuous = json.optBoolean("continuous");
            source.autoPlay = json.optBoolean("autoPlay");
            // Both are required: a missing key throws JSONException, and an unknown name throws
            // IllegalArgumentException.
            source.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            source.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            String expandMode = text(json, "expandMode");
            // Optional, because toJson leaves it out when the playlist's expandMode is null.
            source.expandMode = expandMode != null ? ExpandMode.valueOf(expandMode) : null;
            JSONArray items = json.getJSONArray("items");
            // Stops adding tracks on cancel; open() then leaves state CANCELLED, so the partial
            // list is never built.
            for (int i = 0; i < items.length() && !isCancelled(); i++) {
                JSONObject item = items.getJSONObject(i);
                source.items.add(new AudioItem(text(item, "uri"), text(item, "title"), text(item, "description"),
                        text(item, "artist"), text(item, "album"), text(item, "year"),
                        AudioItem.TrackType.valueOf(item.getString("type"))));
            }
            return source;
        }

        private static JSONObject toJson(Playlist playlist, long now) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", now);
            // JSONObject.put with a null value removes the key instead of storing null, so null
            // fields are absent from the file and text() reads them back as null.
            json.put("id", playlist.id);
            json.put("folder", playlist.folder);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("link", playlist.link);
            json.put("copyright", playlist.copyright);
            json.put("artwork", playlist.artwork);
            json.put("artist", playlist.artist);
            json.put("album", playlist.album);
            json.put("genre", playlist.genre);
            json.put("audioFileType", playlist.audioFileType);
            json.put("imageFileType", playlist.imageFileType);
            json.put("continuous", playlist.continuous);
            json.put("autoPlay", playlist.autoPlay);
            // Written by enum name, the form that valueOf in fromJson expects.
            json.put("playbackOrder", playlist.playbackOrder.name());
            json.put("repeatMode", playlist.repeatMode.name());
            if (playlist.expandMode != null) {
                json.put("expandMode", playlist.expandMode.name());
            }
            JSONArray items = new JSONArray();
            // Tracks are saved in the order they were added. The cursor, the shuffled order and
            // the player state are not written, so a playlist read back has no current track and
            // draws a new shuffle.
            for (AudioItem item : playlist.items) {
                JSONObject object = new JSONObject();
                object.put("uri", item.uri);
                object.put("title", item.title);
                object.put("description", item.description);
                object.put("artist", item.artist);
                object.put("album", item.album);
                object.put("year", item.year);
                object.put("type", item.type.name());
                items.put(object);
            }
            json.put("items", items);
            return json;
        }

        /** The string at key, or null when it is missing. */
        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true both for a missing key and for JSON null, so either reads as null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
