/*
 * Marks a finished download in a named cache file on IntentService's worker thread, while in the
 * foreground with the shared saving notification. It takes the map registered under that file
 * name, or else loads it, or else starts an empty one. It then sets the key's file, marks it
 * finished and DOWNLOADED, and saves the map back to the same file. One local broadcast per intent
 * reports the outcome.
 */
package com.mivorio.dev391844.app461738;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the service's current one: in the map of
 * the AUDIO_CACHE_FILENAME extra (the registered one, else the file's, else a new one) the KEY gets
 * the file PATH and is marked DOWNLOADED, and the file is written. It is started as a foreground
 * service. Broadcasts SAVED, ERROR, or CANCELLED for a request it cannot act on; each carries all
 * extras of the request, so the download's AUTOPLAY and AUTOPLAY_INTENT come back with KEY and PATH.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startSavingForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.PATH");
        String outcome = "CANCELLED";
        // Anything but the SET_DOWNLOADED action, an empty file name, or a missing key or path
        // gives CANCELLED and writes nothing.
        if ("com.mivorio.dev391844.app461738.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && (fileName != null) && (fileName.length() > 0) && (key != null) && (path != null)) {
            try {
                // Updating a registered map changes the one in memory as well, so a later save of
                // that map keeps this download.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    try {
                        // Only a missing file starts an empty map. A file with an unknown version
                        // or status throws IOException, which gives ERROR and leaves that file
                        // untouched.
                        map = AudioCacheMap.load(this, fileName);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                // The path is stored before the item is marked finished. setDownloaded(true) never
                // deletes a file, because only a change to false does that.
                map.setPath(key, path);
                map.setDownloaded(key, true);
                // A registered map with a status listener tells it about DOWNLOADED on this worker
                // thread.
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                map.save(this, fileName);
                outcome = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                outcome = "ERROR";
            }
        }
        Intent result = new Intent("com.mivorio.dev391844.app461738.AudioCacheUpdater.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so the receiver gets KEY, PATH and the autoplay
        // extras back without keeping any state of its own.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
