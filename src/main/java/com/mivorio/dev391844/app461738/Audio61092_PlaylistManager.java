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
 * An {@link IntentService} subclass which loads Playlist objects from
 * Storage, expands them in memory and saves playlists to Storage.
 * Communicates back to the client using LocalBroadcasts
 */
public class Audio61092_PlaylistManager extends IntentService {

    /** The action prefix used by this Service */
    private static final String ACTION_PREFIX =
            "com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.";

    /**
     * Status lives in shared preferences so the static helpers can read it from any component,
     * without a reference to a running service instance.
     */
    private static final String PREFS_NAME =
            "com.mivorio.dev391844.app461738.Audio61092.PlaylistManager";

    /**
     * Holds PlaylistStatus.name(). readStatus parses it with valueOf, so renaming an enum constant
     * makes a previously stored value throw IllegalArgumentException.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Extras use their own prefix, separate from ACTION_PREFIX, so senders must use these
     * constants rather than building keys from the action prefix.
     */
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev391844.app461738.PlaylistManager.extra.";

    /** Parameter specifying the resource ID of the string array with the track files */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
            + "FILES_RES_ID";

    /** Parameter specifying the resource ID of the string array with the track titles */
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
            + "TITLES_RES_ID";

    /** Parameter specifying the resource ID of the string array with the track descriptions */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
            + "DESCRIPTIONS_RES_ID";

    /** Parameter specifying the resource ID of the string array with the track types */
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
            + "TRACK_TYPES_RES_ID";

    /** Parameter specifying the Playlist filename, used to save and load a playlist */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX
            + "FILENAME";

    /** Parameter carrying the status of the PlaylistManager in error and not-loaded broadcasts */
    private static final String EXTRA_STATUS = EXTRA_PREFIX
            + "STATUS";

    /** Parameter specifying whether the playlist should be saved after expanding */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
            + "SAVE_AFTER_EXPANDING";

    /** Parameter specifying the maximum age of a playlist in milliseconds before it is considered stale */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
            + "MAX_AGE_MILLISECS";

    /**
     * Result actions are this prefix plus ERROR, PLAYLIST_SAVED, PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or PLAYLIST_EXPANDED, all with CATEGORY_DEFAULT. Receivers must filter
     * on the full names.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";

    /** Parameter specifying the ID of a Playlist in memory */
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
            + "PLAYLIST_ID";

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /** Set to true when the cancel action is received */
    private volatile boolean cancelled;

    /** Set while loading or saving a Playlist */
    private volatile Playlist.PlaylistLoader loader;

    /** Set while expanding a Playlist */
    private volatile Playlist.PlaylistExpander expander;

    /** The status of the PlaylistManager */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Action specifying that a Playlist should be loaded from Storage */
    private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX
            + "action.LOAD";

    /** Action specifying that a Playlist should be expanded in memory */
    private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX
            + "action.EXPAND";

    /** Action specifying that a Playlist should be saved to  Storage */
    private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX
            + "action.SAVE";

    /** Action specifying that any saving, loading or expanding should be cancelled */
    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";

    /**
     * IntentService handles queued intents one at a time on a single worker thread, so load, save
     * and expand never overlap within one instance.
     */
    public Audio61092_PlaylistManager() {
        super("Audio61092_PlaylistManager");
    }

    /** For convenience when starting the service and for defining which intents this service can respond to */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The Playlist loaded from Storage or created by expanding
     * a minimal Playlist
     */
    private static Playlist currentPlaylist;

