/*
 * Plays the tracks of a Playlist object that a bound screen hands over, with one MediaPlayer
 * reused for every track. Start commands route PLAY, PAUSE, STOP, PREVIOUS and NEXT into play,
 * pause, stop and startTrack. The player's callbacks carry on from there: prepared starts
 * playback, completion advances through the playlist, and an error or a failed start goes to fail
 * and then stop. A PLAY for a playlist that is not held waits for that playlist's manager: the
 * service registers for the manager's broadcasts, sends the manager's load intent, and takes the
 * playlist the manager left in loadedPlaylist. Every state change is mirrored into the held
 * playlist's playerState and broadcast.
 */
package com.mivorio.dev391844.app461738;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the playlist a screen hands it. Screens bind it (START, or the PLAY intent itself) and
 * start it with PLAY, PAUSE, STOP, PREVIOUS and NEXT, so playback goes on after they unbind. It
 * tells them what happens through local broadcasts; a screen acts on them only while the service
 * holds its playlist, so a track's playlist is set before the track's broadcasts are sent.
 */
public class AudioService extends Service {

    /**
     * Stored and broadcast by name, so the names must not change.
     */
    public enum PlayerState {
        /**
         * setState broadcasts state.name() in EXTRA_STATE.
         */
        Preparing, Stopped, Playing, Paused
    }

    private static final String PREFIX = "com.mivorio.dev391844.app461738.";

    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";

    /**
     * -1, which is also the default, means the current track, or the first track in playback order
     * when there is no current one.
     */
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    /**
     * Kept from the last PLAY and echoed in every state broadcast.
     */
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * Prefixed to "broadcast.PLAYLIST_LOADED", "broadcast.PLAYLIST_NOT_LOADED" and
     * "broadcast.ERROR" to get the manager's actions that a waiting PLAY listens for.
     */
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    /**
     * A PendingIntent that the service sends to ask the manager to load the playlist.
     */
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /**
     * Every broadcast carries CATEGORY_DEFAULT and goes through LocalBroadcastManager only.
     */
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    /**
     * Sent after each completed seek, carrying getCurrentPosition(), which is -1 when no track is
     * prepared.
     */
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    /**
     * The playlist a manager last read fresh from its file, written on the manager's worker thread.
     */
    private static volatile Playlist loadedPlaylist;

    /**
     * Called by a playlist manager after it read a fresh saved playlist, before it broadcasts
     * PLAYLIST_LOADED. The playlist may be null. A service waiting to play a track of that
     * playlist takes it when the broadcast arrives.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager after an expansion succeeded, with the expanded playlist. A
     * waiting PLAY acts on PLAYLIST_LOADED only, so nothing is kept.
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    /**
     * Where the next track starts, in ms; it is used once, when that track is prepared.
     */
    int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    /** The playlist object a screen handed over, shared with that screen. */
    private Playlist playlist;
    /** The item loaded in the player, kept apart from the playlist's cursor. */
    private AudioItem currentItem;
    private String nowPlayingText;
    private PlayerState state = PlayerState.Stopped;
    /** The player holds a prepared track: position and duration can be read. */
    private boolean prepared;
    /** The current track comes from the network rather than from an asset or a cached file. */
    private boolean streaming;
    /**
     * Off until setAutoPlay(true) is called.
     */
    private boolean autoPlay;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private int playerType;

    /** Cached downloads are played from their file while the cache service is bound. */
    private AudioCacheService audioCacheService;
    /**
     * True only when bindService succeeded, and onDestroy unbinds only in that case.
     */
    private boolean cacheBound;

