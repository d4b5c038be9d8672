/*
 * Runs on the IntentService worker thread, one intent at a time, so the blocking file copy, media
 * store calls and cache-service bind wait in line. onHandleIntent opens the track with openTrack,
 * which either reads an asset or binds AudioCacheService to find the cached file. saveSound then
 * writes and registers the copy and returns its content URI for RingtoneManager. Any failure along
 * that chain ends in the ERROR broadcast; nothing is retried.
 */
package com.mivorio.dev391844.app461738;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Makes a track the default sound of a type: copies it (an asset, or the cached download of a
 * remote track) to the public folder of that type, registers it with the media store and sets it
 * through RingtoneManager. Broadcasts RINGTONE_SET, or ERROR when any step fails. The screens have
 * checked the storage, the permissions and that the track is not live.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespaces the extras and broadcast actions so they don't collide with other components'
     * strings.
     */
    private static final String PREFIX = "com.mivorio.dev391844.app461738.SetRingtoneService.";

    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) or TYPE_ALARM (4). */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    /**
     * Upper bound on waiting for the cache service to connect; the worker thread is blocked for at
     * most this long.
     */
    private static final long CACHE_CONNECT_TIMEOUT_SECONDS = 10;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set = false;
        // A live stream has no file to copy, so it goes straight to the error broadcast; a missing
        // item does the same.
        if (item != null && !item.type.isLiveStream()) {
            try {
                InputStream in = openTrack(item, folder);
                try {
                    // set becomes true only after the system setting is written without throwing.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, saveSound(in, item, type));
                    set = true;
                } finally {
                    // The input is closed whether saving succeeds or throws.
                    in.close();
                }
            } catch (IOException | InterruptedException | RuntimeException e) {
                // RuntimeException covers a missing WRITE_SETTINGS grant and an unknown type.
                set = false;
            }
        }
        Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Receivers' filters must list CATEGORY_DEFAULT as well as the action, since all of an
        // intent's categories must appear in a matching filter.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The asset in the playlist's folder, or the cached download of a remote track. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException, InterruptedException {
        if (item.isAsset()) {
            // Assets are looked up under the playlist's folder: folder "sounds" and uri "bell.mp3"
            // open "sounds/bell.mp3"; an empty folder opens the uri at the asset root.
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        String path = getCachedPath(item.uri);
        if (path == null) {
            // FileNotFoundException is an IOException, so onHandleIntent reports it as ERROR.
            throw new FileNotFoundException("Not downloaded: " + item.uri);
        }
        return new FileInputStream(path);
    }

    /**
     * Copies the track under its own file name into the public folder of the type and registers
     * it with the media store as a sound of that type; a file of that name there is replaced. From
     * Android 10 on the media store writes the folder. Returns the content URI.
     */
    private Uri saveSound(InputStream in, AudioItem item, int type) throws IOException {
        String directory;
        // An unknown type throws before anything is written, so no stray file or media row is
        // created.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = item.title;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, matching the folder chosen above, so the sound
        // is listed only under its own type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        File file = null;
        String selection;
        String[] selectionArgs;
        // Android 10 and later: the row carries folder and name, and the bytes are written only
        // after the row exists; no File is made, so file stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            // Matches an earlier row with the same folder and name, so a repeat request reuses it.
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            selectionArgs = new String[]{directory + "/", name};
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result is ignored; if the folder can't be made, the FileOutputStream below
            // throws and the request fails.
            dir.mkdirs();
            file = new File(dir, name);
            // The copy runs before the values are filled, so SIZE records the written length; copy
            // closes the output stream.
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            selection = MediaStore.MediaColumns.DATA + "=?";
            selectionArgs = new String[]{file.getAbsolutePath()};
        }
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        // Looks for an existing row for the same file, so setting a sound again updates it instead
        // of adding a duplicate entry.
        Cursor cursor = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        if (uri != null) {
            resolver.update(uri, values, null, null);
        } else {
            uri = resolver.insert(contentUri, values);
        }
        // A null insert means the media store refused the row.
        if (uri == null) {
            throw new IOException("Not registered: " + name);
        }
        // Only the Android 10+ path reaches here with the bytes unwritten; mode "wt" truncates any
        // older content of a reused row.
        if (file == null) {
            copy(in, resolver.openOutputStream(uri, "wt"));
        }
        return uri;
    }

    /** Closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Reads to the end of the stream in 8 KB chunks; the input stays open for the caller
            // to close.
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * The file of the finished download of uri, asked of AudioCacheService, which this worker
     * thread binds and waits for, through AudioService.getCachedPath; null when it is not
     * downloaded or its file is gone (openTrack then fails as for a missing file).
     */
    private String getCachedPath(String uri) throws InterruptedException {
        // The one-element array lets the anonymous connection hand the service back to this
        // thread.
        final AudioCacheService[] cache = new AudioCacheService[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (service instanceof ServiceBinder) {
                    cache[0] = (AudioCacheService) ((ServiceBinder) service).service.get();
                }
                // Counts down even when the binder is of another kind, so the wait ends at once
                // with cache[0] still null.
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        // When binding fails, the track counts as not downloaded.
        if (!bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE)) {
            return null;
        }
        try {
            // The connection callback arrives on the main thread while this worker thread waits;
            // after a timeout cache[0] is still null, and that null is passed on as it is.
            connected.await(CACHE_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            return AudioService.getCachedPath(cache[0], uri);
        } finally {
            // Unbinds on every path, including an interrupted wait, so the connection is never
            // left bound.
            unbindService(connection);
        }
    }
}
