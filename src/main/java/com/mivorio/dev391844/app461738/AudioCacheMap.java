/*
 * Holds one CacheItem per track URI, in the order the keys were first tracked, and stores them in
 * an app-internal file with a versioned binary layout. Queries and setters lock the map. setStatus
 * and setDownloaded tell their listener only after releasing the lock. merge and save work on
 * snapshots copied under the lock, so another map's lock and file I/O are never held together with
 * this one. Files go through AtomicFile under a process-wide lock, so a save either replaces the
 * old file whole or leaves it as it was.
 */
package com.mivorio.dev391844.app461738;

import android.content.Context;
import android.net.Uri;
import android.support.v4.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache's entries, one {@link CacheItem} per track URI. The service changes it on
 * the main thread while screens query it from background tasks and the saver writes it on its
 * worker, so every access holds the map's lock; listeners are called after the lock is let go.
 */
public class AudioCacheMap {
    /** Told when a file the map dropped was deleted, or could not be. */
    public interface MapListener {
        void onDeleted(String key, String path, boolean succeeded);
    }

    /** Marks "no map" where a null is not wanted. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written as the first int of every file; load rejects a file with any other value.
     */
    private static final int FILE_VERSION = 1;
    /** Cache files are read and written one at a time, whichever service does it. */
    private static final Object FILES = new Object();

    /** Where downloads are stored, shared by all maps; set by the service, null while unknown. */
    static volatile String directory;

    /**
     * Both listeners are volatile, so they can be set from any thread and read without the map's
     * lock.
     */
    volatile MapListener mapListener;
    volatile AudioCacheApi.StatusListener statusListener;