    /**
     * A PLAY of a playlist this service does not hold: its id and track, waiting for the playlist
     * manager to load it.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private BroadcastReceiver playlistManagerReceiver;

    /**
     * A binder of any other kind leaves audioCacheService null, and cached tracks are then played
     * from their URL.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof ServiceBinder) {
                AudioService.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AudioService.this.audioCacheService = null;
        }
    };

    private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {

        @Override
        public void onPrepared(MediaPlayer mp) {
            AudioService.this.prepared = true;
            // The start position is used once and cleared, so the next track begins at 0.
            if (AudioService.this.startPosition > 0) {
                mp.seekTo(AudioService.this.startPosition);
                AudioService.this.startPosition = 0;
            }
            // A pause that came while preparing holds the track until the next PLAY.
            if (AudioService.this.state == PlayerState.Preparing) {
                // Only a state that is still Preparing starts playback. A pause or stop that came
                // in the meantime is respected.
                mp.start();
                setState(PlayerState.Playing);
            }
        }
    };

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The playlist's repeat mode decides: the same track again, the next one, or, at the
            // end of the order, the first one or a stop.
            if (AudioService.this.playlist != null
                    && AudioService.this.playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
                // next has already moved the playlist's cursor, so startTrack plays the track the
                // playlist chose.
                startTrack(AudioService.this.playlist.getCurrentIndex());
            } else {
                // stop also calls stopSelf, so the service ends at the end of the playlist once no
                // screen is bound.
                stop();
            }
        }
    };

    private MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning true keeps the player from calling onCompletion as well.
            fail();
            // fail broadcasts the error and stops, and the state ends as Stopped.
            return true;
        }
    };

    private MediaPlayer.OnSeekCompleteListener seekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_SEEK_POSITION, getCurrentPosition());
            AudioService.this.broadcastManager.sendBroadcast(intent);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The cache service is bound once for the whole lifetime of this service, so getCachedPath
        // can ask it before each track.
        this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // START, or a PLAY given to bindService, which was already delivered through startService.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // Canceling first unregisters a waiting load, so a later PLAYLIST_LOADED cannot start
            // playback again after STOP.
            cancelPendingLoad();
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // When previous() or next() returns false, the cursor did not move and the current
            // track goes on.
            if (this.playlist != null && this.playlist.previous()) {
                startTrack(this.playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (this.playlist != null && this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
                startTrack(this.playlist.getCurrentIndex());
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player is released and set to null before unload, so unload does not reset a player
        // that has already been released.
        cancelPendingLoad();
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        unload();
        this.state = PlayerState.Stopped;
        if (this.playlist != null) {
            // This sets the playlist's state directly, so no STATE_CHANGED is broadcast while the
            // service is being destroyed.
            this.playlist.playerState = PlayerState.Stopped;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** The playlist object last handed over, or null. */
    public Playlist getPlaylist() {
        return this.playlist;
    }

    /** The item loaded in the player, or null. */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    /** The title of the current track, or the title of a track waiting for its playlist. */
    public String getNowPlayingText() {
        return this.nowPlayingText;
    }

    public PlayerState getState() {
        return this.state;
    }

    /** A track is prepared: position, duration and title are valid. */
    public boolean isPrepared() {
        // currentItem is cleared by unload even while the player holds a prepared track, so both
        // conditions are needed.
        return this.prepared && this.currentItem != null;
    }

