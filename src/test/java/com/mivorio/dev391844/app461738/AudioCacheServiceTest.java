/*
 * Robolectric tests for AudioCacheService against a local TestHttpServer. Each test gets a fresh
 * service, drives it by intents or direct calls, and checks its local broadcasts, the files it
 * writes and its foreground state. The receiver records every AudioCache broadcast in heard, and
 * heardAbout boils them down to action names for one URL or cache file. The service hands its work
 * to other services: runStartedServices delivers them, and await repeats that with main-looper
 * idling until a condition holds or ten seconds pass.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the service's actions and extra keys.
     */
    private static final String P = "com.mivorio.dev391844.app461738.";
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private Application app;
    private TestHttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private ServiceController<FileDownloader> downloader;
    private int startId;
    /**
     * Counts the test.PLAY broadcasts that the play PendingIntent sends after a download-and-play.
     */
    private int plays;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry is static: start each test, like each run of the app, without maps.
        for (String name : new String[] {"audio_cache.dat", "other.dat", "Audio61091_cache.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter covers all nine broadcast actions, each under the AudioCache.broadcast prefix
        // and in the default category.
        for (String action : "STATUS_CHANGE SAVED LOADED CANCELLED DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Registered on the app context, not LocalBroadcastManager, because a PendingIntent from
        // getBroadcast sends an ordinary broadcast.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                plays++;
            }
        }, new IntentFilter("test.PLAY"));
        server = new TestHttpServer();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
        // Only set when a test got as far as starting the downloader.
        if (downloader != null) {
            downloader.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.close();
    }

    /** Runs the services started so far as the system would: one downloader takes all its requests in turn. */
    @SuppressWarnings("unchecked")
    private void runStartedServices() throws Exception {
        Intent next;
        // Takes intents until none are left, so services started while another one was handled are
        // also run.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(next.getComponent().getClassName());
            // One FileDownloader controller takes every request in turn, so its state lasts across
            // requests. Any other service gets a fresh IntentService per intent, destroyed right
            // after handleIntent.
            if (service == FileDownloader.class) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class).create();
                }
                // Each request gets the next startId, starting at 1.
                downloader.get().onStartCommand(next, 0, ++startId);
            } else {
                Robolectric.buildIntentService((Class<IntentService>) service, next).create().handleIntent().destroy();
            }
        }
    }

    private void await(BooleanSupplier done) throws Exception {
        // Ten-second deadline. Each pass runs started services, idles the main looper and checks
        // the condition, then sleeps 10 ms so work outside the main looper can progress.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        // The failure message lists everything heard, to show how far the service got.
        fail("Timed out; heard " + heard);
    }

    /** The service's broadcasts about a track URI or cache file, as "DOWNLOADED" or "STATUS_CHANGE QUEUED". */
    private List<String> heardAbout(String subject) {
        // Idles first, so queued local broadcasts reach the receiver before heard is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : heard) {
            // Keeps the text after the last dot, so an action ending in ".STATUS_CHANGE" becomes
            // "STATUS_CHANGE".
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            // A FILE extra adds the STATUS extra, as in "STATUS_CHANGE QUEUED". A match on
            // FROM_URI or FILENAME gives the bare action, as in "DOWNLOADED" or "LOADED".
            if (subject.equals(intent.getStringExtra(P + "extra.FILE"))) {
                names.add(action + " " + intent.getStringExtra(P + "extra.STATUS"));
            } else if (subject.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || subject.equals(intent.getStringExtra(P + "extra.FILENAME"))) {
                names.add(action);
            }
        }
        return names;
    }

    private String serve(String path, int size) {
        // The body repeats a fixed byte pattern, and its length is what the tests check against
        // the cached file.
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            body[i] = (byte) (i * 31);
        }
        return server.serve(path, 200, "audio/mpeg", body).url(path);
    }

    private byte[] cachedBytes(String url) throws Exception {
        // Goes from URL to cache item to file name to a full path under the service's directory,
        // and reads that file.
        return Files.readAllBytes(new File(cache.getFilePath(cache.getCacheItem(url).fileName)).toPath());
    }

    @Test
    public void downloadIntentQueuesFetchesAndKeepsTheFile() throws Exception {
        String url = serve("/one.mp3", 3000);
        // A DOWNLOAD intent with the URL, delivered with startId 1. The item reads QUEUED and a
        // foreground notification is up before any download runs.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)).startCommand(0, 1);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(url).status);
        assertNotNull(shadowOf(cache).getLastForegroundNotification());

        await(() -> heardAbout(url).contains("DOWNLOADED"));
        // The full order for one download: queued, downloading with its own broadcast, then
        // downloaded with its own broadcast.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), heardAbout(url));
        assertTrue(cache.isCached(url));
        assertEquals(3000, cachedBytes(url).length);
        // Foreground ends once nothing is queued or running.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // A failed download passes the downloader's message on.
        String missing = server.url("/missing.mp3");
        cache.downloadFile(missing);
        await(() -> heardAbout(missing).contains("STATUS_CHANGE ERROR"));
        assertTrue(heard.stream().anyMatch(i -> i.getAction().endsWith(".ERROR")
                && String.valueOf(i.getStringExtra(P + "extra.ERROR_MESSAGE")).startsWith("HTTP 404")));
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsTheQueuedOne() throws Exception {
        // The body is 2 * 1024 * 1024 + 1000 = 2098152 bytes; the last check compares the cached
        // file with this length.
        String running = serve("/running.mp3", 2 * 1024 * 1024 + 1000);
        String queued = serve("/queued.mp3", 1000);
        // The test server answers one request at a time: while this body waits to be read, the
        // downloader's request waits too.
        serve("/hold", 32 * 1024 * 1024);
        // Opening this connection and reading its status code occupies the server, and the body
        // stays unread until disconnect.
        HttpURLConnection hold = (HttpURLConnection) new URL(server.url("/hold")).openConnection();
        assertEquals(200, hold.getResponseCode());
        cache.downloadFile(running);
        cache.downloadFile(queued);
        // Waits until the running download has begun while its request is still held.
        await(() -> heardAbout(running).contains("DOWNLOADING"));

        // Both cancels come before the queued download can start. runStartedServices then delivers
        // the intents they started.
        cache.cancelDownload(running);
        cache.cancelDownload(queued);
        runStartedServices();
        // Frees the server, so the held request can go on.
        hold.disconnect();
        await(() -> heardAbout(queued).contains("STATUS_CHANGE CANCELLED"));
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE CANCELLED"),
                heardAbout(running));
        // The queued download never reached the server.
        assertEquals(0, server.hits("/queued.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Nothing of the cancelled body is taken for the file later, and the cancels, handled
        // before this request, add nothing.
        cache.downloadFile(running);
        await(() -> heardAbout(running).contains("DOWNLOADED"));
        // The second download gives the full 2098152 bytes, so no part of the cancelled body
        // remains in the file.
        assertEquals(2 * 1024 * 1024 + 1000, cachedBytes(running).length);
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE CANCELLED"), heardAbout(queued));
    }

    @Test
    public void deleteAndClearingTheMarkRemoveTheFile() throws Exception {
        List<File> files = new ArrayList<>();
        for (String url : new String[] {server.url("/a.mp3"), server.url("/b.mp3")}) {
            // Writes a 10-byte file where the map would place the URL's download, then records
            // that path and marks the item finished, so both URLs count as cached with no
            // download.
            File file = new File(cache.cacheMap.createPath(url));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), new byte[10]);
            cache.cacheMap.setPath(url, file.getPath());
            cache.setFinished(url, true);
            files.add(file);
        }
        // a is removed by a DELETE intent and b by clearing its finished mark; both must end with
        // a DELETED broadcast.
        controller.withIntent(new Intent(P + "AudioCache.action.DELETE").putExtra(P + "extra.FROM_URI", server.url("/a.mp3"))).startCommand(0, 1);
        cache.setFinished(server.url("/b.mp3"), false);
        await(() -> heardAbout(server.url("/a.mp3")).contains("DELETED") && heardAbout(server.url("/b.mp3")).contains("DELETED"));
        assertFalse(files.get(0).exists() || files.get(1).exists());
        assertFalse(cache.isCached(server.url("/a.mp3")));
        // The deleted item stays in the map with status READY, though it no longer counts as
        // cached.
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(server.url("/a.mp3")).status);
    }

    @Test
    public void downloadAndPlayPlaysAlsoWhatIsAlreadyCached() throws Exception {
        String url = serve("/play.mp3", 1000);
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        // The first call downloads the file and then sends the play intent once.
        assertTrue(cache.startDownload(url, false, true, play));
        await(() -> plays == 1);

        // The second call finds the file cached. It broadcasts ALREADY_IN_CACHE and plays again,
        // and the server still counts one hit.
        assertTrue(cache.startDownload(url, false, true, play));
        await(() -> plays == 2);
        assertTrue(heardAbout(url).contains("ALREADY_IN_CACHE"));
        assertEquals(1, server.hits("/play.mp3"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherFileIsWrittenIntoThatFile() throws Exception {
        String url = serve("/later.mp3", 1000);
        cache.selectFile("audio_cache.dat");
        cache.startDownload(url, false, true, PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0));
        // Another map is selected while the download is still pending.
        cache.selectFile("other.dat");
        await(() -> heardAbout(url).contains("DOWNLOADED"));
        assertEquals(1, plays);
        // The download is recorded in audio_cache.dat, where it started, not in the map selected
        // now.
        assertFalse(cache.isTracked(url));
        // Loads the map straight from its file to see what was written there.
        assertTrue(AudioCacheMap.load(app, "audio_cache.dat").isCached(url));
        cache.selectFile("audio_cache.dat");
        assertEquals(1000, cachedBytes(url).length);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheFilesAreSavedReloadedAndMerged() throws Exception {
        String a = server.url("/a.mp3");
        String b = server.url("/b.mp3");
        // A screen's own file, left from an earlier run
        AudioCacheMap screenFile = new AudioCacheMap(null);
        screenFile.setStatus(b, CacheItem.CacheStatus.STOPPED);
        screenFile.setProgress(b, 42);
        screenFile.save(app, "Audio61091_cache.dat");

        // a is set before any file is selected.
        cache.setStatus(a, CacheItem.CacheStatus.PAUSED);
        cache.selectFile("audio_cache.dat");
        cache.loadAndMerge("Audio61091_cache.dat");
        await(() -> heardAbout("Audio61091_cache.dat").contains("LOADED"));
        assertTrue(cache.isTracked(a) && cache.isTracked(b));
        // The merged file is deleted once its entries are loaded.
        await(() -> !app.getFileStreamPath("Audio61091_cache.dat").exists());
        cache.updateProgress(a, 7);
        // A SAVE_CACHE intent writes the selected map, which now holds a at progress 7.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
        await(() -> heardAbout("audio_cache.dat").contains("SAVED"));

        // The next run of the app
        controller.destroy();
        // A fresh service with no registered map, as in a new process.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // b is set before the load, to check that the load keeps it.
        cache.setStatus(b, CacheItem.CacheStatus.PLAYING);
        cache.selectFile("audio_cache.dat");
        await(() -> heardAbout("audio_cache.dat").contains("LOADED"));
        assertEquals(CacheItem.CacheStatus.PAUSED, cache.getCacheItem(a).status);
        assertEquals(7, cache.getCacheItem(a).progress);
        // A status set before the load stays, and does not wipe what the file knew.
        assertEquals(CacheItem.CacheStatus.PLAYING, cache.getCacheItem(b).status);
        assertEquals(42, cache.getCacheItem(b).progress);
    }

    @Test
    public void queriesAnswerForUnknownKeysAndOnlyStatusIsBroadcast() throws Exception {
        String url = server.url("/q.mp3");
        assertFalse(cache.isTracked(url));
        // An unknown key gives an item with status NONE, not null.
        assertEquals(CacheItem.CacheStatus.NONE, cache.getCacheItem(url).status);
        cache.setStatus(url, CacheItem.CacheStatus.STREAMING);
        cache.updateProgress(url, 1500);
        cache.setFinished(url, true);
        CacheItem item = cache.getCacheItem(url);
        assertTrue(cache.isTracked(url) && item.finished);
        assertEquals(1500, item.progress);
        // Of the three changes, only the status change is broadcast; progress and the finished
        // mark send nothing.
        assertEquals(List.of("STATUS_CHANGE STREAMING"), heardAbout(url));
        // Cached files live in the app's external music directory.
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "x.mp3").getPath(), cache.getFilePath("x.mp3"));

        controller.destroy();
        // After destroy, queries answer as for an unknown key, and getFilePath gives "".
        assertFalse(cache.isTracked(url));
        assertEquals(CacheItem.CacheStatus.NONE, cache.getCacheItem(url).status);
        assertEquals("", cache.getFilePath("x.mp3"));
    }
}