    /**
     * The insertion order of the LinkedHashMap is the order that snapshot, merge and save see.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    static void setDirectory(File dir) {
        directory = (dir != null) ? dir.getPath() : null;
    }

    String getDirectory() {
        return directory;
    }

    /**
     * The caller must hold the lock. An unknown key is tracked from now on with a default
     * CacheItem.
     */
    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * A key is tracked once any setter has touched it, even if nothing was downloaded.
     */
    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return (item != null) && item.finished;
    }

    /** Tracks the key if it is new, and tells the status listener. */
    void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            itemFor(key).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.CacheStatus.NONE;
    }

    /**
     * Clearing the mark of a finished item whose file is still there deletes the file, and the
     * outcome goes to the map listener.
     */
    void setDownloaded(final String key, boolean downloaded) {
        final String path;
        synchronized (this) {
            CacheItem item = itemFor(key);
            // Only a change from finished to not finished yields a path. For example,
            // finished=true and downloaded=false gives getPath(key), while every other combination
            // gives "". getPath can run here because the lock is reentrant.
            path = (item.finished && !downloaded) ? getPath(key) : "";
            item.finished = downloaded;
        }
        // The existence check and the deletion run outside the lock. A missing file is not
        // reported to the map listener.
        if ((path.length() > 0) && new File(path).exists()) {
            // The deletion is handed to FileDeleter, whose callback passes the key, the path and
            // the outcome to the map listener of that moment.
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    MapListener listener = mapListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /** Stores the playback position of the key's track. */
    synchronized void setProgress(String key, int progress) {
        // Like every setter, this starts tracking an unknown key.
        itemFor(key).progress = progress;
    }

    /** A copy of the key's item, or an empty item for an unknown key. */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The caller gets a copy, so changes to it never reach the map.
        return (item != null) ? new CacheItem(item) : CacheItem.empty();
    }

    /** Full path of the key's file, or "" when it has none. */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // A tracked item without a file name counts as having no path.
        if ((item == null) || (item.fileName.length() == 0)) {
            return "";
        }
        // The file name is joined to the current shared directory. While that directory is null,
        // new File(null, name) gives just the bare name.
        return new File(directory, item.fileName).getPath();
    }

    /** The file is kept by name, in the cache directory. */
    synchronized void setPath(String key, String path) {
        // Only the last segment is kept. For example, "/data/cache/x.mp3" is stored as "x.mp3" and
        // later rebuilt against whatever the directory is then.
        itemFor(key).fileName = new File(path).getName();
    }

    /**
     * A path in the cache directory for the key's download: the URI's last segment, made safe for
     * a file name, behind the URI's hash so that equal names from different places do not meet.
     */
    String createPath(String key) {
        // For example, a key ending in "/my song.mp3" gives the name "my_song.mp3", because every
        // character outside letters, digits, '.', '_' and '-' becomes '_'. A URI with no path
        // gives "".
        String name = Uri.parse(key).getLastPathSegment();
        name = (name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // %08x prints the int hash as eight hex digits, so a negative hash prints as its
        // two's-complement form (-1 becomes ffffffff). Different URIs with the same last segment
        // then usually get different files.
        return new File(directory, String.format("%08x-%s", key.hashCode(), name)).getPath();
    }

    /**
     * Takes in other's entries, which are the fresher ones. Where both have a key, other's item
     * replaces this one's, except that an item of other without a file only brings its status, so
     * a status set before a load does not erase the loaded file.
     */
    void merge(AudioCacheMap other) {
        // other's lock is taken and released here, before this map's lock, so the two locks are
        // never held at the same time.
        Map<String, CacheItem> fresh = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : fresh.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if ((mine != null) && (entry.getValue().fileName.length() == 0)) {
                    mine.status = entry.getValue().status;
                }
                else {
                    // The entries are copies from the snapshot, so other and this map share no
                    // CacheItem objects. Keys that are new here go at the end of the order.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /** Copies of all items, in the order they were tracked. */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), new CacheItem(entry.getValue()));
        }
        return copy;
    }

    /** Writes the map to the app's internal file of that name, replacing it whole. */
    void save(Context context, String fileName) throws IOException {
        // The snapshot is taken under the map's lock, and the writing below holds only FILES, so
        // the map stays usable while the disk is written.
        Map<String, CacheItem> entries = snapshot();
        synchronized (FILES) {
            // AtomicFile writes to a new file and swaps it in at finishWrite; failWrite throws the
            // new file away and keeps the previous one.
            AtomicFile file = new AtomicFile(context.getFileStreamPath(fileName));
            FileOutputStream stream = file.startWrite();
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
                // The layout is version, count, then for each entry: key, status name, finished,
                // file name and progress. load reads the same fields in the same order, so both
                // methods must change together.
                out.writeInt(FILE_VERSION);
                out.writeInt(entries.size());
                for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                    CacheItem item = entry.getValue();
                    // writeUTF throws UTFDataFormatException, which is an IOException, for a
                    // string longer than 65535 encoded bytes. The write then fails and the old
                    // file is kept.
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.finished);
                    out.writeUTF(item.fileName);
                    out.writeInt(item.progress);
                }
                // The buffered bytes must reach the stream before finishWrite syncs it and closes
                // it.
                out.flush();
                file.finishWrite(stream);
            } catch (IOException e) {
                file.failWrite(stream);
                throw e;
            }
        }
    }

    /**
     * Reads the app's internal file of that name into a new map without listeners. A missing file
     * throws FileNotFoundException, an unreadable one IOException.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        // The map has no listeners and is not registered here, so the caller decides what becomes
        // of it.
        AudioCacheMap map = new AudioCacheMap(null);
        synchronized (FILES) {
            // openRead throws FileNotFoundException when neither the file nor its backup exists,
            // and the caller sees exactly that exception.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new AtomicFile(context.getFileStreamPath(fileName)).openRead()))) {
                if (in.readInt() != FILE_VERSION) {
                    throw new IOException("Unknown cache file version in " + fileName);
                }
                // A count of zero or less reads no entries. A file cut short throws EOFException,
                // which is an IOException, and the partly filled map is discarded.
                for (int count = in.readInt(); count > 0; count--) {
                    CacheItem item = new CacheItem();
                    String key = in.readUTF();
                    // valueOf throws IllegalArgumentException for a status name that does not
                    // exist, and that exception is turned into an IOException below.
                    item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                    item.finished = in.readBoolean();
                    item.fileName = in.readUTF();
                    item.progress = in.readInt();
                    // When a key occurs twice, the later item wins but keeps the key's first
                    // position.
                    map.items.put(key, item);
                }
            } catch (IllegalArgumentException e) {
                throw new IOException("Unknown status in " + fileName, e);
            }
        }
        return map;
    }
}