    /** In ms, -1 when unknown. */
    public int getCurrentPosition() {
        return isPrepared() ? this.player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when unknown, as for a live stream. */
    public int getDuration() {
        if (!isPrepared()) {
            return -1;
        }
        int duration = this.player.getDuration();
        // A duration of zero or less counts as unknown, for example for a live stream.
        return duration > 0 ? duration : -1;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    /** The current track is read from the network, not from an asset or a cached download. */
    public boolean isStreaming() {
        return this.streaming && this.currentItem != null;
    }

    /**
     * Keeps this very object, shared with the screen, and leaves the current track playing. A
     * null playlist is accepted.
     */
    public void setPlaylist(Playlist playlist) {
        // Only a different object is marked Stopped. Handing over the same playlist again keeps
        // its state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playerState = PlayerState.Stopped;
        }
        this.playlist = playlist;
        if (playlist != null) {
            // The new playlist takes on the service's state right away, so a screen that reads it
            // sees Playing or Paused correctly.
            playlist.playerState = this.state;
        }
        // With auto play on and nothing playing, handing over a playlist starts it.
        autoPlayIfStopped();
    }

    /**
     * While auto play is on, a stopped service starts the playlist it holds, or is handed, from
     * its current track. Off by default: playback then starts only through PLAY.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        autoPlayIfStopped();
    }

    private void autoPlayIfStopped() {
        // Nothing starts on its own while a PLAY is waiting for its playlist to load.
        if (this.autoPlay && this.state == PlayerState.Stopped && this.playlist != null && this.pendingPlaylistId == null) {
            play(this.playlist.getCurrentIndex());
        }
    }

    /**
     * Sets the repeat mode of the playlist held, which decides the move at the end of a track; it
     * is kept for getRepeatMode while there is none.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        this.repeatMode = mode;
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins, so after a new playlist is handed over, getRepeatMode
        // reports that playlist's mode and not the one set earlier.
        return this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
    }

    /** The order of the playlist held (its playbackOrder is read whenever the track changes). */
    public Playlist.PlaybackOrder getPlaybackOrder() {
        return this.playlist != null ? this.playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    /** In ms; ignored until a track is prepared. */
    public void seekTo(int position) {
        if (isPrepared()) {
            this.player.seekTo(position);
        }
    }

    /**
     * A PLAYLIST_ID other than the held playlist's (a download finished after its screen went)
     * asks that playlist's manager to load it, and the track is played once it is loaded.
     */
    private void onPlayIntent(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        this.playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // For example, PLAYLIST_ID "p2" while "p1" is held goes to loadAndPlay. No id, or "p1",
        // plays from the held playlist and drops any waiting load.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            loadAndPlay(intent, playlistId, index);
        } else {
            cancelPendingLoad();
            play(index);
        }
    }

    /**
     * Resumes the paused current track when index names it (or is -1), and leaves a track that is
     * already preparing or playing alone. Index -1 otherwise starts the playlist's current track,
     * or without one the first in playback order; an index outside the playlist is ignored.
     */
    private void play(int index) {
        if (this.playlist == null) {
            return;
        }
        // With index -1 the loaded item itself is compared, which is null when nothing is loaded.
        AudioItem item = index == -1 ? this.currentItem : this.playlist.getItem(index);
        // Tracks are compared by areSame rather than by index, so a PLAY of another index that
        // holds the same uri, kind and title resumes instead of restarting.
        if (item != null && AudioItem.areSame(item, this.currentItem) && this.state != PlayerState.Stopped) {
            if (this.state == PlayerState.Paused) {
                resume();
            }
            return;
        }
        if (index == -1) {
            // With no current track, next(MANUAL) picks the first track in playback order, and an
            // empty playlist returns false, so nothing happens.
            if (this.playlist.getCurrentIndex() == -1 && !this.playlist.next(Playlist.AdvanceReason.MANUAL)) {
                return;
            }
            index = this.playlist.getCurrentIndex();
        }
        // An index outside the playlist is ignored without any broadcast.
        if (this.playlist.isValidIndex(index)) {
            startTrack(index);
        }
    }

    /**
     * Loads the track at index into the player: an asset from the playlist's folder, a cached
     * download from its file, anything else from its URL. Broadcasts TRACK_CHANGED, the new now
     * playing text and Preparing, then Playing once it is prepared.
     */
    private void startTrack(int index) {
        AudioItem item = this.playlist.getItem(index);
        // The cursor is moved before the broadcasts, so receivers that read the shared playlist
        // see the new track.
        this.playlist.setCurrentIndex(index);
        this.currentItem = item;
        this.prepared = false;
        this.streaming = false;
        // A track without a title shows its uri.
        this.nowPlayingText = TextUtils.isEmpty(item.title) ? item.uri : item.title;
        // The player is created once with all four listeners. After that, reset brings it back to
        // the idle state, where a new data source can be set.
        if (this.player == null) {
            this.player = new MediaPlayer();
            this.player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            this.player.setOnPreparedListener(this.preparedListener);
            this.player.setOnCompletionListener(this.completionListener);
            this.player.setOnErrorListener(this.errorListener);
            this.player.setOnSeekCompleteListener(this.seekCompleteListener);
        } else {
            this.player.reset();
        }
        // The order of the broadcasts is TRACK_CHANGED, the text, then Preparing, all sent before
        // loading starts. A failure below is therefore reported after them.
        Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(trackChanged);
        sendNowPlayingText();
        setState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                String folder = this.playlist.folder;
                // An asset uri is relative to the playlist's folder. For example, folder "jazz"
                // and uri "a.mp3" open "jazz/a.mp3", and an empty folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
                try {
                    this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeds.
                    afd.close();
                }
            } else {
                // Only REMOTE tracks are looked up in the cache. Live streams and feeds always go
                // to their URL.
                String path = item.isCacheable() ? getCachedPath(this.audioCacheService, item.uri) : null;
                if (path != null) {
                    this.player.setDataSource(path);
                } else {
                    this.player.setDataSource(item.uri);
                    this.streaming = true;
                }
            }
            // prepareAsync returns at once, and the prepared listener or the error listener
            // follows.
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /**
     * The file of a finished download of uri that cache holds, or null (also for a null cache or a
     * file that is gone). SetRingtoneService asks it too.
     */
    static String getCachedPath(AudioCacheService cache, String uri) {
        // For example, a finished item whose file name is "1a2b3c4d-x.mp3" and whose file exists
        // gives its full path. If the file was deleted, the result is null, so the track is
        // streamed.
        if (cache != null && cache.isCached(uri)) {
            String fileName = cache.getCacheItem(uri).fileName;
            if (!TextUtils.isEmpty(fileName) && new File(cache.getFilePath(fileName)).exists()) {
                return cache.getFilePath(fileName);
            }
        }
        return null;
    }

    private void resume() {
        // prepared is still false while prepareAsync is running, and setting Preparing then lets
        // onPrepared start playback.
        if (this.prepared) {
            this.player.start();
            setState(PlayerState.Playing);
        } else {
            // Still preparing: it starts when prepared.
            setState(PlayerState.Preparing);
        }
    }

    /** Works while preparing, too: the track then waits prepared for the next PLAY. */
    private void pause() {
        if (this.state == PlayerState.Playing) {
            this.player.pause();
            setState(PlayerState.Paused);
        } else if (this.state == PlayerState.Preparing && this.currentItem != null) {
            setState(PlayerState.Paused);
        }
    }

    /**
     * Unloads the track and lets the service end once no screen is bound.
     */
    private void stop() {
        // stopSelf ends the service only once no screen is bound. Until then it stays, stopped,
        // for the screens.
        unload();
        // The cleared text is not broadcast here. fail reads the text before it calls stop, so the
        // error message still names the track.
        this.nowPlayingText = "";
        setState(PlayerState.Stopped);
        stopSelf();
    }

    /** Empties the player (once onDestroy has released it, there is none) and forgets the track. */
    private void unload() {
        if (this.player != null) {
            this.player.reset();
        }
        this.prepared = false;
        this.streaming = false;
        this.currentItem = null;
    }

    /** Reports that the current track, or the one waiting for its playlist, cannot be played. */
    private void fail() {
        // unable_to_play is formatted with the track's title, its uri, or the TITLE extra of a
        // waiting PLAY.
        sendError(getString(R.string.unable_to_play, this.nowPlayingText));
        stop();
    }

    /**
     * Stops what plays and leaves the held playlist, shows the TITLE extra while waiting, and
     * sends the manager's load intent; the track is played when the manager broadcasts
     * PLAYLIST_LOADED for that playlist.
     */
    private void loadAndPlay(Intent intent, String playlistId, int index) {
        cancelPendingLoad();
        unload();
        // Letting go of the held playlist marks that playlist Stopped and keeps its broadcasts
        // from speaking for the track that is waiting.
        setPlaylist(null);
        String title = intent.getStringExtra(EXTRA_TITLE);
        this.nowPlayingText = title != null ? title : "";
        sendNowPlayingText();
        // Preparing with no currentItem marks the wait for the load, and
        // onPlaylistManagerBroadcast checks for exactly this.
        setState(PlayerState.Preparing);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without the load intent or the manager prefix the service cannot wait, so it reports the
        // error and stops at once.
        if (loadIntent == null || managerPrefix == null) {
            fail();
            return;
        }
        this.pendingPlaylistId = playlistId;
        this.pendingTrackIndex = index;
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(managerPrefix + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.playlistManagerReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onPlaylistManagerBroadcast(intent);
            }
        };
        // The receiver is registered before the load intent is sent, so a quick answer from the
        // manager is not missed.
        this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPendingLoad();
            fail();
        }
    }

    /**
     * A load of another playlist by the same manager leaves the request waiting; NOT_LOADED or
     * ERROR ends it.
     */
    private void onPlaylistManagerBroadcast(Intent intent) {
        if (intent.getAction().endsWith(".PLAYLIST_LOADED")) {
            // The manager stores the playlist before it broadcasts PLAYLIST_LOADED, so by this
            // point loadedPlaylist holds the playlist the broadcast is about.
            Playlist loaded = loadedPlaylist;
            if (loaded == null || !this.pendingPlaylistId.equals(loaded.id)) {
                return;
            }
            // The index is taken before the wait is canceled. Clearing pendingPlaylistId before
            // setPlaylist lets auto play work again afterwards.
            int index = this.pendingTrackIndex;
            cancelPendingLoad();
            setPlaylist(loaded);
            // currentItem is null after loadAndPlay, so play does not see a track to resume and
            // starts the requested one.
            play(index);
            // Still Preparing with no item means play found no valid track in the loaded playlist,
            // for example an index past its end.
            if (this.currentItem == null && this.state == PlayerState.Preparing) {
                fail();
            }
        } else {
            // PLAYLIST_NOT_LOADED and the manager's ERROR both end the wait with an error.
            cancelPendingLoad();
            fail();
        }
    }

    private void cancelPendingLoad() {
        this.pendingPlaylistId = null;
        if (this.playlistManagerReceiver != null) {
            // This also runs inside the receiver's own onReceive, and LocalBroadcastManager
            // permits that.
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
    }

    /** The held playlist's playerState follows every change. */
    private void setState(PlayerState state) {
        this.state = state;
        if (this.playlist != null) {
            this.playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type of the last PLAY goes with every state, so a receiver can ignore the
        // states of another player type.
        intent.putExtra(EXTRA_PLAYER_TYPE, this.playerType);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, this.nowPlayingText);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.broadcastManager.sendBroadcast(intent);
    }
}
