/*
 * Parameterized Robolectric tests run the same five cases on each screen class. Each parameter row
 * gives that screen's factories for its stream listener, tag listener, title-only runnable and
 * error runnable, plus a reader for its lastFailedUrl. Before each case a fresh server, AppHost
 * and screen are made, and dialog 3 is shown. A case then runs StreamMetadataTask or
 * HttpMetadataTask through TrackInfoTasksTest.run against the local server, or calls a listener or
 * runnable directly. Finally it checks dialog 2's title and its five sections.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.BiFunction;
import java.util.function.Function;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The five screens that only show track info, each with its own helpers as the track-info flow
 * runs them: dialog 3 (progress) is showing, then a task or runnable reports. Audio61094 and
 * Audio61095 have such helpers beside their own listeners, which ScreenTest runs; theirs are
 * checked here as well. The host answers the playlist screens' service bindings.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreensTest {
    /**
     * The expected multi-line texts join lines with this JVM separator, so the screens' texts must
     * use the same one.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * The "{0}" pattern labels each run with the screen name from the first array element.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(
                screen("Audio61078", Audio61078.class,
                        (a, i) -> new Audio61078_StreamInfoListener((Audio61078) a, i),
                        (a, i) -> new Audio61078_TrackInfoListener((Audio61078) a, i),
                        (a, i) -> new Audio61078_ShowTrackInfoRunnable((Audio61078) a, i),
                        a -> new Audio61078_UnableToGetTrackInfoRunnable((Audio61078) a),
                        a -> ((Audio61078) a).lastFailedUrl),
                screen("Audio61088", Audio61088.class,
                        (a, i) -> new Audio61088_StreamInfoListener((Audio61088) a, i),
                        (a, i) -> new Audio61088_TrackInfoListener((Audio61088) a, i),
                        (a, i) -> new Audio61088_ShowTrackInfoRunnable((Audio61088) a, i),
                        a -> new Audio61088_UnableToGetTrackInfoRunnable((Audio61088) a),
                        a -> ((Audio61088) a).lastFailedUrl),
                screen("Audio61090", Audio61090.class,
                        (a, i) -> new Audio61090_StreamInfoListener((Audio61090) a, i),
                        (a, i) -> new Audio61090_TrackInfoListener((Audio61090) a, i),
                        (a, i) -> new Audio61090_ShowTrackInfoRunnable((Audio61090) a, i),
                        a -> new Audio61090_UnableToGetTrackInfoRunnable((Audio61090) a),
                        a -> ((Audio61090) a).lastFailedUrl),
                screen("Audio61093", Audio61093.class,
                        (a, i) -> new Audio61093_StreamInfoListener((Audio61093) a, i),
                        (a, i) -> new Audio61093_TrackInfoListener((Audio61093) a, i),
                        (a, i) -> new Audio61093_ShowTrackInfoRunnable((Audio61093) a, i),
                        a -> new Audio61093_UnableToGetTrackInfoRunnable((Audio61093) a),
                        a -> ((Audio61093) a).lastFailedUrl),
                screen("Audio61096", Audio61096.class,
                        (a, i) -> new PageResultListener((Audio61096) a, i),
                        (a, i) -> new TrackInfoLoadListener((Audio61096) a, i),
                        (a, i) -> new Audio61096.ShowTrackInfoRunnable((Audio61096) a, i),
                        a -> new Audio61096.UnableToGetTrackInfoRunnable((Audio61096) a),
                        a -> ((Audio61096) a).lastFailedUrl),
                screen("Audio61094", Audio61094.class,
                        (a, i) -> new Audio61094_StreamInfoListener((Audio61094) a, i),
                        (a, i) -> new Audio61094_TrackInfoListener((Audio61094) a, i),
                        (a, i) -> new Audio61094_ShowTrackInfoRunnable((Audio61094) a, i),
                        a -> new Audio61094_UnableToGetTrackInfoRunnable((Audio61094) a),
                        a -> ((Audio61094) a).lastFailedUrl),
                screen("Audio61095", Audio61095.class,
                        (a, i) -> new StreamResultListener((Audio61095) a, i),
                        (a, i) -> new Audio61095.TrackInfoLoadedListener((Audio61095) a, i),
                        (a, i) -> new Audio61095.ShowTrackInfoRunnable((Audio61095) a, i),
                        a -> new UnableToGetTrackInfoRunnable((Audio61095) a),
                        a -> ((Audio61095) a).lastFailedUrl));
    }

    private static Object[] screen(String name, Class<? extends MivorioActivity> type,
            BiFunction<MivorioActivity, AudioItem, StreamMetadataTask.ResultListener> stream,
            BiFunction<MivorioActivity, AudioItem, TrackInfoListener> tags,
            BiFunction<MivorioActivity, AudioItem, Runnable> titleOnly,
            Function<MivorioActivity, Runnable> error, Function<MivorioActivity, String> lastFailed) {
        // The runner passes these elements to the constructor by position, so their order must
        // match its parameters.
        return new Object[] {name, type, stream, tags, titleOnly, error, lastFailed};
    }

    private final Class<? extends MivorioActivity> type;
    private final BiFunction<MivorioActivity, AudioItem, StreamMetadataTask.ResultListener> stream;
    private final BiFunction<MivorioActivity, AudioItem, TrackInfoListener> tags;
    private final BiFunction<MivorioActivity, AudioItem, Runnable> titleOnly;
    private final Function<MivorioActivity, Runnable> error;
    private final Function<MivorioActivity, String> lastFailed;

    /**
     * The live radio item feeds the stream-status cases; its description "Talk and music" must
     * show in every dialog.
     */
    private final AudioItem radio = new AudioItem("radio", "Radio One", "Talk and music", null, null, null,
            AudioItem.TrackType.LIVE);
    /**
     * The remote song item feeds the tag cases.
     */
    private final AudioItem song = new AudioItem("song.mp3", "Song", "A song", null, null, null,
            AudioItem.TrackType.REMOTE);
    private TestHttpServer server;
    private AppHost host;
    private MivorioActivity activity;

    public TrackInfoScreensTest(String name, Class<? extends MivorioActivity> type,
            BiFunction<MivorioActivity, AudioItem, StreamMetadataTask.ResultListener> stream,
            BiFunction<MivorioActivity, AudioItem, TrackInfoListener> tags,
            BiFunction<MivorioActivity, AudioItem, Runnable> titleOnly,
            Function<MivorioActivity, Runnable> error, Function<MivorioActivity, String> lastFailed) {
        this.type = type;
        this.stream = stream;
        this.tags = tags;
        this.titleOnly = titleOnly;
        this.error = error;
        this.lastFailed = lastFailed;
    }

    /** The screen is up and shows dialog 3, as while its track info is fetched. */
    @Before
    public void showProgress() throws Exception {
        // A new server and host for every case, both closed in stopServer; the host exists before
        // the screen is built, so it is in place for whatever setup binds.
        server = new TestHttpServer();
        host = new AppHost();
        activity = Robolectric.buildActivity(type).setup().get();
        // Puts the screen in the state the track-info flow expects before any report arrives; the
        // assertion guards that precondition.
        activity.showDialog(3);
        assertTrue(shadowOf(activity).getDialogById(3).isShowing());
    }

    @After
    public void stopServer() {
        host.close();
        server.close();
    }

    /**
     * Dialog 2, which must have replaced dialog 3. (Robolectric's removeDialog forgets a dialog
     * without dismissing it; Android's also dismisses it.)
     */
    private Dialog infoDialog() {
        // Every read of the info dialog also checks that dialog 3 was removed and that dialog 2 is
        // showing.
        assertNull(shadowOf(activity).getDialogById(3));
        Dialog dialog = shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The texts of the sections shown, in the dialog's order; hidden sections give null. */
    private static String[] sections(Dialog dialog) {
        // Each row holds one section's separator line, heading and text view, in the dialog's
        // order: artist, album, year, shoutcast, description.
        int[][] ids = {{R.id.artist_line, R.id.artist_heading, R.id.artist_text},
                {R.id.album_line, R.id.album_heading, R.id.album_text},
                {R.id.year_line, R.id.year_heading, R.id.year_text},
                {R.id.shoutcast_line, R.id.shoutcast_heading, R.id.shoutcast_text},
                {R.id.description_line, R.id.description_heading, R.id.description_text}};
        String[] shown = new String[ids.length];
        for (int s = 0; s < ids.length; s++) {
            // The text view's visibility decides; all three views must share it, so a half-hidden
            // section fails the test.
            int visibility = dialog.findViewById(ids[s][2]).getVisibility();
            for (int id : ids[s]) {
                assertEquals(visibility, dialog.findViewById(id).getVisibility());
            }
            // Anything other than VISIBLE, whether INVISIBLE or GONE, counts as hidden.
            shown[s] = visibility == View.VISIBLE ? text(dialog, ids[s][2]) : null;
        }
        return shown;
    }

    @Test
    public void streamResultShowsTheStreamsFigures() throws Exception {
        // Given the url "/radio", the task fetches "/radio/7.html"; the fields are current
        // listeners 12, status 1, peak 40, maximum 100, unique 30 and bitrate 128, followed by the
        // song title.
        server.serve("/radio/7.html", "text/html", "<html><body>12,1,40,100,30,128,Blue Sky</body></html>");
        TrackInfoTasksTest.run(new StreamMetadataTask(stream.apply(activity, radio)), server.url("/radio"));

        Dialog dialog = infoDialog();
        // Item title, a blank line, then the song title from the status page.
        assertEquals("Radio One" + NL + NL + "Blue Sky", text(dialog, R.id.title_text));
        // Stream figures show only in the shoutcast section: 12 listeners with 30 unique, peak 40,
        // maximum 100 and 128 kbps; artist, album and year stay hidden.
        assertEquals(Arrays.asList(null, null, null,
                "Server online" + NL + "Listeners: 12 (30 unique)" + NL + "Peak listeners: 40" + NL
                        + "Maximum listeners: 100" + NL + "Bitrate: 128 kbps",
                "Talk and music"), Arrays.asList(sections(dialog)));
        // A successful status read leaves no failed URL behind.
        assertNull(lastFailed.apply(activity));
    }

    @Test
    public void failedStatusPageIsKeptAndTheTitleShowsAlone() throws Exception {
        // No route is registered for "/gone/7.html", so the server answers 404 and the task
        // reports an error and then empty info.
        String url = server.url("/gone");
        TrackInfoTasksTest.run(new StreamMetadataTask(stream.apply(activity, radio)), url);

        Dialog dialog = infoDialog();
        // The screen keeps the base URL given to the task, not the "/7.html" page it requested.
        assertEquals(url, lastFailed.apply(activity));
        assertEquals("Radio One", text(dialog, R.id.title_text));
        // With empty info, no figures show; only the item's description remains.
        assertEquals(Arrays.asList(null, null, null, null, "Talk and music"), Arrays.asList(sections(dialog)));
    }

    @Test
    public void tagResultShowsTheTags() throws Exception {
        String url = server.url("/song.mp3");
        // The shadow retriever keys metadata by the exact URL string, so it must equal the one the
        // task is given.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        TrackInfoTasksTest.run(new HttpMetadataTask(tags.apply(activity, song)), url);

        Dialog dialog = infoDialog();
        assertEquals("Song", text(dialog, R.id.title_text));
        // The title comes from the item, not the tags; the shoutcast section is hidden for a tag
        // result.
        assertEquals(Arrays.asList("The Band", "First", "1999", null, "A song"), Arrays.asList(sections(dialog)));
    }

    @Test
    public void titleOnlyRunnableHidesWhatTheTrackBeforeShowed() {
        // First fills artist, album and year through the tag listener, then shows dialog 3 again
        // as the flow expects. The title-only runnable for the radio must then hide those sections
        // rather than leave the song's values showing.
        tags.apply(activity, song).onTrackInfo(new TrackInfo("Song", "The Band", "First", "1999"));
        activity.showDialog(3);
        titleOnly.apply(activity, radio).run();

        Dialog dialog = infoDialog();
        assertEquals("Radio One", text(dialog, R.id.title_text));
        assertEquals(Arrays.asList(null, null, null, null, "Talk and music"), Arrays.asList(sections(dialog)));
    }

    @Test
    public void errorRunnableRemovesTheProgressWithItsToast() {
        // The error runnable must remove the progress dialog without opening the info dialog, and
        // tell the user through a toast instead.
        error.apply(activity).run();

        assertNull(shadowOf(activity).getDialogById(3));
        assertNull(shadowOf(activity).getDialogById(2));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }
}
