/*
 * Robolectric tests for AudioService, mostly on Audio61091's three asset tones, with "Morning",
 * "Noon" and "Evening" at indices 0 to 2. ShadowMediaPlayer reports every source as a 4000 ms
 * track that prepares at once, unless a test swaps the provider, and player always holds the
 * newest MediaPlayer. The recorder collects the service's local broadcasts, and events() turns
 * them into names with their state or text and then clears them, so each assertion sees only what
 * happened since the last call. play and send pass intents straight to onStartCommand and then
 * idle the main looper. Advancing the looper clock with idleFor moves playback time.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Track length in milliseconds for every source the media info provider answers for.
     */
    private static final int DURATION = 4000;

    private final List<Intent> broadcasts = new ArrayList<>();
    /** Services made by a test, destroyed after it, as LocalBroadcastManager outlives the test. */
    private final List<ServiceController<?>> services = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application context;
    private MediaPlayer player;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Every source is a 4 s track that prepares at once, unless a test says otherwise.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Every new MediaPlayer replaces the last one kept, so player is the one created most
        // recently.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Listens for the service's five broadcast actions, each in the default category.
        for (String action : new String[] {AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED, AudioService.BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
        playlist = screenPlaylist();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
    }

    private <T extends android.app.Service> T create(Class<T> type) {
        ServiceController<T> controller = Robolectric.buildService(type).create();
        services.add(controller);
        return controller.get();
    }

    /** The three asset tones of Audio61091, built as that screen builds them. */
    private Playlist screenPlaylist() {
        // The playlist is set up with the same name, owner and expand mode the screen uses, from
        // the screen's four resource arrays.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.name = "Audio61091/playlist_461738_391844_61091";
        builder.ownerClassName = "com.mivorio.dev391844.app461738.Audio61091";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        return builder.fromResources(context, R.array.Audio61091_track_files, R.array.Audio61091_track_titles,
                R.array.Audio61091_track_descriptions, R.array.Audio61091_track_types).build();
    }

    private AudioService startService() {
        service = create(AudioService.class);
        return service;
    }

    private void send(String action) {
        // An explicit intent for the action, always with startId 1.
        service.onStartCommand(new Intent(action, null, context, AudioService.class), 0, 1);
        idle();
    }

    private void play(int index) {
        // The playlist is handed over first, so the index refers to it.
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", index)
                .putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0), 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last call, as "STATE_CHANGED:Playing", "TRACK_CHANGED", … */
    private List<String> events() {
        idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // For example, a STATE_CHANGED action with state "Playing" gives
            // "STATE_CHANGED:Playing". State wins over now-playing text, and with neither only the
            // action name is kept.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String state = intent.getStringExtra(AudioService.EXTRA_STATE);
            String text = intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT);
            names.add(state != null ? name + ":" + state : text != null ? name + ":" + text : name);
        }
        broadcasts.clear();
        return names;
    }

    private String playingTitle() {
        return service.getCurrentItem().title;
    }

    @Test
    public void playsTheHandedPlaylistThroughPreparingToPlaying() {
        startService();
        ServiceBinder binder = (ServiceBinder) service.onBind(new Intent("com.mivorio.dev391844.app461738.audio.action.START"));
        // The binder holds the service that made it.
        assertSame(service, binder.service.get());

        play(1);

        // Because preparation takes 0 ms, Playing follows Preparing within the same idle.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Noon", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events());
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Noon", service.getNowPlayingText());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);
        assertTrue(service.isPrepared() && service.isPlaying() && !service.isStreaming());
        assertEquals(DURATION, service.getDuration());
        // Advancing the clock 1500 ms moves the position to 1500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1500, service.getCurrentPosition());
    }

    @Test
    public void pausesResumesAndStops() {
        startService();
        play(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        events();

        send(service.getPauseAction());
        // The clock moves 1000 ms while paused, and the position stays at 1000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
        assertEquals(1000, service.getCurrentPosition());
        // The Play button sends the playlist's current index: the paused track goes on.
        play(playlist.getCurrentIndex());
        assertEquals(List.of("STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), events());
        assertEquals(1000, service.getCurrentPosition());

        send(service.getStopAction());
        assertEquals(List.of("STATE_CHANGED:Stopped"), events());
        // After stop there is no current item, and both position and duration read -1.
        assertTrue(service.isStopped() && !service.isPrepared());
        assertNull(service.getCurrentItem());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
        assertEquals(AudioService.PlayerState.Stopped, playlist.playerState);
    }

    @Test
    public void aPauseWhilePreparingHoldsTheTrackUntilPlay() {
        // Sources now take 500 ms to prepare, so the pause arrives while the track is still
        // preparing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 500));
        startService();
        play(2);
        send(service.getPauseAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Once preparation ends the track is prepared but held, with the player not playing.
        assertTrue(service.isPaused() && service.isPrepared() && !player.isPlaying());

        play(2);
        // Paused appears between Preparing and Playing, and nothing is sent again for the track
        // change.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Evening", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Paused", "STATE_CHANGED:Playing"), events());
        assertTrue(player.isPlaying());
    }

    @Test
    public void previousAndNextFollowThePlaybackOrder() {
        startService();
        // Without a current track the Play button's index -1 starts the first one.
        play(-1);
        // From Morning, next gives Noon. Two previous steps go Noon, Morning, then Evening, so
        // previous wraps from the first track to the last.
        send(service.getNextAction());
        assertEquals("Noon", playingTitle());
        send(service.getPreviousAction());
        send(service.getPreviousAction());
        assertEquals("Evening", playingTitle());
        assertEquals(2, playlist.getCurrentIndex());

        // Screens switch the shared playlist to SHUFFLE themselves; the service follows it.
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        playlist.shuffle();
        Set<String> heard = new HashSet<>();
        // playlist.size() presses of next, three here, must cover every title, each time while
        // playing.
        for (int i = 0; i < playlist.size(); i++) {
            send(service.getNextAction());
            heard.add(playingTitle());
            assertTrue(service.isPlaying());
        }
        assertEquals(Set.of("Morning", "Noon", "Evening"), heard);
        assertEquals("Evening", playingTitle());
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        startService();
        play(1);
        // Noon ends and Evening starts. When Evening ends under the default mode, the service
        // stops.
        finishTrack();
        assertEquals("Evening", playingTitle());
        finishTrack();
        assertTrue(service.isStopped());

        // ALL_TRACKS wraps from the last track, Evening, to the first.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        finishTrack();
        assertEquals("Morning", playingTitle());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        events();
        // ONE_TRACK replays the same track with the full track-change sequence, and the mode is
        // stored on the playlist too.
        finishTrack();
        assertEquals("Morning", playingTitle());
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Morning", "STATE_CHANGED:Preparing", "STATE_CHANGED:Playing"), events());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
    }

    private void finishTrack() {
        // Advancing the clock by the full track length reaches its end, so completion is handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
    }

    @Test
    public void seekToMovesThePositionAndBroadcastsIt() {
        startService();
        play(0);
        events();

        service.seekTo(2500);
        idle();

        assertEquals(2500, service.getCurrentPosition());
        // The raw intents are copied, because events() would drop the SEEK_POSITION extra.
        List<Intent> positions = new ArrayList<>(broadcasts);
        assertEquals(1, positions.size());
        assertEquals(2500, positions.get(0).getIntExtra("com.mivorio.dev391844.app461738.extra.SEEK_POSITION", 0));
    }

    @Test
    public void anUnplayableItemIsReportedAsAnError() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context, "com.mivorio.dev391844.app461738.Audio61091",
                "Audio61091/playlist_461738_391844_61091");
        // A missing asset, a remote URL made to fail below, and a valid asset. The descriptions
        // array holds three nulls.
        playlist = builder.expand(new String[] {"missing.wav", "http://127.0.0.1:9/broken.mp3", "noon.wav"},
                new String[] {"Missing", "Broken", "Noon"}, new String[3], new String[] {"asset", "remote", "asset"}).build();
        // Setting this data source on the player now throws the IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/broken.mp3"), new IOException("Unsupported format"));
        startService();

        play(0);
        // A failing track still sends its change, text and Preparing, then ERROR and Stopped.
        assertEquals(List.of("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:Missing", "STATE_CHANGED:Preparing", "ERROR",
                "STATE_CHANGED:Stopped"), events());
        play(1);
        // The message is "Unable to play " followed by the item title.
        assertEquals("Unable to play Broken", errorMessage());
        assertTrue(service.isStopped());

        // An error while playing (a lost stream) stops the track, too.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(DURATION, 0);
        // The player reports a server-died error 1000 ms into playback, and finishTrack advances
        // well past it.
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        play(2);
        finishTrack();
        assertEquals("Unable to play Noon", errorMessage());
        assertTrue(service.isStopped());
    }

    private String errorMessage() {
        idle();
        // Keeps the message of the last ERROR broadcast, or null if none, and clears the buffer.
        String message = null;
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(AudioService.BROADCAST_ERROR)) {
                message = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.ERROR_MESSAGE");
            }
        }
        broadcasts.clear();
        return message;
    }

    /**
     * The screen's "download and play": the cache service downloads the track and fires the play
     * intent, which reaches a service holding no playlist; it has the screen's playlist manager
     * load the saved playlist and plays the track from the downloaded file.
     */
    @Test
    public void downloadAndPlayLoadsThePlaylistItDoesNotHold() throws Exception {
        String id = "com.mivorio.dev391844.app461738.Audio61089";
        // The server answers this path with the text "ID3 episode" as the body.
        try (TestHttpServer server = new TestHttpServer().serve("/episode.mp3", "audio/mpeg", "ID3 episode")) {
            String url = server.url("/episode.mp3");
            Playlist saved = new Playlist.PlaylistExpander(context, id, "Audio61089/playlist_461738_391844_61089")
                    .expand(new String[] {"intro.wav", url}, new String[] {"Introduction", "Episode"}, new String[2],
                            new String[] {"asset", "remote"}).build();
            // Saved under the file name that the manager's load intent names.
            new Playlist.PlaylistLoader(saved).save(context, "Audio61089_playlist.json");

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            AudioCacheService cache = create(AudioCacheService.class);
            // bindService for the cache service now reaches this instance.
            shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class),
                    new ServiceBinder<>(cache));
            startService();
            idle();

            Intent playIntent = new Intent("com.mivorio.dev391844.app461738.audio.action.PLAY", null, context, AudioService.class)
                    .putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", 1)
                    .putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0)
                    .putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_ID", id)
                    .putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_MANAGER_PREFIX", Audio61089_PlaylistManager.getActionPrefix())
                    .putExtra("com.mivorio.dev391844.app461738.extra.TITLE", "Episode")
                    .putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                            Audio61089_PlaylistManager.createLoadIntent(context, "Audio61089_playlist.json"), 0));
            // Cleared, so startedService only sees what the download starts.
            shadowOf(context).clearStartedServices();
            cache.startDownload(url, false, true, PendingIntent.getService(context, 2, playIntent, 0));
            // Runs the downloader's request in this thread through an IntentService controller.
            Robolectric.buildIntentService(FileDownloader.class, startedService(FileDownloader.class)).create().handleIntent();
            idle();

            // Delivers the play intent the cache sent. With no playlist held yet, there is text
            // and Preparing but no TRACK_CHANGED.
            service.onStartCommand(startedService(AudioService.class), 0, 1);
            assertEquals(List.of("NOW_PLAYING_TEXT_CHANGED:Episode", "STATE_CHANGED:Preparing"), events());
            // The playlist manager handles its load intent, which gives the service the saved
            // playlist.
            Robolectric.buildIntentService(Audio61089_PlaylistManager.class, startedService(Audio61089_PlaylistManager.class))
                    .create().handleIntent();
            idle();

            assertEquals(id, service.getPlaylist().id);
            assertEquals("Episode", playingTitle());
            assertTrue(service.isPlaying() && !service.isStreaming());
            File file = new File(cache.getFilePath(cache.getCacheItem(url).fileName));
            assertEquals("ID3 episode", new String(Files.readAllBytes(file.toPath())));
            // The player reads the downloaded file's path, not the URL, and the server was hit
            // only once.
            assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(player).getDataSource());
            assertEquals(1, server.hits("/episode.mp3"));
        }
    }

    private Intent startedService(Class<?> type) {
        // Takes started intents in order until one is for the type; earlier intents for other
        // types are consumed and dropped. With none left, the test fails.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("Not started: " + type.getSimpleName());
    }
}