    /**
     * Gets whether a new Playlist is being expanded
     * @param context The application context
     * @return true if the last expand request has not yet completed
     */
    static boolean isExpanding(ContextWrapper context) {
        // Status is read from preferences, so it outlives the service. If the process dies
        // mid-expand, EXPANDING stays stored until the next setStatus.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether a Playlist is being loaded or expanded
     * @param context The application context
     * @return true if the last load or expand request has not yet completed
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether a Playlist is being saved or expanded
     * @param context The application context
     * @return true if the last save or expand request has not yet completed
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the last Playlist loaded, expanded or set
     * @return The last Playlist loaded, expanded or set or null if none has yet been set
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sets the current Playlist
     * @param playlist The Playlist to set or null to clear it
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the last status written to the shared preferences
     * @param context The application context
     * @return The stored PlaylistStatus, or UNKNOWN if none has been stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException if the stored string is not a current constant
        // name.
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Creates an Intent for loading a Playlist from Storage
     * @param context A valid context
     * @param filename The playlist filename
     * @return The Intent which can be used with startService()
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Naming the component explicitly means only this service receives the intent. The action
        // selects the branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Audio61092_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check. Without this extra, onHandleIntent falls back to 86400000 ms,
        // which is 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a Playlist from Storage
     * @param filename The name of the file in application storage
     * @param maxAgeMilliSecs The maximum time permitted since saving a playlist before it
     *                        becomes stale, or 0 for no limit
     * @return The loaded playlist, or null if it could not be loaded, was stale or loading was cancelled
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        // Create a new loader and start loading and parsing
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled from another
        // thread while it runs.
        loader = new Playlist.PlaylistLoader();
        try {
            long loadStartTime = System.currentTimeMillis();
            loader.open(this, filename);

            // Exit if loading was cancelled or failed
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;

            // Time between the save and this load. For example, saved at 1000 and loaded at
            // 5000 gives a delta of 4000, which is stale when the limit is 3000.
            long delta = loadStartTime - loader.timestamp;
            // A limit of 0 or less skips the check. A negative delta, meaning the save time is
            // later than now, also counts as stale.
            if (maxAgeMilliSecs > 0L && (delta < 0L || delta > maxAgeMilliSecs)) {
                // Set the status to stale
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Successfully loaded
            playlist = loader.readPlaylist(this);
            // Status is set before AudioService is notified and before onHandleIntent
            // broadcasts.
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND rather than ERROR_LOADING. The null
            // result makes onHandleIntent broadcast PLAYLIST_NOT_LOADED carrying this status.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Sets the status and writes it to the shared preferences
     * @param status The status to set
     */
    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcast extras, and the preference copy feeds the static readers.
        this.status = status;
        // Write the status to shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREFS_STATUS, status.name());
                // commit() writes to disk before returning, on the worker thread.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message
     * @param filename The filename of the playlist being loaded or saved, or null if expanding
     * @param playlistID The playlist ID of the playlist in memory being expanded, or null if
     *                   a filename is set
     */
    private void broadcastError(String filename, String playlistID) {
        // Broadcast a message that an error occurred, with the current status
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PREFIX + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses this instance's current status, so setStatus must run before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves the playlist to a file
     * @param playlist The playlist to save
     * @param filename The name of the playlist file in Storage
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Validate the playlist
        if (playlist != null) {
            // Validate the filename
            if(filename != null && !"".equals(filename)) {
                // While SAVING, onDestroy leaves the loader running.
                setStatus(PlaylistStatus.SAVING);
                // Create a loader and save the playlist to file
                loader = new Playlist.PlaylistLoader(playlist);
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Broadcast a message that a playlist was successfully saved
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                    // Returning here skips the error path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached for a null playlist, a null or empty filename, or an IOException.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is allowed to finish when the service is destroyed. A pending or
        // running load is marked cancelled.
        if (!(status == PlaylistStatus.SAVING) &&
                loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel if instructed to do so
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Never reset on this instance. Later intents still queued here report
            // CANCELLED_LOADING, and an expand reports CANCELLED_EXPANDING.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // stopSelf() without a start id stops the service even with intents still queued.
            // onDestroy then cancels any running loader or expander.
            stopSelf();
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is set before the filename is checked, so an empty filename goes LOADING
                // then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAgeMilliSecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // The default applies only when the extra is absent. createLoadIntent always sets
                // 0.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(
                            filename, maxAgeMilliSecs);
                    // Cancellation wins over any result. An expander cancelled earlier on this
                    // instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Broadcast a message that a playlist was successfully loaded
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast, so receivers calling
                        // getCurrentPlaylist see the new playlist.
                        setCurrentPlaylist(playlist);

                        // Add the filename to the intent
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        // Add the playlist ID to the intent
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // Broadcast a message that a playlist was not loaded
                        Intent notLoadedIntent = new Intent();
                        // The status extra distinguishes STALE, NOT_FOUND and ERROR_LOADING. It
                        // stays LOADING if the loader reported failure without throwing.
                        notLoadedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Add the status to the intent
                        notLoadedIntent.putExtra(EXTRA_STATUS,
                                status.name());

                        // Add the filename to the intent
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is set here and again inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                // Save the playlist if there is one
                savePlaylist(
                        getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // EXPANDING is set before checking that there is a playlist to expand.
                setStatus(PlaylistStatus.EXPANDING);
                // Make sure a playlist is currently loaded
                final Playlist minimalPlaylist = getCurrentPlaylist();
                String playlistId = null;
                // Expansion takes its id, name and metadata from the current playlist, which must
                // come from a load or setCurrentPlaylist.
                if (minimalPlaylist != null)
                    playlistId = minimalPlaylist.id;
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Get the rest of the parameters
                final int filesResId = intent.getIntExtra(
                        EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(
                        EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename forces this to false. A null filename with the flag set
                // reaches savePlaylist, which reports ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist;

                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, minimalPlaylist.id);
                    return;
                }
                else {
                    playlist = null;
                    Resources res = getResources();
                    if (res != null) {
                        // Kept in a field so a cancel arriving on another thread can reach it.
                        expander = new Playlist.PlaylistExpander(this,
                                minimalPlaylist.id, minimalPlaylist.folder);
                        // Retrieve arrays
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The builder receives only id and name, so the remaining metadata
                        // is copied across here.
                        expander.title = minimalPlaylist.title;
                        expander.description = minimalPlaylist.description;
                        expander.author = minimalPlaylist.author;
                        expander.artwork = minimalPlaylist.artwork;

                        // Expand the minimal playlist and build a fully expanded version
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // A cancelled expander takes priority over any built playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    // Broadcast a message that a playlist was successfully expanded
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before broadcasting, so receivers can fetch the expanded playlist by
                    // its id.
                    setCurrentPlaylist(playlist);
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);

                    // Saving happens after the EXPANDED broadcast. The status then becomes SAVED
                    // or ERROR_SAVING.
                    if(saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

}
