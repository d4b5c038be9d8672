/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request records its progress as a
 * PlaylistStatus. The status is kept both in a field and in private shared preferences, so the
 * static query helpers can read it from any ContextWrapper without holding the service. A loaded
 * or expanded playlist is kept in a static field, and EXPAND and SAVE take that field as their
 * input, so a LOAD or a setLastPlaylist call must come first. A CANCEL intent is handled in
 * onStartCommand on the main thread: it marks the service cancelled and cancels the active loader
 * and expander, which the worker checks between steps.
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

public class Audio61088_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives any single service instance. It is written on a successful LOAD or
     * EXPAND and read by EXPAND and SAVE.
     */
    private static Playlist lastPlaylist;
    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile.
     * Nothing here resets it, so any later LOAD or EXPAND handled by the same instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each EXPAND and kept in a field so onStartCommand and onDestroy can cancel it
     * from another thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each load or save; onStartCommand and onDestroy mark it cancelled by writing
     * its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the persisted status; broadcastError reads its name from here.
     */
    private volatile PlaylistStatus status;
    
    public Audio61088_PlaylistManager() {
        super("Audio61088_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
     * onHandleIntent would default to 86400000 ms, which is one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.action.LOAD", null, context, Audio61088_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * The current time is taken before open, so the age is measured from the start of the request.
     * Example: with maxAge 86400000 and a timestamp 90000000 ms old, age exceeds maxAge, the
     * status becomes STALE and null is returned. If the loader reports cancelled or failed, null
     * is returned and the status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus failedStatus;
        try {
            final long currentTimeMillis = System.currentTimeMillis();
            this.loader.open(this, filename);
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                final long age = currentTimeMillis - this.loader.timestamp;
                // a positive maximum age rejects saved playlists that are too old or dated in the future
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.loader.readPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here; the loaded broadcast is sent later
                // by onHandleIntent.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            return playlist;
        }
        catch (FileNotFoundException ex) {
            failedStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ex) {
            ex.printStackTrace();
            failedStatus = PlaylistStatus.ERROR_LOADING;
        }
        this.setStatus(failedStatus);
        return playlist;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a constant
     * name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager", MODE_PRIVATE);
        PlaylistStatus playlistStatus;
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        else {
            playlistStatus = PlaylistStatus.UNKNOWN;
        }
        return playlistStatus;
    }
    
    public static String getPrefix() {
        return "com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.";
    }
    
    static void setLastPlaylist(final Playlist lastPlaylist) {
        Audio61088_PlaylistManager.lastPlaylist = lastPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename is reported as ERROR_SAVING without touching
     * storage. On success, the filename is broadcast so receivers can tell which save finished.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader now wraps the playlist being saved. onDestroy skips cancelling it while
            // the status is SAVING, so a save in progress is not interrupted by teardown.
            this.loader = new Playlist.PlaylistLoader(playlist);
            try {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", filename);
                this.localBroadcastManager.sendBroadcast(intent);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                this.broadcastError(filename, null);
            }
        }
    }
    
    /**
     * commit writes synchronously, so a readStatus call right after this returns already sees the
     * new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The status extra comes from the field, so every caller sets the failure status just before
     * calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLastPlaylist() {
        return Audio61088_PlaylistManager.lastPlaylist;
    }
    
    /**
     * All three helpers read only the persisted status, so they reflect the last setStatus of
     * whichever instance wrote it.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; onCreate is called before onStartCommand and before any
        // intent reaches onHandleIntent.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // The loader is cancelled only while it is running or pending and no save is under way.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a one-day limit; createLoadIntent instead
                // passes 0 to turn the limit off.
                final long maxAge = intent.getLongExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // A cancel that arrives during loading wins even over a successful load, which
                    // is then reported as CANCELLED_LOADING rather than loaded.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers that call getLastPlaylist
                            // get this playlist.
                            Audio61088_PlaylistManager.lastPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.localBroadcastManager.sendBroadcast(loadedIntent);
                        }
                        else {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
                            // when the loader itself reported cancel or failure.
                            notLoadedIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS", this.status.name());
                            notLoadedIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", filename);
                            this.localBroadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
            }
            else if ("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist lastPlaylist = Audio61088_PlaylistManager.lastPlaylist;
                if (lastPlaylist != null) {
                    final String playlistId = lastPlaylist.id;
                    // A missing extra leaves 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns off saving here. A null filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, lastPlaylist.id);
                        return;
                    }
                    else {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Stored in the field before expand runs, so a CANCEL arriving during
                            // the expansion can reach it.
                            this.expander = new Playlist.PlaylistExpander(this, lastPlaylist.id, lastPlaylist.folder);
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistExpander currentExpander = this.expander;
                            currentExpander.description = lastPlaylist.description;
                            currentExpander.copyright = lastPlaylist.copyright;
                            currentExpander.author = lastPlaylist.author;
                            currentExpander.artwork = lastPlaylist.artwork;
                            expandedPlaylist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    // Cancellation is checked before the result, so a playlist built after a
                    // cancel is dropped.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaces the stored playlist so a later SAVE writes the expanded
                        // version.
                        Audio61088_PlaylistManager.lastPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.localBroadcastManager.sendBroadcast(expandedIntent);
                        // Runs on the same worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING before the next queued intent
                        // is handled.
                        if (saveAfterExpanding) {
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist was last stored, which may be null. savePlaylist then
                // reports ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio61088_PlaylistManager.lastPlaylist, intent.getStringExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is acted on in onStartCommand.
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread while the worker may still be busy, so it can stop an
        // in-progress load or expand. The intent is still passed to super, which queues it, and
        // onHandleIntent then ignores it.
        if (intent != null && "com.mivorio.dev391844.app461738.Audio61088.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
