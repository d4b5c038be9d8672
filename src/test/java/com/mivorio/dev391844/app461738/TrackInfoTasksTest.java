/*
 * Robolectric tests for the background tasks that fetch track info: StreamMetadataTask reads a
 * stream's status page, while AssetInfoTask and HttpMetadataTask read tags through
 * MediaMetadataRetriever. Each task runs to completion through run, including its report on the
 * main thread. Listeners append every report to one list, so the tests check order and count.
 * JUnit makes a new instance per test, so each test has its own server and list.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private final TestHttpServer server = newServer();
    private final List<Object> reports = new ArrayList<>();

    /**
     * A field initializer cannot throw checked exceptions, so a failed server start becomes an
     * AssertionError.
     */
    private static TestHttpServer newServer() {
        try {
            return new TestHttpServer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @After
    public void stopServer() {
        server.close();
    }

    /** Runs a task to its end, including the report on the main thread; TrackInfoScreensTest uses it too. */
    static <P> void run(AsyncTask<P, ?, ?> task, P param) throws Exception {
        // Builds the varargs array with the parameter's runtime class; a plain Object[] would fail
        // with ClassCastException when a task's typed doInBackground received it.
        @SuppressWarnings("unchecked")
        P[] params = (P[]) java.lang.reflect.Array.newInstance(param.getClass(), 1);
        params[0] = param;
        // get blocks until the background work ends; the result callback is posted to the main
        // looper, and idling it delivers the report before run returns.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StreamMetadataTask streamTask() {
        return new StreamMetadataTask(new StreamMetadataTask.ResultListener() {
            @Override
            public void onResult(StreamInfo info) {
                reports.add(info);
            }

            @Override
            public void onError(String url, int code) {
                reports.add(url + " " + code);
            }
        });
    }

    @Test
    public void streamStatusPageGivesTheFigures() throws Exception {
        // The title's own comma survives, so only the first six commas split fields.
        server.serve("/radio/7.html", "text/html",
                "<html><body>12,1,40,100,30,128,Blue Sky, Live</body></html>");
        run(streamTask(), server.url("/radio"));

        // The task requests the given URL plus "/7.html", exactly once.
        assertEquals(1, server.hits("/radio/7.html"));
        assertEquals(1, reports.size());
        StreamInfo info = (StreamInfo) reports.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.serverStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(30, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Blue Sky, Live", info.getSongTitle());
    }

    @Test
    public void failedStatusPageReportsItsCodeAndThenEmptyInfo() throws Exception {
        // "/missing/7.html" has no route and answers 404; "/audio/7.html" answers with an audio
        // content type.
        String missing = server.url("/missing");
        run(streamTask(), missing);
        server.serve("/audio/7.html", "audio/mpeg", "ID3 not a status line");
        String noStatus = server.url("/audio");
        run(streamTask(), noStatus);

        assertEquals(1, server.hits("/missing/7.html"));
        // Each failed task reports twice: onError with its URL and code, then onResult with the
        // shared empty StreamInfo.
        assertEquals(4, reports.size());
        // A 404 status page reports code -1, and a page with an audio content type reports -3.
        assertEquals(missing + " -1", reports.get(0));
        assertSame(StreamInfo.empty(), reports.get(1));
        assertEquals(noStatus + " -3", reports.get(2));
        assertSame(StreamInfo.empty(), reports.get(3));
    }

    private final TrackInfoListener tagListener = new TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            reports.add(info);
        }
    };

    @Test
    public void assetTagsAreReadThroughTheFileDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // The 64 zero bytes are never parsed; the shadow matches on the descriptor, offset 0 and
        // length 64.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The data source must be built from the same descriptor, offset and length that the task
        // passes to the retriever, or the shadow returns no metadata.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetInfoTask(tagListener), afd);

        TrackInfo info = (TrackInfo) reports.get(0);
        assertEquals("Intro", info.title);
        assertEquals("The Band", info.artist);
        assertEquals("First", info.album);
        assertEquals("1999", info.year);
        // The task closes the asset's descriptor once it has read the tags.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void remoteTagsAreReadFromTheUrlAndAnUnreadableFileGivesNull() throws Exception {
        String url = server.url("/song.mp3");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        String broken = server.url("/broken.mp3");
        // Makes the retriever throw for this URL, standing for a file it cannot read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken),
                new IllegalArgumentException("unreadable"));
        run(new HttpMetadataTask(tagListener), url);
        run(new HttpMetadataTask(tagListener), broken);

        TrackInfo info = (TrackInfo) reports.get(0);
        assertEquals("Remote Artist", info.artist);
        // Tags that were never registered come back null, not empty.
        assertNull(info.album);
        assertEquals(2, reports.size());
        // One report per task, and the unreadable file's report is null.
        assertNull(reports.get(1));
    }
}
