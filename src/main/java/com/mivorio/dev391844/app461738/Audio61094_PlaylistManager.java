/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file with an age
 * check, expanding the loaded playlist from four string-array resources, and saving it to a file.
 * Each step records a PlaylistStatus both in memory and in SharedPreferences, so other components
 * can poll progress through the static readStatus helpers, while results go out as local
 * broadcasts. The current playlist lives in a static field shared across instances, and a load or
 * expand replaces it before sending its success broadcast. Cancel intents are handled in
 * onStartCommand on the main thread, which flags the active loader or expander instead of waiting
 * in the queue. Expanding and saving need an earlier successful load.
 */
package com.mivorio.dev391844.app461738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists in the background
 * and reports the results through local broadcasts.
 */
public class Audio61094_PlaylistManager extends IntentService {
    // General action prefix
    static private String ACTION_PREFIX = "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager";
    // Requests that a playlist be loaded from a file
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    // Requests that the loaded playlist be expanded from resource arrays
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    // Requests that the loaded playlist be saved to a file
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    // Requests that the current work be cancelled
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    // Broadcasts sent by this service
    public static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    // Extras.
    // Filename
    public static final String EXTRA_FILENAME = "com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME";
    // Maximum age in milliseconds
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name(), a PlaylistStatus constant name, in error and not-loaded broadcasts so
     * receivers can tell why a request failed.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS";
    /**
     * Set on loaded and expanded broadcasts, and on error broadcasts when a playlist was involved.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * This and the next three extras are string-array resource ids read with getIntExtra and a
     * default of 0; all four are passed to getStringArray in the expand branch.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read only in the expand branch, together with EXTRA_FILENAME, to decide whether the expanded
     * playlist is written out.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app461738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // The currently loaded playlist, if any
    static private Playlist loadedPlaylist = null;

    /**
     * Assigned on the worker thread but read and cancelled from onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * A max age of 0 turns off the staleness test in loadPlaylistFile, because that test only
     * applies when the age limit is greater than 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio61094_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // Broadcasts
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Loading status information
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the preferences file; the status is stored there under the key "STATUS".
     */
    private static final String PREFS_NAME = ACTION_PREFIX;

