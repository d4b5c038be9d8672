/*
 * Keeps track of cached audio downloads for whichever map file is current, and answers start
 * commands and bound-client calls by starting downloads, deletes, saves and loads. Saving, loading
 * and downloading run in separate helper services, whose results come back as local broadcasts to
 * four inner receivers that update the current map and send AudioCache broadcasts of their own. A
 * static registry from file name to map is filled before a save and read after a load, so a map is
 * handed over by name and not inside an intent. The savingFileName, loadingFileName and
 * pendingFileName fields stop duplicate starts and let a load wait until a save has finished. The
 * activeDownloads counter and the pendingDownloads set decide when the foreground notification is
 * dropped and the map saved, and the lastUpdateTime and lastSaveTime stamps decide whether a save
 * is needed.
 */
package com.mivorio.dev391844.app461738;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi for bound clients, which reach it through the ServiceBinder returned
 * from onBind, and serves the same work through onStartCommand actions.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the map file that cacheMap belongs to, or empty when none has been selected.
     * Download and cancel requests stamp it into AUDIO_CACHE_FILENAME, so a later downloader
     * broadcast can be matched against it.
     */
    private String currentFileName = "";
    /**
     * File waiting to be loaded once an in-flight save reports back. It is read by the saver
     * receiver and cleared by loadFile as soon as that name's load starts.
     */
    private String pendingFileName = "";

    /**
     * Turns the map's delete results into broadcasts: DELETED with key and path on success,
     * otherwise ERROR with the localized unable_to_delete_file text that names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener () {
        @Override
        public final void onDeleted(String key, String path, boolean succeeded) {
            if (succeeded) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    /**
     * Millisecond stamp of the last save the saver confirmed for savingFileName. A cancelled or
     * failed save leaves it unchanged, so the map still counts as changed.
     */
    private long lastSaveTime;
    /**
     * Millisecond stamp of the last status change or load. isChangedSinceSave compares it with
     * lastSaveTime.
     */
    private long lastUpdateTime;

    /**
     * Static so it outlives any one service instance. It stays null until the first
     * registerCacheMap call, which is why getCacheMap checks it before reading.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Map of the current file. Switching files and merges replace it, and onDestroy sets it to
     * null, so the public accessors below each check it for null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Number of downloads that keep the service in the foreground. It rises in startDownload and
     * falls on each counted DOWNLOADED, CANCELLED or ERROR result, and it is clamped at zero.
     */
    private int activeDownloads;

    // Notification id for download progress
    private static final int downloadNotificationId = R.id.audio_download_notification;

    /**
     * Optional extra listener. When it is non-null, statusCallback calls it after sending its own
     * broadcast.
     */
    private AudioCacheApi.StatusListener statusListener;

    /**
     * Installed as the statusListener of each map that becomes current. Each change it reports
     * moves lastUpdateTime forward, which marks the map as needing a save, and sends STATUS_CHANGE
     * with the status enum name and the item key.
     */
    private AudioCacheApi.StatusListener statusCallback = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev391844.app461738.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev391844.app461738.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev391844.app461738.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * An empty or null name is ignored. A null map removes the entry instead of storing null,
     * which ConcurrentHashMap would reject with an exception.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (map != null) {
                cacheMaps.put(filename, map);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name, for a registry not yet created, or for a name with
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }


    /**
     * Does nothing unless something changed after the last confirmed save. startSaver also ignores
     * an empty currentFileName, so a service with no selected file never saves.
     */
    private void saveCurrent() {
        if (isChangedSinceSave()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    /**
     * Records under the key "notfound_" plus the name in the private "AudioCacheService"
     * preferences, the same key loadAndMerge reads before it asks for a merge. apply() writes the
     * change asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Name of the save now in flight, or empty. startSaver will not start a second save for that
     * name, and saver replies about any other name are ignored.
     */
    private String savingFileName;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles the three replies from AudioCacheSaver. Each reply counts only when its FILENAME
     * matches savingFileName, and then it clears that name and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app461738.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FILENAME");
                // Verify that this was the file we were saving.
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    // The confirmation time, not the start time of the save, becomes lastSaveTime,
                    // so isChangedSinceSave reads false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent result = new Intent();
                    result.setAction("com.mivorio.dev391844.app461738.AudioCache.broadcast.SAVED");
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra("com.mivorio.dev391844.app461738.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(result);
                    savingFileName = "";
                    // now load the pending file, if any
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        // loadFile clears pendingFileName itself when it starts a load, but it
                        // skips a name that is already loading. The clear on the next line covers
                        // that case.
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev391844.app461738.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Same bookkeeping as SAVED, except that lastSaveTime is untouched, so the next
                // saveCurrent tries again.
                String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    // now load the pending file, if any
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev391844.app461738.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Reported through broadcastError, so the AudioCache ERROR broadcast carries an
                // empty FILE and no message.
                String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(savingFileName))) {
                    broadcastError();
                    savingFileName = "";
                    // now load the pending file, if any
                    if ((pendingFileName != null) && (pendingFileName.length() > 0)) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap map) {
        // Needs a non-empty name and a map. A repeat request for a name already being saved is
        // dropped until the saver replies.
        if ((fileName != null) && (fileName.length() > 0) && (map != null)) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the name before the saver starts, so getCacheMap can
                // find it by that name.
                registerCacheMap(fileName, map);
                intent.putExtra("com.mivorio.dev391844.app461738.extra.FILENAME", fileName);
                savingFileName = fileName;
                // startForegroundService is needed on newer Android versions to start a service
                // from the background, and the started service must then call startForeground
                // promptly.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Name of the load now in flight, or empty. loadFile skips a repeat of this name, and
     * CANCELLED, FILE_NOT_FOUND and ERROR replies count only when they match it.
     */
    private String loadingFileName;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles replies from AudioCacheLoader. MERGE_AND_DELETE replies come from loadAndMerge and
     * fold another file into the current map; all other replies finish a normal load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app461738.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FILENAME");
                // Merge path: the map loaded for another file takes in the current map's entries,
                // becomes cacheMap under currentFileName, and the other file is deleted and
                // dropped from the registry.
                if (intent.getBooleanExtra("com.mivorio.dev391844.app461738.extra.MERGE_AND_DELETE", false)) {
                    // A reply naming the current file is skipped, because merging a file into
                    // itself and then deleting it would lose it.
                    if ((fileName != null) && (fileName.length() > 0) && (!fileName.equals(currentFileName))) {
                        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                        if (map != null) {
                            // Link the loaded map to this service's listeners
                            map.mapListener = mapListener;
                            map.statusListener = statusCallback;
                            if ((map != cacheMap) && (cacheMap != null)) {
                                // Merge the current in-memory map into the loaded one
                                map.merge(cacheMap);
                            }
                            cacheMap = map;
                            registerCacheMap(currentFileName, cacheMap);

                            // Delete the merged cache file
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onComplete(boolean success) {
                                        // Ignore result
                                    }
                                }).execute(path);
                            }

                            // Marking the merged file as not found stops loadAndMerge from asking
                            // for the same name again.
                            markNotFound(AudioCacheService.this, fileName);
                            if ((fileName != null) && (fileName.length() > 0) && (cacheMaps != null)) {
                                cacheMaps.remove(fileName);
                            }
                            // Stamping the update makes isChangedSinceSave true, so the next
                            // saveCurrent writes the combined map under currentFileName.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    // Merge replies end here even when nothing was merged, so they never reach the
                    // normal-load handling below.
                    return;
                }
                // Verify that this was the file we were loading.
                if ((fileName != null) && (fileName.length() > 0) && (fileName.equals(currentFileName))) {
                    // With loadMissing true, the map the loader registered under this name is
                    // linked to this service and the previous in-memory map is merged into it. If
                    // nothing was registered, switchCurrentFile registers the current map under the
                    // name and starts another load.
                    switchCurrentFile(fileName, true);
                    // If this was the pending file, clear it now
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev391844.app461738.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load now in flight is reported as cancelled. The current map is left as
                // it was.
                String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FILENAME");
                if ((fileName != null) && (fileName.equals(loadingFileName))) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev391844.app461738.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FILENAME");
                // A missing file during a merge is only recorded, so it is not asked for again. No
                // error is broadcast, since nothing the user asked for failed.
                if (intent.getBooleanExtra("com.mivorio.dev391844.app461738.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev391844.app461738.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FILENAME");
                // Merge failures are dropped without a broadcast. Only a failure of the load in
                // flight is reported, and then loadingFileName is cleared.
                if (!intent.getBooleanExtra("com.mivorio.dev391844.app461738.extra.MERGE_AND_DELETE", false)) {
                    if ((fileName != null) && (fileName.equals(loadingFileName))) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader as a plain started service, with no foreground promotion. A null,
     * empty or already-loading name does nothing.
     */
    final void loadFile(String fileName) {
        if ((fileName != null) && (fileName.length() > 0)) {
            if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev391844.app461738.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                // If this was the pending file, clear it now
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * Changes the current map to the one for fileName. With no registered map, a load is started
     * and the current map waits for it under fileName: the same map when loadMissing is true, so
     * its entries are merged into the loaded one, else a fresh empty map. With a registered map,
     * loadMissing decides whether the old in-memory map is merged into it. currentFileName is set
     * last in both cases.
     */
    private void switchCurrentFile(String fileName, boolean loadMissing) {
        // The registry decides the branch: with an entry, that map takes over; with none, the
        // current map or a fresh one waits under fileName for the load.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // Example: on the first selection, selectFile passes loadMissing true, so the map that
            // collected entries before any file was chosen is kept and registered under the new
            // name.
            if (!loadMissing || (cacheMap == null)) {
                cacheMap = new AudioCacheMap(mapListener);
            }
            cacheMap.statusListener = statusCallback;
            // Registered before the load starts, so the loaded map and the waiting map can be
            // reconciled under the same name when LOADED arrives.
            registerCacheMap(fileName, cacheMap);
            loadFile(fileName);
        }
        else {
            // Link the registered map to this service's listeners
            map.mapListener = mapListener;
            map.statusListener = statusCallback;
            if (loadMissing) {
                if ((cacheMap != null) && (map != cacheMap)) {
                    // Merge the current in-memory map into the registered one
                    map.merge(cacheMap);
                }
            }
            // Without loadMissing, the registered map replaces the old one outright, and the old
            // map's entries stay only under its own name.
            cacheMap = map;
        }
        currentFileName = fileName;
    }


    /**
     * Handles FileDownloader broadcasts. A broadcast is used when its AUDIO_CACHE_FILENAME equals
     * currentFileName, or when the current map already tracks the URI, for example a download
     * started before a switch to a file that holds the same key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.AUDIO_CACHE_FILENAME");
            // A null AUDIO_CACHE_FILENAME makes isCurrent false, so such a broadcast depends
            // entirely on isTracked.
            boolean isCurrent = (fileName != null) && (fileName.equals(currentFileName));
            if ("com.mivorio.dev391844.app461738.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0) && (isCurrent || cacheMap.isTracked(fromURI))) {
                    String toPath = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.TO_PATH");
                    cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADING);
                    // Adding the URI to pendingDownloads lets the later completion count against
                    // activeDownloads even after the current file has changed. The set ignores
                    // duplicates.
                    addPendingDownload(fromURI);
                    Intent downloading = new Intent();
                    downloading.setAction("com.mivorio.dev391844.app461738.AudioCache.broadcast.DOWNLOADING");
                    downloading.addCategory(Intent.CATEGORY_DEFAULT);
                    downloading.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", fromURI);
                    downloading.putExtra("com.mivorio.dev391844.app461738.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloading);
                }
            }
            // This is a separate if, not else-if, but the action strings differ, so at most one
            // branch runs for each broadcast.
            if ("com.mivorio.dev391844.app461738.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FROM_URI");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    if (isCurrent || (cacheMap.isTracked(fromURI))) {
                        String toPath = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.TO_PATH");
                        cacheMap.setDownloaded(fromURI, true);
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay needs both the boolean and the PendingIntent. A cancelled
                        // PendingIntent is ignored, and playback simply does not start.
                        if (intent.getBooleanExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed below, because isPending reads that
                        // same set and would then always return false.
                        boolean countIt = isCurrent || (isPending(fromURI));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                // The set is dropped when it becomes empty. isPending treats null
                                // as empty, so the next addPendingDownload makes a new one.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        // Example: with two downloads started, activeDownloads is 2, and the first
                        // DOWNLOADED leaves 1 with the notification kept. The second brings it to
                        // 0, saves the map if changed, and removes the notification.
                        if (countIt) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result for another file is also handed to AudioCacheUpdater with action
                    // SET_DOWNLOADED, with every original extra copied, including any autoplay
                    // ones, plus the file name, key and path. Its reply returns through
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.TO_PATH");
                        if ((fileName != null) && (fileName.length() > 0) && (fromURI != null) && (fromURI.length() > 0) &&  (toPath != null) && (toPath.length() > 0)) {
                            Intent updater = new Intent("com.mivorio.dev391844.app461738.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            updater.putExtras(intent.getExtras());
                            updater.putExtra("com.mivorio.dev391844.app461738.extra.AUDIO_CACHE_FILENAME", fileName);
                            updater.putExtra("com.mivorio.dev391844.app461738.extra.KEY", fromURI);
                            updater.putExtra("com.mivorio.dev391844.app461738.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev391844.app461738.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FROM_URI");
                // Progress is shown only for downloads the current map cares about. It updates the
                // notification and leaves the map untouched.
                if ((fromURI != null) && (fromURI.length() > 0) && (isCurrent || (cacheMap.isTracked(fromURI)))) {
                    long progress = intent.getLongExtra("com.mivorio.dev391844.app461738.extra.PROGRESS_BYTES", 0);
                    long size = intent.getLongExtra("com.mivorio.dev391844.app461738.extra.TOTAL_BYTES", 0);
                    String name = "";
                    String path = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.TO_PATH");
                    if (path != null) {
                        // Takes the last path segment as the displayed name. Example:
                        // "/a/Music/x.mp3" gives "x.mp3"; "C:\d\y.mp3", which has no '/', falls
                        // back to '\' and gives "y.mp3"; "z.mp3" has no separator and stays whole.
                        int slashPos = path.lastIndexOf('/');
                        if (slashPos < 0) {
                            slashPos = path.lastIndexOf('\\');
                        }
                        if (slashPos >= 0) {
                            name = path.substring(slashPos+1);
                        }
                        else {
                            name = path;
                        }
                    }
                    // Both long byte counts are cast to int. A missing TOTAL_BYTES extra gives a
                    // maximum of 0, and setProgress(0, 0, false) shows no progress bar. Reusing
                    // the download notification id replaces the foreground notification in place.
                    Notification progressNotification = getNotificationBuilder().setContentText(name).setProgress((int) size, (int) progress, false).build();
                    notificationManager.notify(downloadNotificationId, progressNotification);
                }
            }
            else if ("com.mivorio.dev391844.app461738.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FROM_URI");
                // A null URI ignores the broadcast. An empty URI, or one neither current nor
                // tracked, returns early.
                if (fromURI != null) {
                    if ((fromURI.length() == 0) || (!(isCurrent || (cacheMap.isTracked(fromURI))))) {
                        return;
                    }
                    // Cancellation runs the same countdown as DOWNLOADED but sends no AudioCache
                    // broadcast of its own.
                    cacheMap.setStatus(fromURI, CacheItem.CacheStatus.CANCELLED);
                    boolean countIt = isCurrent || (isPending(fromURI));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (countIt) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev391844.app461738.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FROM_URI");
                if (fromURI != null) {
                    if ((fromURI.length() == 0) || (!(isCurrent || (cacheMap.isTracked(fromURI))))) {
                        return;
                    }
                    cacheMap.setStatus(fromURI, CacheItem.CacheStatus.ERROR);
                    // A non-empty ERROR_MESSAGE is relayed in an ERROR broadcast without a FILE
                    // extra. Otherwise broadcastError sends ERROR with an empty FILE.
                    String errorText = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.ERROR_MESSAGE");
                    if ((errorText != null) && (errorText.length() > 0)) {
                        Intent error = new Intent();
                        error.setAction("com.mivorio.dev391844.app461738.AudioCache.broadcast.ERROR");
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra("com.mivorio.dev391844.app461738.extra.ERROR_MESSAGE", errorText);
                        broadcastManager.sendBroadcast(error);
                    }
                    else {
                        broadcastError();
                    }
                    boolean countIt = isCurrent || (isPending(fromURI));
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (countIt) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater for downloads that belonged to a file other than the
     * current one. Only URIs still in pendingDownloads reduce activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app461738.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.KEY");
                if ((fromURI != null) && (fromURI.length() > 0)) {
                    String toPath = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.PATH");
                    // Autoplay here uses the extras that were copied into the updater request, so
                    // a download for another file can still start playback once it is recorded.
                    if (intent.getBooleanExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URI not pending, for example one already counted when DOWNLOADED arrived,
                    // still gets its DOWNLOADED broadcast, but the counter is left alone.
                    boolean countIt = isPending(fromURI);
                    if (countIt) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            }
            else if ("com.mivorio.dev391844.app461738.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.KEY");
                // A cancelled or failed update sends no broadcast. It only ends the URI's share of
                // the foreground work, and only when the URI is still pending.
                if ((fromURI != null) && (fromURI.length() > 0) && isPending(fromURI)) {
                    boolean countIt = isPending(fromURI);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (countIt) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev391844.app461738.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.KEY");
                if ((fromURI != null) && (fromURI.length() > 0) && isPending(fromURI)) {
                    boolean countIt = isPending(fromURI);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromURI);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    if (countIt) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Both are created and registered in onCreate and set back to null in onDestroy after
     * unregistering.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The order matters: broadcastManager must exist before the receivers register, and
     * notificationManager before the channel is created. The shared directory for maps is the
     * app's external Music directory.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        AudioCacheMap.setDirectory(getExternalFilesDir(Environment.DIRECTORY_MUSIC));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This id must match the one used in getNotificationBuilder, because on Android O and
            // later a notification whose channel does not exist is not shown.
            final String channelId = "audio_cache";
            NotificationChannel mChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);

            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Replaces a missing map or the EMPTY placeholder with a real map, so the current map can
        // always be written to after creation.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // Report status changes of the current map through this service
        cacheMap.statusListener = statusCallback;

        // Register file download receiver
        if (downloaderReceiver == null) {
            // Every filter requires CATEGORY_DEFAULT, and the intents this class sends add that
            // category too. Each null check keeps a receiver from being registered twice.
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app461738.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.mivorio.dev391844.app461738.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev391844.app461738.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev391844.app461738.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app461738.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        // Register saver receiver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app461738.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.mivorio.dev391844.app461738.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app461738.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A newly registered receiver starts with no save in flight, so startSaver will accept
            // any name.
            savingFileName = "";
        }
        // Register loader receiver
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app461738.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.mivorio.dev391844.app461738.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev391844.app461738.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app461738.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise, no load is in flight once the loader receiver is registered.
            loadingFileName = "";
        }
        // Register updater receiver
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app461738.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.mivorio.dev391844.app461738.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev391844.app461738.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so late replies from helper services can no longer
        // change this instance's state.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFileName before saveCurrent below means a save already in flight for
            // the current name does not block the final one.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The map is still registered by startSaver before the reference is dropped. The saver can
        // find it through the static registry even after this service is gone.
        saveCurrent();
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are detached to keep it
            // from calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START and SET_ITEM do nothing beyond starting the
        // service. START_NOT_STICKY means the system will not restart the service by itself after
        // killing it.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev391844.app461738.AudioCache.action.START")) {
            // Nothing to do for this action
        }
        else if (action.equals("com.mivorio.dev391844.app461738.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file. If both are empty,
            // startSaver later ignores the request.
            if (((fileName == null) || (fileName.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                fileName = currentFileName;
            }
            // Example: with ONLY_IF_CHANGED true, lastUpdateTime 1000 and lastSaveTime 2000,
            // nothing is saved. Without the extra, the save always starts.
            if (!intent.getBooleanExtra("com.mivorio.dev391844.app461738.extra.ONLY_IF_CHANGED", false) || (isChangedSinceSave())) {
                saveFile(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev391844.app461738.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FILENAME");
            // Same fallback as SAVE_CACHE: an empty name means reload the current file.
            if (((fileName == null) || (fileName.length() == 0)) && ((currentFileName != null) && (currentFileName.length() > 0))) {
                fileName = currentFileName;
            }
            loadFile(fileName);
        }
        else if (action.equals("com.mivorio.dev391844.app461738.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action
        }
        else if (action.equals("com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FROM_URI");
            // The DOWNLOAD action takes the same four values that startDownload receives from
            // bound clients.
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev391844.app461738.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY_INTENT");
            startDownload(fromURI, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev391844.app461738.AudioCache.action.DELETE")) {
            String fromURI = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FROM_URI");
            deleteCachedFile(fromURI);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when a client binds again.
        return true;
    }

    /**
     * The accessors from here down forward to the current map and do nothing, or return a neutral
     * value, after onDestroy has cleared it.
     */
    public final void updateProgress(String fromURI, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromURI, progress);
        }
    }

    public final void setStatus(final String key, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setFinished(String fromURI, boolean isFinished) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromURI, isFinished);
        }
    }

    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        // Callers get CacheItem.empty() instead of null when there is no map.
        return CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        if (cacheMap != null) {
            return cacheMap.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    /**
     * Joins fileName onto the current map's directory. It returns "" when there is no map.
     */
    public final String getFilePath(String fileName) {
        if (cacheMap != null) {
            return new File(cacheMap.getDirectory(), fileName).getPath();
        }
        return "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * URIs whose end should count against activeDownloads whichever file is current. It is null
     * whenever it would be empty.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String id) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(id);
    }

    /**
     * Asks the loader for fileName with MERGE_AND_DELETE, so its entries end up in the current
     * map. Names marked not found, and the current file, are skipped.
     */
    public final void loadAndMerge(String fileName) {
        if (fileName.length() > 0) {
            boolean markedNotFound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            if ((!markedNotFound) && (!fileName.equals(currentFileName))) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev391844.app461738.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev391844.app461738.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Three cases: the current name does nothing; with a current file, it is registered and saved
     * and the new file gets its own map; with no current file yet, the entries gathered so far
     * move to the new name.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    // No need to do anything as this is already the current file
                    return;
                }
                // Save changes, if any for current as we are switching
                if ((currentFileName != null) && (currentFileName.length() > 0)) {
                    registerCacheMap(currentFileName, cacheMap);
                    saveFile(currentFileName);
                }
                else {
                    switchCurrentFile(fileName, true);
                    return;
                }
            }
            // Also reached with no map at all, in which case switchCurrentFile creates a fresh
            // one.
            switchCurrentFile(fileName, false);
        }
    }

    @Override
    public final boolean downloadFile(String fromURI) {
        // Shorthand for a download that keeps an existing cached file and has no autoplay.
        return startDownload(fromURI, false, false, null);
    }

    @Override
    public final void cancelDownload(String fromURI) {
        // Only QUEUED or DOWNLOADING items are sent a CANCEL. The request carries currentFileName
        // so its CANCELLED reply passes the isCurrent check in the downloader receiver.
        if (cacheMap != null) {
            if ((fromURI != null) && (fromURI.length() > 0)) {
                CacheItem.CacheStatus status = cacheMap.getStatus(fromURI);
                if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                    Intent downloader = new Intent("com.mivorio.dev391844.app461738.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    downloader.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", fromURI);
                    downloader.putExtra("com.mivorio.dev391844.app461738.extra.TIMESTAMP", System.currentTimeMillis());
                    downloader.putExtra("com.mivorio.dev391844.app461738.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(downloader);
                }
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String fromURI) {
        // Returns false with no map, an empty key, storage unavailable, or a key not cached.
        // Otherwise it returns true, even when the deletion finishes later.
        if ((cacheMap != null) && (fromURI != null) && (fromURI.length() > 0)) {
            if (CachePolicy.isStorageAvailable()) {
                if (cacheMap.isCached(fromURI)) {
                    final String toPath = cacheMap.getPath(fromURI);
                    if ((toPath != null) && (toPath.length() > 0)) {
                        // An existing file is deleted asynchronously, and the entry is reset in
                        // the callback. A file already missing from disk has its entry reset to
                        // READY at once.
                        if (new File(toPath).exists()) {
                            FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        cacheMap.setDownloaded(fromURI, false);
                                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(fromURI, toPath);
                                    }
                                    else {
                                        broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, toPath));
                                    }
                                }
                            });
                            deleter.execute(toPath);
                            return true;
                        }
                        cacheMap.setDownloaded(fromURI, false);
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Package-private and set in onCreate. Every send in this class goes through it, so broadcasts
     * stay within the app process.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Built once and reused. startDownload and the PROGRESS handler each set their own content
     * text on the shared builder before building. Ongoing and only-alert-once keep repeated
     * progress updates quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A URI already pending returns true without counting it again. Only a download handed to
     * FileDownloader raises activeDownloads and enters the foreground. A file already in the cache
     * is played at once when autoplay asks for it.
     */
    @Override
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // The pending check comes first, before any null check on the map, so a repeat request
        // never increments activeDownloads twice.
        if (isPending(fromURI)) {
            // Download already in progress
            return true;
        }
        if ((cacheMap != null) && (fromURI != null) && (fromURI.length() > 0)) {
            // Unless overwrite is set, a cached file that still exists on disk short-circuits:
            // status READY, an ALREADY_IN_CACHE broadcast, optional playback, and no foreground
            // work.
            if (!overwrite) {
                if (cacheMap.isCached(fromURI)) {
                    String toPath = cacheMap.getPath(fromURI);
                    File destFile = new File(toPath);
                    if (destFile.exists()) {
                        cacheMap.setStatus(fromURI, CacheItem.CacheStatus.READY);
                        Intent alreadyCached = new Intent();
                        alreadyCached.setAction("com.mivorio.dev391844.app461738.AudioCache.broadcast.ALREADY_IN_CACHE");
                        alreadyCached.addCategory(Intent.CATEGORY_DEFAULT);
                        alreadyCached.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", fromURI);
                        alreadyCached.putExtra("com.mivorio.dev391844.app461738.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(alreadyCached);
                        if (autoplay && (autoplayIntent != null)) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        return true;
                    }
                }
            }

            // With storage unavailable nothing is queued and false is returned.
            if (CachePolicy.isStorageAvailable()) {
                Notification progressNotification = getNotificationBuilder().setContentText("").build();
                // The count rises before startForeground, so the first result that brings it back
                // to zero also stops the foreground.
                activeDownloads++;
                startForeground(downloadNotificationId, progressNotification);
                cacheMap.setStatus(fromURI, CacheItem.CacheStatus.QUEUED);
                // The directory is created first, so the path built by createPath points into an
                // existing folder.
                new File(cacheMap.getDirectory()).mkdirs();
                String toPath = cacheMap.createPath(fromURI);
                cacheMap.setPath(fromURI, toPath);
                Intent downloader = new Intent(this, FileDownloader.class);
                downloader.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", fromURI);
                downloader.putExtra("com.mivorio.dev391844.app461738.extra.TO_PATH", cacheMap.getPath(fromURI));
                downloader.putExtra("com.mivorio.dev391844.app461738.extra.ACCEPT_HEADER", "audio/*");
                downloader.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", autoplay);
                downloader.putExtra("com.mivorio.dev391844.app461738.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloader.putExtra("com.mivorio.dev391844.app461738.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloader.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the cache check above is skipped.
                downloader.putExtra("com.mivorio.dev391844.app461738.extra.OVERWRITE", false);
                // The downloader is told to reject text/html responses.
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                unacceptableTypes.add("text/html");
                downloader.putStringArrayListExtra("com.mivorio.dev391844.app461738.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(downloader);

                // Marked pending only after the downloader has started, so a later call for the
                // same URI returns early at the check above.
                addPendingDownload(fromURI);
                return true;
            }
        }
        return false;
    }

    final boolean isPending(String id) {
        // Null-safe: a null set or a null id gives false.
        return ((pendingDownloads != null) && (id != null) && (pendingDownloads.contains(id)));
    }

    /**
     * Broadcast an error with a message that can be displayed to the user.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev391844.app461738.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.mivorio.dev391844.app461738.extra.ERROR_MESSAGE", message);
        error.putExtra("com.mivorio.dev391844.app461738.extra.FILE", key);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Broadcast an error without a message.
     */
    final void broadcastError() {
        Intent error = new Intent();
        error.setAction("com.mivorio.dev391844.app461738.AudioCache.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE, rather than none, lets receivers read the extra without a null check.
        error.putExtra("com.mivorio.dev391844.app461738.extra.FILE", "");
        broadcastManager.sendBroadcast(error);
    }

    /**
     * Sent both after a normal load and after a merge, with the loaded file's name.
     */
    final void broadcastLoaded(String fileName) {
        Intent result = new Intent();
        result.setAction("com.mivorio.dev391844.app461738.AudioCache.broadcast.LOADED");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev391844.app461738.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(result);
    }

    final void broadcastDownloaded(String url, String path) {
        Intent downloaded = new Intent();
        downloaded.setAction("com.mivorio.dev391844.app461738.AudioCache.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        downloaded.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", url);
        downloaded.putExtra("com.mivorio.dev391844.app461738.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Used for both cancelled saves and cancelled loads. Receivers tell them apart only by
     * FILENAME.
     */
    final void broadcastCancelled(String fileName) {
        Intent cancelled = new Intent();
        cancelled.setAction("com.mivorio.dev391844.app461738.AudioCache.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        cancelled.putExtra("com.mivorio.dev391844.app461738.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelled);
    }

    /**
     * Sent from the map listener and from deleteCachedFile with the key and the deleted path.
     */
    final void broadcastDeleted(String id, String path) {
        Intent deleted = new Intent();
        deleted.setAction("com.mivorio.dev391844.app461738.AudioCache.broadcast.DELETED");
        deleted.addCategory(Intent.CATEGORY_DEFAULT);
        deleted.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", id);
        deleted.putExtra("com.mivorio.dev391844.app461738.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deleted);
    }

    private void saveFile(String fileName) {
        // Unlike saveCurrent, it saves whether or not anything changed. startSaver still drops
        // empty names and repeats of a save in flight.
        startSaver(fileName, cacheMap);
    }

    private boolean isChangedSinceSave() {
        // Both stamps start at 0, so a new instance reports no changes until a status change or
        // load sets lastUpdateTime. Example: an update at 5000 after a save at 4000 gives true.
        return lastUpdateTime > lastSaveTime;
    }

}
