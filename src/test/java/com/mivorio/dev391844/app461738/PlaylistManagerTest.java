/*
 * Runs each playlist manager intent service through EXPAND, SAVE, LOAD and CANCEL requests built
 * the way the screens build them, handling one intent at a time with Robolectric. Each manager's
 * statics are reached through a Manager record, whose prefix yields the action and broadcast names
 * as well as the shared-preferences file where status is stored. request() gathers the local
 * broadcasts of one run as "NAME STATUS" strings, and watch() logs each preference change together
 * with the status and flags the statics then report, so both the broadcasts and the order of
 * stored states are checked. Cancels are injected from preference listeners while a request is
 * running.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The eleven playlist managers driven with intents the way the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra key the managers read or send is this prefix followed by the extra's name.
     */
    private static final String EXTRA = "com.mivorio.dev391844.app461738.PlaylistManager.extra.";
    private static final String SCREEN = "com.mivorio.dev391844.app461738.Audio61089";
    /**
     * The folder that holds the shipped Audio61089 track assets; the expanded playlist's folder
     * must equal it.
     */
    private static final String FOLDER = "Audio61089/playlist_461738_391844_61089";
    /**
     * One day in milliseconds, used to move the saved timestamp into the past or the future.
     */
    private static final long DAY = 86400000L;

    /** A manager with its statics under the names it gives them. */
    private static final class Manager {
        final Class<? extends IntentService> type;
        final String prefix;
        /**
         * hand sets the manager's in-memory playlist and held reads it back; depending on the
         * manager they are its current, last or loaded playlist.
         */
        final Consumer<Playlist> hand;
        final Supplier<Playlist> held;
        final Function<ContextWrapper, PlaylistStatus> status;
        /**
         * The loading and saving readers are the "OrExpanding" variants for some managers and the
         * plain ones for others, yet the expected log requires all three flags to read true while
         * expanding.
         */
        final Predicate<ContextWrapper> expanding, loading, saving;

        Manager(Class<? extends IntentService> type, Consumer<Playlist> hand, Supplier<Playlist> held,
                Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper> expanding,
                Predicate<ContextWrapper> loading, Predicate<ContextWrapper> saving) {
            this.type = type;
            // Underscores become dots, so Audio61078_PlaylistManager gives the prefix
            // "<package>.Audio61078.PlaylistManager.", which without its final dot is also the
            // name of the preferences file.
            this.prefix = "com.mivorio.dev391844.app461738." + type.getSimpleName().replace('_', '.') + ".";
            this.hand = hand;
            this.held = held;
            this.status = status;
            this.expanding = expanding;
            this.loading = loading;
            this.saving = saving;
        }
    }

    /**
     * Eleven managers; MANAGERS[2] is Audio61089's, whose resource arrays and preferences file the
     * single-manager tests rely on.
     */
    private static final Manager[] MANAGERS = {
        new Manager(Audio61078_PlaylistManager.class, Audio61078_PlaylistManager::setCurrentPlaylist, Audio61078_PlaylistManager::getCurrentPlaylist,
                Audio61078_PlaylistManager::getStatus, Audio61078_PlaylistManager::isExpanding, Audio61078_PlaylistManager::isLoadingOrExpanding, Audio61078_PlaylistManager::isSavingOrExpanding),
        new Manager(Audio61088_PlaylistManager.class, Audio61088_PlaylistManager::setLastPlaylist, Audio61088_PlaylistManager::getLastPlaylist,
                Audio61088_PlaylistManager::readStatus, Audio61088_PlaylistManager::isExpanding, Audio61088_PlaylistManager::isLoadingOrExpanding, Audio61088_PlaylistManager::isSavingOrExpanding),
        new Manager(Audio61089_PlaylistManager.class, Audio61089_PlaylistManager::setCurrentPlaylist, Audio61089_PlaylistManager::getCurrentPlaylist,
                Audio61089_PlaylistManager::readStatus, Audio61089_PlaylistManager::isExpanding, Audio61089_PlaylistManager::isLoadingOrExpanding, Audio61089_PlaylistManager::isSavingOrExpanding),
        new Manager(Audio61090_PlaylistManager.class, Audio61090_PlaylistManager::setCurrentPlaylist, Audio61090_PlaylistManager::getCurrentPlaylist,
                Audio61090_PlaylistManager::readStatus, Audio61090_PlaylistManager::isExpanding, Audio61090_PlaylistManager::isLoading, Audio61090_PlaylistManager::isSaving),
        new Manager(Audio61091_PlaylistManager.class, Audio61091_PlaylistManager::setCurrentPlaylist, Audio61091_PlaylistManager::getCurrentPlaylist,
                Audio61091_PlaylistManager::readStatus, Audio61091_PlaylistManager::isExpanding, Audio61091_PlaylistManager::isLoading, Audio61091_PlaylistManager::isSavingOrExpanding),
        new Manager(Audio61092_PlaylistManager.class, Audio61092_PlaylistManager::setCurrentPlaylist, Audio61092_PlaylistManager::getCurrentPlaylist,
                Audio61092_PlaylistManager::readStatus, Audio61092_PlaylistManager::isExpanding, Audio61092_PlaylistManager::isLoadingOrExpanding, Audio61092_PlaylistManager::isSavingOrExpanding),
        new Manager(Audio61093_PlaylistManager.class, Audio61093_PlaylistManager::setLastPlaylist, Audio61093_PlaylistManager::getLastPlaylist,
                Audio61093_PlaylistManager::readStatus, Audio61093_PlaylistManager::isExpanding, Audio61093_PlaylistManager::isLoading, Audio61093_PlaylistManager::isSaving),
        new Manager(Audio61094_PlaylistManager.class, Audio61094_PlaylistManager::setLoadedPlaylist, Audio61094_PlaylistManager::getLoadedPlaylist,
                Audio61094_PlaylistManager::readStatus, Audio61094_PlaylistManager::isExpanding, Audio61094_PlaylistManager::isLoadingOrExpanding, Audio61094_PlaylistManager::isSavingOrExpanding),
        new Manager(Audio61095_PlaylistManager.class, Audio61095_PlaylistManager::setCurrentPlaylist, Audio61095_PlaylistManager::getCurrentPlaylist,
                Audio61095_PlaylistManager::readStatus, Audio61095_PlaylistManager::isExpanding, Audio61095_PlaylistManager::isLoading, Audio61095_PlaylistManager::isSaving),
        new Manager(Audio61096_PlaylistManager.class, Audio61096_PlaylistManager::setCurrentPlaylist, Audio61096_PlaylistManager::getCurrentPlaylist,
                Audio61096_PlaylistManager::readStatus, Audio61096_PlaylistManager::isExpanding, Audio61096_PlaylistManager::isLoadingOrExpanding, Audio61096_PlaylistManager::isSavingOrExpanding),
        new Manager(Audio61097_PlaylistManager.class, Audio61097_PlaylistManager::setCurrentPlaylist, Audio61097_PlaylistManager::getCurrentPlaylist,
                Audio61097_PlaylistManager::getStatus, Audio61097_PlaylistManager::isExpanding, Audio61097_PlaylistManager::isLoadingOrExpanding, Audio61097_PlaylistManager::isSavingOrExpanding),
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the broadcasts of the current request only, since it is cleared just before the intent
     * is handled.
     */
    private final List<Intent> heard = new ArrayList<>();
    /** Each status change a manager stores, with what its statics then report. */
    private final List<String> seen = new ArrayList<>();
    /**
     * Kept in a field because SharedPreferences holds its listeners weakly, and a lambda
     * referenced only by the registration could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener watcher;
    /**
     * The service handling the current intent, so that a preference listener can send it a cancel
     * while the request runs.
     */
    private IntentService running;

    /** The empty playlist a screen hands its manager before EXPAND (Audio61089.expandPlaylist). */
    private Playlist emptyPlaylist(String folder) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        // The name is the folder path; after EXPAND the playlist's folder must equal FOLDER.
        builder.name = folder;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.ownerClassName = SCREEN;
        return builder.build();
    }

    private Intent expandExtras(String file) {
        // Points EXPAND at the Audio61089 resource arrays and asks for a save to the given file
        // once the playlist is expanded, which is why PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Audio61089_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio61089_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio61089_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio61089_track_types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private void watch(Manager m) {
        // Every preference write records the status with its set flags; for example, EXPANDING
        // with all three flags set is logged as "EXPANDING E L S".
        watcher = (prefs, key) -> {
            PlaylistStatus s = m.status.apply(app);
            seen.add(s + (m.expanding.test(app) ? " E" : "") + (m.loading.test(app) ? " L" : "") + (m.saving.test(app) ? " S" : ""));
        };
        // The preferences file is named by the prefix without its trailing dot.
        app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(watcher);
    }

    /** Runs one request on a fresh manager; returns the broadcasts it sent, as "NAME STATUS". */
    private List<String> request(Manager m, String action, Intent extras) {
        // The action is the prefix, then "action.", then the request name, for example
        // "<prefix>action.LOAD".
        Intent intent = new Intent(m.prefix + "action." + action).putExtras(extras);
        // A fresh service for each request, so only the statics, the preferences and the files
        // carry over between requests.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(m.type, intent).create();
        running = controller.get();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
                heard.add(broadcast);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(m.prefix + "broadcast." + name);
        }
        // Registered only for this request and removed afterwards, so a later request does not
        // record earlier broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        heard.clear();
        // handleIntent runs onHandleIntent on this thread; preference listeners fire during it and
        // may send a cancel through running.
        controller.handleIntent().destroy();
        // Delivers the broadcasts LocalBroadcastManager posted to the main looper before the
        // receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        List<String> names = new ArrayList<>();
        for (Intent broadcast : heard) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // The name is whatever follows "<prefix>broadcast.", with the STATUS extra appended
            // when present, for example "PLAYLIST_NOT_LOADED STALE".
            names.add(broadcast.getAction().substring(m.prefix.length() + "broadcast.".length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    /**
     * Rewrites only the first timestamp number in the saved JSON, so the age checks can be driven
     * without waiting.
     */
    private static void setSaveTime(File file, long time) throws Exception {
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        Files.write(file.toPath(), json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + time).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void everyManagerExpandsSavesAndLoadsWithTheMaxAgeRules() throws Exception {
        for (Manager m : MANAGERS) {
            String name = m.type.getSimpleName();
            String filename = name + ".json";
            File file = new File(app.getFilesDir(), filename);
            Intent load = new Intent().putExtra(EXTRA + "FILENAME", filename);
            seen.clear();
            watch(m);

            // An empty playlist is handed over first, as a screen does before EXPAND.
            m.hand.accept(emptyPlaylist(FOLDER));
            List<String> out = request(m, "EXPAND", expandExtras(filename));
            assertEquals(name, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), out);
            // The PLAYLIST_ID extra of PLAYLIST_EXPANDED carries the owner class name set in
            // emptyPlaylist.
            assertEquals(name, SCREEN, heard.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist expanded = m.held.get();
            assertEquals(name, 3, expanded.size());
            assertEquals(name, FOLDER, expanded.folder);
            assertEquals(name, "Morning Tones", expanded.title);
            AudioItem episode = expanded.getItem(1);
            assertEquals(name, "First tone|Mivorio|Morning Tones|2025|ASSET",
                    episode.title + "|" + episode.artist + "|" + episode.album + "|" + episode.year + "|" + episode.type);

            // Clearing the held playlist means the LOAD result can only come from the saved file.
            m.hand.accept(null);
            assertEquals(name, Arrays.asList("PLAYLIST_LOADED"), request(m, "LOAD", load));
            Playlist loaded = m.held.get();
            // A new object, equal to the expanded playlist in both tracks and order.
            assertNotSame(name, expanded, loaded);
            assertTrue(name, loaded.isSamePlaylist(expanded) && loaded.hasSameOrder(expanded));
            assertEquals(name, "Mivorio", loaded.getItem(2).artist);

            // Two days old under the default maximum age: the expected STALE means that default is
            // under two days.
            setSaveTime(file, System.currentTimeMillis() - 2 * DAY);
            assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED STALE"), request(m, "LOAD", load));
            // A maximum age of 0 switches the age check off, so the same two-day-old file loads.
            assertEquals(name, Arrays.asList("PLAYLIST_LOADED"), request(m, "LOAD", new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L)));
            // A timestamp one hour ahead of now is STALE even under a one-day limit, so saves
            // dated in the future are refused.
            setSaveTime(file, System.currentTimeMillis() + DAY / 24);
            assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED STALE"), request(m, "LOAD", new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY)));
            // A truncated document gives ERROR_LOADING, which differs from the NOT_FOUND reported
            // once the file is deleted.
            Files.write(file.toPath(), "{\"timestamp\":".getBytes(StandardCharsets.UTF_8));
            assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), request(m, "LOAD", load));
            assertTrue(file.delete());
            assertEquals(name, Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), request(m, "LOAD", load));

            // SAVE with no playlist held fails with ERROR_SAVING.
            m.hand.accept(null);
            assertEquals(name, Arrays.asList("ERROR ERROR_SAVING"), request(m, "SAVE", load));

            // Expanding stores EXPANDING with E, L and S all set, SAVING sets only S, each of the
            // six loads stores LOADING with L and then its outcome, and every outcome clears all
            // flags; the second FRESH is the load with a maximum age of 0.
            assertEquals(name, Arrays.asList("EXPANDING E L S", "EXPANDED", "SAVING S", "SAVED",
                    "LOADING L", "FRESH", "LOADING L", "STALE", "LOADING L", "FRESH", "LOADING L", "STALE",
                    "LOADING L", "ERROR_LOADING", "LOADING L", "NOT_FOUND", "SAVING S", "ERROR_SAVING"), seen);
        }
    }

    @Test
    public void cancelDuringALoadEndsItWithoutThePlaylist() {
        Manager m = MANAGERS[2];
        m.hand.accept(emptyPlaylist(FOLDER));
        // Expands and saves a.json, so the LOAD below finds a file.
        request(m, "EXPAND", expandExtras("a.json"));
        watcher = (prefs, key) -> {
            // True on the write that stores LOADING, so the cancel reaches a load that is already
            // under way.
            if (m.loading.test(app) && !m.expanding.test(app)) {
                running.onStartCommand(new Intent(m.prefix + "action.CANCEL"), 0, 2);
            }
        };
        // Registered after the EXPAND, so only the LOAD's writes reach it.
        app.getSharedPreferences("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(watcher);
        m.hand.accept(null);

        // A cancel during a load is reported as ERROR with CANCELLED_LOADING rather than
        // PLAYLIST_NOT_LOADED, and the held playlist stays null.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), request(m, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "a.json")));
        assertNull(m.held.get());
    }

    @Test
    public void cancelAsAnExpandBeginsIsReportedOnce() {
        for (Manager m : MANAGERS) {
            // May fire on several writes while expanding is set, yet exactly one ERROR
            // CANCELLED_EXPANDING broadcast is expected, with no PLAYLIST_EXPANDED or
            // PLAYLIST_SAVED.
            watcher = (prefs, key) -> {
                if (m.expanding.test(app)) {
                    running.onStartCommand(new Intent(m.prefix + "action.CANCEL"), 0, 2);
                }
            };
            app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), Context.MODE_PRIVATE)
                    .registerOnSharedPreferenceChangeListener(watcher);
            m.hand.accept(emptyPlaylist(FOLDER));

            assertEquals(m.type.getSimpleName(), Arrays.asList("ERROR CANCELLED_EXPANDING"), request(m, "EXPAND", expandExtras("c.json")));
            // The cancel status is still stored after the service has been destroyed.
            assertEquals(m.type.getSimpleName(), PlaylistStatus.CANCELLED_EXPANDING, m.status.apply(app));
        }
    }

    @Test
    public void expanderReadsAFeedServedOverHttpAndFailsOnOneItCannotRead() throws Exception {
        // A feed with a podcast live item, an item whose enclosure URL is relative, and an item
        // without an enclosure, which the expected size of 3 shows is skipped.
        String feed = "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
                + " xmlns:podcast=\"https://podcastindex.org/namespace/1.0\"><channel><title>Radio</title>"
                + "<image><url>http://127.0.0.1/logo.png</url><title>Logo</title></image>"
                + "<podcast:liveItem status=\"live\"><title>On air</title><enclosure url=\"http://127.0.0.1:9/stream\"/></podcast:liveItem>"
                + "<item><title>Show</title><itunes:author>Ann</itunes:author><pubDate>Fri, 01 Mar 2024 10:00:00 GMT</pubDate>"
                + "<enclosure url=\"/media/show.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item></channel></rss>";
        try (TestHttpServer server = new TestHttpServer().serve("/feed.xml", "application/rss+xml", feed)) {
            // The feed entry expands into the live item and the show, then intro.wav of type asset
            // follows, giving the order live, show, intro.
            Playlist playlist = new Playlist.PlaylistExpander(app, SCREEN, "Radio")
                    .expand(new String[] {server.url("/feed.xml"), "intro.wav"}, new String[] {"Feed", "Intro"},
                            new String[] {"", ""}, new String[] {"feed", "asset"}).build();

            assertEquals(3, playlist.size());
            // The channel image URL becomes the playlist artwork.
            assertEquals("http://127.0.0.1/logo.png", playlist.artwork);
            AudioItem live = playlist.getItem(0);
            AudioItem show = playlist.getItem(1);
            // The live item is a web link that cannot be cached, while the show can be.
            assertTrue(live.type.isLiveStream() && live.isWebLink() && !live.isCacheable());
            // The relative enclosure is resolved against the feed URL, the author becomes the
            // artist, the channel title becomes the album, and the year comes from pubDate.
            assertEquals(server.url("/media/show.mp3") + "|Ann|Radio|2024", show.uri + "|" + show.artist + "|" + show.album + "|" + show.year);
            assertTrue(show.isCacheable() && show.isWebLink() && !show.type.isLiveStream());
            assertFalse(playlist.getItem(2).isWebLink());

            // A feed URL the expander cannot read makes build return null.
            assertNull(new Playlist.PlaylistExpander(app, SCREEN, "Radio").expand(new String[] {server.url("/gone.xml")},
                    new String[] {"Gone"}, new String[] {""}, new String[] {"feed"}).build());
        }

        Manager m = MANAGERS[2];
        // A folder other than the one holding the assets makes EXPAND fail with ERROR_EXPANDING,
        // and despite SAVE_AFTER_EXPANDING nothing is written.
        m.hand.accept(emptyPlaylist("Audio61089/elsewhere"));
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), request(m, "EXPAND", expandExtras("b.json")));
        assertFalse(new File(app.getFilesDir(), "b.json").exists());
    }

    @Test
    public void everyScreenBuildsItsPlaylistFromShippedAssets() throws Exception {
        for (String screen : new String[] {"61089", "61091", "61092", "61094", "61095", "61097"}) {
            int[] res = new int[4];
            String[] kinds = {"files", "titles", "descriptions", "types"};
            for (int i = 0; i < 4; i++) {
                // getIdentifier looks the arrays up by name, so a renamed array would yield 0
                // here.
                res[i] = app.getResources().getIdentifier("Audio" + screen + "_track_" + kinds[i], "array", app.getPackageName());
            }
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app, "Audio" + screen, "Audio" + screen + "/playlist_461738_391844_" + screen);
            // Only 61089, 61092 and 61095 are expected to be expandable; the others are built
            // directly from their resources with fromResources.
            boolean expandable = Playlist.isExpandable(app, res[3], res[0]);
            assertEquals(screen, "61089 61092 61095".contains(screen), expandable);
            Playlist playlist = expandable
                    ? builder.expand(app.getResources().getStringArray(res[0]), app.getResources().getStringArray(res[1]),
                            app.getResources().getStringArray(res[2]), app.getResources().getStringArray(res[3])).build()
                    : builder.fromResources(app, res[0], res[1], res[2], res[3]).build();
            assertEquals(screen, 3, playlist.size());
            for (int i = 0; i < playlist.size(); i++) {
                assertTrue(screen, playlist.getItem(i).isAsset());
                // Each item's uri is opened relative to the playlist folder, so every track must
                // be a readable asset at that path.
                try (AssetFileDescriptor fd = app.getAssets().openFd(playlist.folder + "/" + playlist.getItem(i).uri)) {
                    assertTrue(screen, fd.getLength() > 44);
                }
            }
        }
    }
}
