/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The resulting playlist is kept in a static current playlist that other classes read through the
 * static getters. Each step's status goes into a volatile field and is also committed to private
 * shared preferences, so other components can query it through readStatus and the isLoading,
 * isExpanding and isSaving helpers. Results go out as local broadcasts: loaded, not loaded,
 * expanded, saved, or a generic error carrying the status name. A CANCEL request is caught in
 * onStartCommand on the main thread, so it can flag and stop the loader or expander while a queued
 * request is still running. Expanding needs a current playlist set by an earlier load or
 * setCurrentPlaylist, and saving writes whatever playlist is current.
 */
package com.mivorio.dev391844.app461738;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist manager service.
 */
public class Audio61090_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus. It is volatile because onDestroy and onStartCommand read it
     * on the main thread while onHandleIntent writes it on the worker thread. It is copied into
     * every error and not-loaded broadcast as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and never reset in this class, so after one cancel every later LOAD
     * or EXPAND handled by this service instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Obtained in onCreate; every result broadcast is sent through it, so only receivers
     * registered in this app get them.
     */
    private LocalBroadcastManager broadcaster;
    
    // Background objects
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Replaced on each EXPAND and kept in a field so that onStartCommand and onDestroy, on the
     * main thread, can cancel the one currently running.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static so it outlives a single service instance and can be read by other classes. It is
     * replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
	
    // Constant strings used as keys in intents and as the status prefs name
    private static final String ACTION_PREFIX = "com.mivorio.dev391844.app461738.Audio61090.PlaylistManager.";
    /**
     * Extra keys use a different prefix from actions (no Audio61090 segment), so receivers must
     * build extra names from this constant, not from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app461738.PlaylistManager.";
    /**
     * Names the shared preferences file that holds the persisted status under STATUS_KEY.
     */
    private static final String PREFS_NAME = "com.mivorio.dev391844.app461738.Audio61090.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * The name given to super is used for the worker thread that runs onHandleIntent.
     */
    public Audio61090_PlaylistManager() {
        super("Audio61090_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up before any intent is handled, because every branch of onHandleIntent may
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader field also holds the saver during a save (see savePlaylist), so it is only marked
     * cancelled when the status is not SAVING. The expander is cancelled regardless of status.
     */
    @Override
    public void onDestroy() {
        // If there is an active loader or expander, stop it.
        if (status != PlaylistStatus.SAVING) {  // Can't interrupt saving
            // Only a running or pending loader is marked, so a finished loader keeps its own
            // completed or failed state.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Set volatile cancel flag (dealt with in onHandleIntent).
        if (intent != null) {
            // CANCEL is caught here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would queue it behind the request it is meant to stop.
            if (ACTION_PREFIX.concat("action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                
                if (expander != null) {
                    expander.cancel();
                }
                
                // Asks the service to stop; onDestroy then repeats the cancellation of any loader
                // or expander still active.
                stopSelf();
            }
        }
        
        // The CANCEL intent is still handed to super, so it also reaches onHandleIntent later,
        // where that branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PREFIX.concat("action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Load input string
                String filename = intent.getStringExtra(EXTRA_PREFIX.concat("extra.FILENAME"));
                
                // Get optional parameters (default maximum age: one day)
                long maxLoadAgeMillis = intent.getLongExtra(
                        EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS"), 86400000L);
                
                // Filename must not be null or an empty string.
                if (filename == null || "".equals(filename)) {
                    // A null filename adds no FILENAME extra to the error broadcast, because
                    // broadcastError skips null values.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                // Load the playlist (start the loader and get its result).
                Playlist newList = loadPlaylist(filename, maxLoadAgeMillis);
                
                // Checked after loading, so a cancel that arrives mid-load discards even a
                // non-null result, and the current playlist is left as it was. AudioService may
                // already have been given that list inside loadPlaylist.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null list means the file was stale, missing, unreadable or stopped by the
                // loader. The status tells which; it stays LOADING when the loader reports failure
                // without throwing.
                if (newList != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PREFIX.concat("broadcast.PLAYLIST_LOADED"));
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is replaced before the broadcast, so a receiver that
                    // calls getCurrentPlaylist sees the new list.
                    currentPlaylist = newList;
                    localIntent.putExtra(EXTRA_PREFIX.concat("extra.FILENAME"), filename);
                    localIntent.putExtra(EXTRA_PREFIX.concat("extra.PLAYLIST_ID"), 
                            newList.id);
                    broadcaster.sendBroadcast(localIntent);
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PREFIX.concat("broadcast.PLAYLIST_NOT_LOADED"));
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_PREFIX.concat("extra.STATUS"), status.name());
                    localIntent.putExtra(EXTRA_PREFIX.concat("extra.FILENAME"), filename);
                    broadcaster.sendBroadcast(localIntent);
                }
                
            } else if (ACTION_PREFIX.concat("action.EXPAND").equals(action)) {
                // Expansion builds a new playlist from string-array resources named by id, plus
                // the current playlist's id, folder and metadata.
                setStatus(PlaylistStatus.EXPANDING);

                // Get final playlist to expand from current
                final Playlist playlist = currentPlaylist;
                // With no current playlist, the error broadcast carries neither a filename nor a
                // playlist id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured here so the later cancel and error broadcasts can carry it
                // after the expander has run.
                String listId = playlist.id;
                
                // Get input parameters
                final int filesResId = intent.getIntExtra(EXTRA_PREFIX.concat("extra.FILES_RES_ID"), 0);
                final int titlesResId = intent.getIntExtra(EXTRA_PREFIX.concat("extra.TITLES_RES_ID"), 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX.concat("extra.DESCRIPTIONS_RES_ID"), 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX.concat("extra.TRACK_TYPES_RES_ID"), 0);
                
                // Optional filename is used for saving
                final String filename = intent.getStringExtra(EXTRA_PREFIX.concat("extra.FILENAME"));

                // Indicator flagging whether the playlist should be saved after expanding
                final boolean savePlaylist = (!"".equals(filename)) &&
                		intent.getBooleanExtra(EXTRA_PREFIX.concat("extra.SAVE_AFTER_EXPANDING"), false);
                
                // Call the expander
                Playlist expandedList;
                // This is the same cancelled flag, so a CANCEL received during an earlier request
                // also stops this one before the expander is built.
                if (cancelled) {
                    // Cancelled before starting to expand
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else { // Run the expander
                    Resources resources = getResources();
                    // With no resources, expandedList stays null and the request falls through to
                    // ERROR_EXPANDING below.
                    if (resources == null) {
                    	expandedList = null;
                    } else {
	                    // The new expander is stored in the field before expand runs, so a CANCEL
	                    // arriving meanwhile can reach it.
	                    expander = new Playlist.PlaylistExpander(this, playlist.id,
	                    		playlist.folder);
	                    String[] files = resources.getStringArray(filesResId); 
	                    String[] titles = resources.getStringArray(titlesResId); 
	                    String[] descriptions = resources.getStringArray(descriptionsResId); 
	                    String[] trackTypes = resources.getStringArray(trackTypesResId); 
	                    // Title, author, description and artwork are copied from the current
	                    // playlist. The four resource arrays are passed in together as parallel
	                    // inputs for expand.
	                    expander.title = playlist.title;
	                    expander.author = playlist.author;
	                    expander.description = playlist.description;
	                    expander.artwork = playlist.artwork;
	                    expandedList = expander.expand(
	                    		files, titles, descriptions, trackTypes).build();
                    }
                }

                // Covers a cancel during expand, even when the expander still returned a list;
                // that list is then discarded.
                if (expander != null && expander.isCancelled()) {
                    // Cancelled during expand
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, listId);
                    return;
                }

                // AudioService is told first, then the current playlist is replaced and
                // PLAYLIST_EXPANDED is sent. Any save runs after that, so PLAYLIST_SAVED, or a
                // save error, follows the expanded broadcast.
                if (expandedList != null) {
                    // Expanded list available. Set new "current" playlist
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedList);
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_PREFIX.concat("broadcast.PLAYLIST_EXPANDED"));
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedList;
                    localIntent.putExtra(EXTRA_PREFIX.concat("extra.PLAYLIST_ID"), expandedList.id);
                    broadcaster.sendBroadcast(localIntent);
                    // Save if required
                    if (savePlaylist) {
                    	// A missing filename still passes the flag test above, because only the
                    	// empty string is excluded. savePlaylist then reports ERROR_SAVING.
                    	savePlaylist(expandedList, filename);
                    }
                } else {
                    // No expanded list available.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, listId);
                }
                
            } else if (ACTION_PREFIX.concat("action.SAVE").equals(action)) {
                // Status becomes SAVING before validation, so onDestroy will not cancel the saver
                // that savePlaylist puts in the loader field.
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist to the specified file
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX.concat("extra.FILENAME")));
                
            } else if (ACTION_PREFIX.concat("action.CANCEL").equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Load the playlist.
     */
    private Playlist loadPlaylist(String filename, long maxLoadAgeMillis) {
        // Stays null unless the file opens, is not cancelled or failed, and passes the age check.
        Playlist newList = null;

    	// Stored in the field before open, so onStartCommand or onDestroy can mark it cancelled
    	// while open is in progress.
    	loader = new Playlist.PlaylistLoader();

        // Load the specified playlist
        try {
            // Taken before open, so age is measured from the start of the request, not from the
            // end of the read.
            long loadTime = System.currentTimeMillis();
            loader.open(this, filename);
            
            // On cancel or failure the status is left as LOADING here; the caller's cancel check
            // or not-loaded broadcast deals with it.
            if (loader.isCancelled() || loader.hasFailed()) {
            	// Cancelled or failed during load
            } else {
	            // Loaded
	            long ageMillis = loadTime - loader.timestamp;
	            // Worked example: with the default limit of 86400000 ms and a timestamp 90000000
	            // ms before loadTime, the age exceeds the limit, giving STALE and a null result. A
	            // timestamp in the future gives a negative age and is also STALE. A limit of 0, as
	            // createLoadIntent sets, skips the check.
	            if (maxLoadAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxLoadAgeMillis)) {
	                setStatus(PlaylistStatus.STALE);
	            } else {
	                // Use the loaded playlist.
	                newList = loader.readPlaylist(this);
	                // The status is FRESH and AudioService gets the list here, before
	                // onHandleIntent checks for cancellation.
	                setStatus(PlaylistStatus.FRESH);
					
	                // Pass the new playlist to the AudioService
					AudioService.onPlaylistLoaded(newList);
	            }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for NOT_FOUND to be reported apart from other read errors.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return newList;
    }

    /**
     * Save the playlist to a local file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	// A null playlist, or a null or empty filename, gives ERROR_SAVING with no loader created.
    	if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
    	} else {

	        // Set again here because EXPAND reaches this method without going through the SAVE
	        // branch.
	        setStatus(PlaylistStatus.SAVING);
	
	        // Save the specified playlist
	        loader = new Playlist.PlaylistLoader(playlist);
	        
	        try {
	            // A PLAYLIST_SAVED broadcast is sent only when save returns without an
	            // IOException.
	            loader.save(this, filename);
	
	            // Saved successfully
	            setStatus(PlaylistStatus.SAVED);
	            
	            Intent localIntent = new Intent();
	            localIntent.setAction(ACTION_PREFIX.concat("broadcast.PLAYLIST_SAVED"));
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            localIntent.putExtra(EXTRA_PREFIX.concat("extra.FILENAME"), filename);
	            broadcaster.sendBroadcast(localIntent);
	        } catch (IOException e) {
	            e.printStackTrace();
	            setStatus(PlaylistStatus.ERROR_SAVING);
	            broadcastError(filename, null);
	        }
    	}
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, so any component can call it. It also returns true while
     * expanding.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Also returns true during EXPANDING, as well as SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = readStatus(contextWrapper);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio61090_PlaylistManager.currentPlaylist = playlist;
    }


    // ------------------------------------------------------------------------
    
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set first so broadcasts see the new value. commit writes synchronously,
        // which blocks the worker thread, not the main thread.
        status = newStatus;
        SharedPreferences statusStore = getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);
        if (statusStore != null) {
            SharedPreferences.Editor statusEditor = statusStore.edit();
            if (statusEditor != null) {
                statusEditor.putString(STATUS_KEY, newStatus.name());
                statusEditor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when nothing was ever stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
        
        SharedPreferences statusStore = contextWrapper.getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);
        if (statusStore != null && statusStore.contains(STATUS_KEY)) {
            currentStatus = PlaylistStatus.valueOf(
                statusStore.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return currentStatus;
    }

    /**
     * The max-age extra is 0, which turns off the staleness check in loadPlaylist, so the file is
     * used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX.concat("action.LOAD"),
                null, context, Audio61090_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX.concat("extra.FILENAME"),
                        filename);
        intent.putExtra(EXTRA_PREFIX.concat("extra.MAX_AGE_MILLISECS"),
                0L);
        return intent;
    }
    
    /**
     * The current status name is always included; the filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PREFIX.concat("broadcast.ERROR"));
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_PREFIX.concat("extra.STATUS"), status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_PREFIX.concat("extra.FILENAME"), filename);
        }
        if (playlistId != null) {
        	localIntent.putExtra(EXTRA_PREFIX.concat("extra.PLAYLIST_ID"), playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }
}
