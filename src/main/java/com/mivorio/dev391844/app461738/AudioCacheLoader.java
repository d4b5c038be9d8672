/*
 * Loads a saved download-cache file on IntentService's worker thread and reports the result by
 * local broadcast. Intents are handled one at a time. Each intent is read, the map is registered
 * with AudioCacheService only when the whole file was read, and exactly one broadcast goes out
 * whose action ends in the outcome.
 */
package com.mivorio.dev391844.app461738;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the internal cache file named by the FILENAME extra into a new map and registers it with
 * {@link AudioCacheService#registerCacheMap} under that name before it broadcasts LOADED. Other
 * outcomes are FILE_NOT_FOUND, ERROR for an unreadable file, and CANCELLED for a request without a
 * name. Each broadcast carries FILENAME and MERGE_AND_DELETE as the request had them.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FILENAME");
        String outcome = "CANCELLED";
        // A null or empty name reads nothing and leaves the outcome CANCELLED.
        if ((fileName != null) && (fileName.length() > 0)) {
            try {
                // registerCacheMap runs only after load has returned, so a read that fails partway
                // registers no map.
                AudioCacheService.registerCacheMap(fileName, AudioCacheMap.load(this, fileName));
                outcome = "LOADED";
            } catch (FileNotFoundException e) {
                outcome = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                outcome = "ERROR";
            }
        }
        // For example, a successful load sends the action "...AudioCacheLoader.broadcast.LOADED".
        Intent result = new Intent("com.mivorio.dev391844.app461738.AudioCacheLoader.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev391844.app461738.extra.FILENAME", fileName);
        // The flag is passed back unchanged, with false when the request had none, so the receiver
        // can decide what to do with the loaded map.
        result.putExtra("com.mivorio.dev391844.app461738.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev391844.app461738.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
