/*
 * Loads, expands and saves playlists on the single worker thread of an IntentService, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: a load reads a file through a Playlist.PlaylistLoader and may reject it by age,
 * an expand builds a new playlist from string-array resources with a Playlist.PlaylistExpander,
 * and a save writes a playlist back to a file. The static currentPlaylist carries a loaded or
 * expanded playlist into later expand and save requests, so those need a prior load or a
 * setCurrentPlaylist call. Each step records a PlaylistStatus in a field and in shared
 * preferences, which the static query methods read from other components. Cancel requests are
 * caught in onStartCommand on the main thread, which flags the running loader or expander and
 * stops the service.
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

public class Audio61089_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, which getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    static private final String EXTRA_PREFIX = "com.mivorio.dev391844.app461738.PlaylistManager.extra.";

    /**
     * Incoming requests and outgoing broadcasts use the same keys for the filename, playlist id
     * and status extras.
     */
    static private final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static private final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static private final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    static private final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    static private final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    static private final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static private final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * A load intent without this extra uses DEFAULT_MAX_AGE_MILLISECS, while createLoadIntent
     * passes 0 to skip the age check.
     */
    static private final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static private final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
    // max Playlist age in milliseconds - 24 hours = 1000 * 60 * 60 * 24
    static private final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
    
    /**
     * The status is kept under a single key in this private preferences file, so readStatus can
     * report it without a reference to the running service.
     */
    static private final String PREFS_NAME = "com.mivorio.dev391844.app461738.Audio61089.PlaylistManager";
    static private final String PREFS_STATUS_KEY = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy read and change these on the main thread while
	 * onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    
    /**
     * broadcastError and the not-loaded broadcast send this field's name, so setStatus must run
     * before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request; once true, every later load or expand handled by this instance
     * ends as cancelled.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Builds an explicit intent for this service; the 0 max age means the file loads however old
     * its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio61089_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // A max age of 0 disables the age check
        return intent;
    }
    
    // The playlist last loaded, or its expanded version once it has been expanded.
    private static Playlist currentPlaylist;
    
    public Audio61089_PlaylistManager() {
        super("Audio61089_PlaylistManager");
    }
        
    /**
     * Returns a playlist only on the fresh path, which also notifies AudioService; a stale,
     * missing, unreadable, cancelled or failed load returns null. If the loader reports cancelled
     * or failed after open, no status is set here and it stays as the caller left it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        
        PlaylistStatus statusError = null;
        
        loader = new Playlist.PlaylistLoader();
        try {
        	// The age is measured from this moment, taken before the file is opened.
        	long now = System.currentTimeMillis();
        	
            loader.open(this, filename);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                // With the default limit of 86400000, a save 90000000 ms old is stale; a negative
                // difference, from a timestamp in the future, also counts as stale.
                long timeSinceSaveMillisecs = now - loader.timestamp;
                
                // A max age of zero or less skips the check, so any readable playlist is fresh.
                if (maxAgeInMillisecs > 0
                        && (timeSinceSaveMillisecs < 0 || timeSinceSaveMillisecs > maxAgeInMillisecs)) {
                    setStatus(PlaylistStatus.STALE);                        
                }
                else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } 
        
        catch (FileNotFoundException e) {
            // This catch must stay before the IOException one because FileNotFoundException is a
            // subclass of it.
            statusError = PlaylistStatus.NOT_FOUND;
        } 
        catch (IOException e) {
            e.printStackTrace();  
            statusError = PlaylistStatus.ERROR_LOADING;
        }
        // Errors are written once here so both exception paths share the same status update.
        if (statusError != null) {
            setStatus(statusError);
        }
        
        return playlist;
    }
    
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
        
    /**
     * Gives UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
     * the stored text names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The field is static, so the playlist set here is the input for the next expand or save in
     * any instance within the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
     * error broadcast, as does an IOException; the early return keeps a successful save off that
     * path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            // Replacing the loader field lets a cancel request reach it, though onDestroy leaves
            // it alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);                    
                intent.putExtra(EXTRA_FILENAME, filename);     
                
                broadcastManager.sendBroadcast(intent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();                
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(PREFS_STATUS_KEY, status.name());
                // commit writes synchronously, so a reader of the preferences sees the new status
                // before any broadcast sent after this call.
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name, so callers set the error status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);        
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper without the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    } 
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    } 
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
	    // A loader still running or pending is marked cancelled, unless a save is in progress.
	    if (status != PlaylistStatus.SAVING && loader != null) {
	    	if (loader.isRunning() || loader.isPending()) {
	    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    	}
	    }
	    if (expander != null) {
	    	if (expander.isRunning() || expander.isPending()) {
	    		expander.cancel();
	    	}
	    }
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                
                // An empty or missing filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist =  loadPlaylist(filename, maxAgeMillisecs);
                    // The service flag, the loader and any expander left from an earlier expand
                    // are all checked, so a cancel on any of them reports this load as cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // currentPlaylist is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);                             
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                        else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, or LOADING when the loader was cancelled or failed
                            // without a status change.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);      
                            broadcastManager.sendBroadcast(notLoadedIntent);                                     
                        }
                    }
                    else {
                        // Loading was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } 
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Reads the static field once so the whole expand works on one playlist even if it
                // is replaced meanwhile.
                final Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist != null) {
                    final String inputPlaylistId = inputPlaylist.id;
                    // A missing resource id extra gives 0, which getStringArray cannot resolve and
                    // answers with Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test when the flag is set, and savePlaylist then
                    // rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expandedPlaylist = null;
                    
                    // This check runs before any expander exists, so only the service flag can
                    // stop the expand here.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    }
                    else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before the long expand call so a
                            // cancel request can reach it while it runs.
                            expander = new Playlist.PlaylistExpander(this, inputPlaylist.id, inputPlaylist.folder);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            expander.link = inputPlaylist.link;
                            expander.author = inputPlaylist.author;
                            
                            // Reuse the input Playlist's data.
                            expander.description = inputPlaylist.description;                                
                            expander.artwork = inputPlaylist.artwork;
                            
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // expander is null only when getResources returned null, and then
                    // expandedPlaylist is null too, giving ERROR_EXPANDING.
                    if (expander == null || !expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);                            
                            
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            
                            // Replacing currentPlaylist makes a later save write the expanded
                            // playlist, not the one loaded.
                            currentPlaylist = expandedPlaylist;
                            
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);             
                            broadcastManager.sendBroadcast(expandedIntent);
                            // Saving comes after the expanded broadcast, so the EXPANDED status is
                            // then overwritten by SAVING and SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, inputPlaylistId);
                        }
                    }
                    else {
                        // Expanding was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its inputs are valid; otherwise
                // ERROR_SAVING follows.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation already in onStartCommand(). 
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier request.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Cancel current activity
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                	expander.cancel();
                }
                
                // Stop this Service immediately
                stopSelf();
            }
        }
        
        // The cancel intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