    /**
     * The in-memory field comes first so broadcastError sees it, then the name is written with
     * commit, which is synchronous, so readStatus from another component sees the new value once
     * this returns.
     */
    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        // Save to SharedPreferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( null!= prefs ) {
            SharedPreferences.Editor statusEditor = prefs.edit();
            if( null!=statusEditor ) {
                statusEditor.putString("STATUS", status.name());
                statusEditor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing is stored yet; otherwise the stored name is mapped back with
     * valueOf, which throws for any string that is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if( null!= prefs && prefs.contains("STATUS") ) {
            String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    private volatile boolean cancelled;	// Set to true when we receive an ACTION_CANCEL intent

    public Audio61094_PlaylistManager() {
        // Name given to the IntentService worker thread.
        super("Audio61094_PlaylistManager");
    }

    static public String getActionPrefix() {
        // Every ACTION_ constant starts with this prefix plus a dot, so receivers can match all of
        // this service's actions and broadcasts by prefix.
        return ACTION_PREFIX + ".";
    }

    static /* package */ void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio61094_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any
     * ContextWrapper without a reference to a running service.
     */
    static /* package */ boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static /* package */  boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static /* package */  boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
    }

    static /* package */ Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Callers set an ERROR_ or CANCELLED_ status first, so EXTRA_STATUS carries the reason;
     * filename and playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Status at the time of the error
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename - if applicable
        if (null != filename ) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        // Playlist ID - if applicable
        if (null != playlistId ) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty filename skips SAVING and goes straight to ERROR_SAVING
     * plus an error broadcast. The loader is kept in the field so onDestroy can see it; an
     * IOException leaves success false and takes the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so a receiver that calls readStatus sees
                // the finished state.
                setStatus(PlaylistStatus.SAVED);
                success = true;
                // Broadcast that we saved the playlist
                Intent intent;
                intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // On error - broadcast the error
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Same threading as loader: set on the worker thread, cancelled from the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager, so it must exist before
        // onHandleIntent runs.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left running while the status is SAVING, so a save in progress is not
        // interrupted; the expander is cancelled whenever it is running or pending.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && ( loader.isRunning() || loader.isPending()) ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && ( expander.isRunning() || expander.isPending()) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent has no
                // EXTRA_MAX_AGE_MILLISECS.
                long MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                Playlist playlist;
                // Check that file name is valid
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylistFile(filename, maxAgeMillisecs);
                // Cancellation can come from three places: the flag set in onStartCommand, the
                // loader state, or the expander state. Any of them turns the result into
                // CANCELLED_LOADING.
                if( cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())) ) {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // On error - broadcast the error
                if (null == playlist) {
                    // A null result means not found, stale or failed; EXTRA_STATUS carries
                    // whatever status loadPlaylistFile left, for example NOT_FOUND or STALE.
                    Intent statusIntent;
                    statusIntent = new Intent();
                    statusIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                    return;
                }
                // Broadcast the playlist name/id - if a playlist was found
                // The static playlist is replaced before the broadcast, so receivers calling
                // getLoadedPlaylist() get the new one.
                Intent loadedIntent;
                // Update record of loaded playlist
                loadedPlaylist = playlist;
                loadedIntent = new Intent();
                loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands whatever playlist the last successful load or expand stored in the
                // static field.
                setStatus(PlaylistStatus.EXPANDING);
                Resources resources;
                String[] files;
                String[] titles;
                String[] descriptions;
                String[] trackTypes;
                Playlist playlist = null;
                Playlist expanded = null;
                // Expand the currently loaded playlist
                playlist = loadedPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With nothing loaded, the error broadcast carries neither a filename nor a
                    // playlist id.
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // These ids are not checked here; each must name a string array, because all four
                // go straight to getStringArray.
                int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save playlist if a filename was provided
                boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Checking the flag before the expander exists means a cancel that arrived earlier
                // skips the resource reads entirely.
                if (cancelled) {
                    // Report the cancellation instead of expanding
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(this, playlist.id, playlist.folder);
                        files = resources.getStringArray(files_res_id);
                        titles = resources.getStringArray(titles_res_id);
                        descriptions = resources.getStringArray(descriptions_res_id);
                        trackTypes = resources.getStringArray(track_types_res_id);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.artwork = playlist.artwork;
                        expander.copyright = playlist.copyright;
                        expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
                // Checked before the result is used, so a cancelled expansion never replaces
                // loadedPlaylist, even if build returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (null != expanded) {
                    Intent expandedIntent;
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the expanded playlist before the static field is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(expanded);
                    // Broadcast the playlist name/id - if a playlist was found
                    // Update record of loaded playlist
                    loadedPlaylist = expanded;
                    expandedIntent = new Intent();
                    expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                    // Save the playlist - if a filename was provided
                    if (savePlaylist) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // Reached when getResources returned null or the expander built no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Save the provided playlist using the provided file name
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent joins the worker queue, so
            // a cancel reaches work already running instead of waiting behind it. The cancel
            // intent still goes to super and is queued, and onHandleIntent then ignores it.
            if (ACTION_CANCEL.equals(action)) {
                // Set flag for onHandleIntent - so cancellation can happen if onHandleIntent is not blocked
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stop self
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null for cancellation, loader failure, a stale file, a missing file or an I/O error.
     * The local status holds the failure reason and is stored only when success stays false.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        boolean success = false;
        PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
        try {
            long currentTimeMillis = System.currentTimeMillis();
            loader.open(this, filename);
            // Returning from inside the try skips the setStatus at the end, so in this case the
            // status is left as the caller set it.
            if( loader.isCancelled() || loader.hasFailed() ) {
                // Cancelled or error
                return playlist;
            }
            long age = currentTimeMillis - loader.timestamp;
            // The file counts as stale when the limit is positive and its timestamp is in the
            // future or too old. For example, with a limit of 86,400,000 ms and a timestamp
            // 90,000,000 ms old, age > limit, so the status becomes STALE and nothing is read.
            if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
                success = false;
                status = PlaylistStatus.STALE;
            } else {
                success = true;
            }
            if (success) {
                playlist = loader.readPlaylist(this);
                // Update and save status
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND instead of ERROR_LOADING.
            success = false;
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
            status = PlaylistStatus.ERROR_LOADING;
        }
        if (!success) {
            // Update and save status
            setStatus(status);
        }
        return playlist;
    }
}
