/*
 * Saves a registered cache map to its file on IntentService's worker thread, one intent at a time.
 * The service enters the foreground in onCreate with the shared "saving cache" notification, which
 * AudioCacheUpdater also uses. For each intent it looks up the map under FILENAME, writes it with
 * AudioCacheMap.save, and sends one local broadcast whose action ends in the outcome. The
 * notification goes away when the service stops after its last queued intent.
 */
package com.mivorio.dev391844.app461738;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra to the internal file of that name.
 * It is started as a foreground service, so it enters the foreground as soon as it is created.
 * Broadcasts SAVED, CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the service is already in the foreground
        // before the first save starts.
        startSavingForeground(this);
    }

    /** Puts service in the foreground under the "saving cache" notification; AudioCacheUpdater too. */
    static void startSavingForeground(Service service) {
        // Both services use the same notification id, so while both run they show the one "saving
        // cache" notification rather than two.
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync).setShowWhen(false).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.FILENAME");
        // Only a map registered with AudioCacheService is saved. A name with no map, null
        // included, gives CANCELLED and leaves the file as it was.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String outcome = "CANCELLED";
        if (map != null) {
            try {
                // A failed save leaves the previous file in place, because save writes through
                // AtomicFile.
                map.save(this, fileName);
                outcome = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
                outcome = "ERROR";
            }
        }
        // The receiver tells requests apart by the FILENAME extra, since the action only says
        // which outcome it was.
        Intent result = new Intent("com.mivorio.dev391844.app461738.AudioCacheSaver.broadcast." + outcome);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev391844.app461738.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
