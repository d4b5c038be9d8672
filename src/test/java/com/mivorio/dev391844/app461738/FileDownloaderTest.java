/*
 * Drives the FileDownloader intent service against local HTTP servers and records every local
 * broadcast it sends with one of its five actions. Each test reads the action suffixes in order
 * through actions(), which first idles the main looper so that posted broadcasts are delivered.
 * Successful, refused, invalid and cancelled requests are each checked for their exact broadcast
 * sequence and for selected extras. The cancel case runs the download on its own thread and holds
 * the server partway through the body, so the cancel arrives while bytes are still flowing.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * Filled on the main looper by the receiver registered in listen, and read by every assertion
     * in a test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Under Android intent matching, a filter must contain every category an intent carries,
        // so broadcasts sent with CATEGORY_DEFAULT match only because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {FileDownloader.FILE_DOWNLOADER_BROADCAST_DOWNLOADING,
                FileDownloader.FILE_DOWNLOADER_BROADCAST_PROGRESS, FileDownloader.FILE_DOWNLOADER_BROADCAST_DOWNLOADED,
                FileDownloader.FILE_DOWNLOADER_BROADCAST_CANCELLED, FileDownloader.FILE_DOWNLOADER_BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Keeps only what follows the last dot of each action, so a PROGRESS broadcast is listed as
     * PROGRESS.
     */
    private List<String> actions() {
        // Idling first delivers the broadcasts that LocalBroadcastManager posted to the main
        // looper, so the list is complete when it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * The "caller" extra belongs to none of the downloader's keys; the success test expects it
     * back on DOWNLOADED, which shows the request's extras travel with the broadcasts.
     */
    private Intent request(String url, File to) {
        return new Intent(context, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, to.getAbsolutePath())
                .putExtra("caller", "test");
    }

    @Test
    public void downloadsWithProgressAndCompletion() throws Exception {
        // A 3 MiB body: the test expects one PROGRESS broadcast reporting 2 MiB, then a second
        // whose total is the full 3 MiB, then DOWNLOADED.
        byte[] body = new byte[3 * 1024 * 1024];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        File to = new File(context.getCacheDir(), "track.mp3");
        try (TestHttpServer server = new TestHttpServer().serve("/track.mp3", 200, "audio/mpeg", body)) {
            // handleIntent runs onHandleIntent on this thread, so the download has finished before
            // try-with-resources closes the server.
            Robolectric.buildIntentService(FileDownloader.class, request(server.url("/track.mp3"), to)).create().handleIntent();
        }
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "PROGRESS", "DOWNLOADED"), actions());
        assertEquals(2 * 1024 * 1024, broadcasts.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(body.length, broadcasts.get(2).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals("test", broadcasts.get(3).getStringExtra("caller"));
        assertEquals(to.getAbsolutePath(), broadcasts.get(3).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
    }

    @Test
    public void refusedTypesAndBadRequestsAreErrors() throws Exception {
        File to = new File(context.getCacheDir(), "page.mp3");
        // The served type carries a charset parameter while the refused list holds only text/html,
        // so the expected ERROR shows the type is compared without its parameters.
        try (TestHttpServer server = new TestHttpServer().serve("/page", "text/html; charset=utf-8", "<html/>")) {
            ArrayList<String> refused = new ArrayList<>(List.of("text/html"));
            Robolectric.buildIntentService(FileDownloader.class, request(server.url("/page"), to)
                    .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, refused)).create().handleIntent();
            // A path the server does not serve is the second error, and it too starts with
            // DOWNLOADING.
            Robolectric.buildIntentService(FileDownloader.class, request(server.url("/missing"), to)).create().handleIntent();
        }
        // No target path: this request produces the fifth entry, a bare ERROR carrying the
        // invalid-parameters message, with no DOWNLOADING before it.
        Robolectric.buildIntentService(FileDownloader.class, new Intent().putExtra(FileDownloader.EXTRA_FROM_URI, "x")).create().handleIntent();
        // A cancel is no download request, also one without extras (it cancels the current one).
        Robolectric.buildIntentService(FileDownloader.class, new Intent(FileDownloader.ACTION_CANCEL)).create().handleIntent();
        assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR", "ERROR"), actions());
        // The refusal message must name the refused type.
        assertTrue(broadcasts.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertEquals(context.getString(R.string.error_invalid_parameters), broadcasts.get(4).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // The server handler waits on this latch after its first chunk, so the cancel lands while
        // the download is still partway through.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares a 5 MiB body but sends the remainder only after release, so the client
            // cannot finish before the cancel.
            exchange.sendResponseHeaders(200, 5 * 1024 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                // One byte past 2 MiB, enough for a PROGRESS broadcast to go out before the
                // handler blocks.
                out.write(new byte[2 * 1024 * 1024 + 1]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[3 * 1024 * 1024 - 1]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        File to = new File(context.getCacheDir(), "slow.mp3");
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class).create();
        FileDownloader downloader = controller.get();
        // onHandleIntent runs on its own thread so that this thread stays free to poll and to
        // deliver the cancel, just as a second start command would arrive while the service is
        // busy.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request(url, to)));
        worker.start();
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, with a 10 s deadline, until the first PROGRESS arrives; each
        // actions() call idles the main looper, so broadcasts sent by the worker get delivered.
        while (!actions().contains("PROGRESS") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The cancel names the running URL and goes through onStartCommand; the expected CANCELLED
        // shows it takes effect without waiting behind the download in the service's queue.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url), 0, 2);
        // Released after the cancel, so the server thread can finish or fail its write and the
        // worker can be joined.
        release.countDown();
        worker.join(10000);
        server.stop(0);
        List<String> seen = actions();
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "CANCELLED"), seen);
        assertFalse(seen.contains("DOWNLOADED"));
        // The partial file must be shorter than the declared 5 MiB; File.length returns 0 for a
        // file that no longer exists, so its removal would also pass.
        assertTrue(to.length() < 5 * 1024 * 1024);
    }
}
