/*
 * Runs playlist work one intent at a time on IntentService's worker thread. LOAD reads a saved
 * playlist if it is not too old, EXPAND builds a playlist from string-array resources on top of
 * the current one, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts, and each step stores a PlaylistStatus both in a field and in private
 * SharedPreferences, where the static helpers read it. The static current playlist is shared with
 * callers. CANCEL is acted on in onStartCommand, on the main thread, by flagging the active loader
 * or expander.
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

public class Audio61078_PlaylistManager extends IntentService {
	/**
	 * Set only by a CANCEL intent and never reset, so it stays set for the rest of this service
	 * instance.
	 */
	private volatile boolean					cancelled;
	/**
	 * These fields are volatile because onStartCommand and onDestroy read them on the main thread
	 * while onHandleIntent assigns and uses them on the worker thread.
	 */
	private	volatile Playlist.PlaylistLoader	playlistLoader;
	private volatile Playlist.PlaylistExpander	playlistExpander;
	private volatile PlaylistStatus				status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives the service. It is replaced only after a successful load or expand,
	 * or through setCurrentPlaylist.
	 */
	private static Playlist						currentPlaylist;
	private LocalBroadcastManager				broadcaster;

	public Audio61078_PlaylistManager() {
		super("Audio61078_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String	action = intent.getAction();

			if ("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String	filename = intent.getStringExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME");
				// The default max age is one day in milliseconds. createLoadIntent passes 0, which
				// turns the age check off in loadPlaylist.
				final long		maxAge = intent.getLongExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// broadcastError adds the filename extra only when the name is not null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist	playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked after loading, so a playlist read while CANCEL arrived
				// is dropped rather than published.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
					
				// With no cancellation, a null playlist means STALE, NOT_FOUND or ERROR_LOADING,
				// or LOADING if the open itself failed. The status extra carries which one.
				if (playlist != null) {
					Intent	i = new Intent();
					i.setAction("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Set before the broadcast so that receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = playlist;
					
					i.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

					broadcaster.sendBroadcast(i);
				} else {
					Intent	i = new Intent();
					i.setAction("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS", status.name());
					i.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(i);
				}
			} else if ("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist	playlist = null;

				// The current playlist is read once, so a concurrent setCurrentPlaylist cannot
				// change what gets expanded.
				Playlist	oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String playlistId = oldPlaylist.id;
					final int	filesResID = intent.getIntExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILES_RES_ID", 0);
					final int	titlesResID = intent.getIntExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TITLES_RES_ID", 0); 
					final int	descriptionsResID = intent.getIntExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); 
					final int	trackTypesResID = intent.getIntExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); 
					final String	saveFilename = intent.getStringExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME");
					// Saving afterwards needs the flag and a filename other than the empty string.
					// A null filename passes this check, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean	saveAfter = !"".equals(saveFilename) && 
											intent.getBooleanExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources	r = getResources();
						if (r != null) {
							// The expander is stored in the field before expand runs, so
							// onStartCommand and onDestroy can cancel it while it works.
							playlistExpander = new Playlist.PlaylistExpander(this, oldPlaylist.id, oldPlaylist.folder);
							final String[]	filesArray = r.getStringArray(filesResID);
							final String[]	titlesArray = r.getStringArray(titlesResID);
							final String[]	descriptionsArray = r.getStringArray(descriptionsResID);
							final String[]	trackTypesArray = r.getStringArray(trackTypesResID);
							Playlist.PlaylistExpander	expander = playlistExpander;
							// Album-level metadata is copied from the old playlist so the expanded
							// one keeps it.
							expander.artist = oldPlaylist.artist;
							expander.album = oldPlaylist.album;
							expander.artwork = oldPlaylist.artwork;
							expander.genre = oldPlaylist.genre;
							playlist = expander
									.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray)
									.build();
						}
					}

					// This checks for cancellation made while expand was running.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
			    		AudioService.onPlaylistExpanded(playlist);

						Intent	i = new Intent();
						i.setAction("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						i.addCategory(Intent.CATEGORY_DEFAULT);

						currentPlaylist = playlist;

						i.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcaster.sendBroadcast(i);
			    		// Saving happens after the EXPANDED broadcast. savePlaylist then moves the
			    		// status on to SAVING, then SAVED or ERROR_SAVING.
			    		if (saveAfter) {
			    			savePlaylist(playlist, saveFilename);
			    		}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// EXPAND with no current playlist is an error that carries neither a filename
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If there is no current playlist or no filename, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        if (intent != null) {
        	// Handled here because the worker thread is busy with the running intent. This runs on
        	// the main thread and flags the work in progress.
        	if ("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
        		cancelled = true;
        		if (playlistLoader != null) {
        			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		if (playlistExpander != null) {
        			playlistExpander.cancel();
        		}
        		stopSelf();
        	}
        }
    	// Every intent, CANCEL included, is still queued through IntentService, and onHandleIntent
    	// does nothing for CANCEL.
    	return (super.onStartCommand(intent, flags, startId));
    }
    
    @Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
	public void onDestroy() {
		// A loader used for saving is left alone so that teardown does not cancel a save. A
		// running or pending load is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

    /**
     * Opens the file to learn its timestamp and reads the full playlist only if it is fresh
     * enough. It returns null on cancel, failure, staleness or an exception, and leaves the reason
     * in status.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist	playlist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		try {
			final long	now = System.currentTimeMillis();

			playlistLoader.open(this, filename);
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				// Cancelled or failed whilst opening, don't do anything...
				return (playlist);
			} else {
				// Example: with maxAge 86400000, a timestamp 25 hours old gives an age of
				// 90000000, over the limit, so STALE. A timestamp in the future also counts as
				// stale. A maxAge of 0 or less skips the check.
				final long age =  now - playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = playlistLoader.readPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException x) {
			// A missing file gives NOT_FOUND rather than an error. This catch must stay ahead of
			// the IOException one, because FileNotFoundException is its subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return (playlist);
    }

    private void savePlaylist(Playlist playlist, final String filename) {
    	boolean		error = false;
    	if (playlist != null) {
    		if (filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				// Replaces the loader field, so onDestroy finds status SAVING and does not cancel
				// it.
				playlistLoader = new Playlist.PlaylistLoader(playlist);
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent	i = new Intent();
					i.setAction("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.broadcast.PLAYLIST_SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(i);
				} catch (IOException x) {
					x.printStackTrace();
					error = true;
				}
			} else {
				error = true;
			}
		} else {
			error = true;
		}
    	// Every failure path ends here with ERROR_SAVING: a null playlist, a null or empty
    	// filename, or an IOException.
    	if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	}
    }

	/**
	 * commit writes synchronously, so the status is already stored where getStatus reads it before
	 * any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences	prefs = getSharedPreferences("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor	editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
    
	private void broadcastError(final String filename, final String playlistId) {
		Intent	i = new Intent();
		i.setAction("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Each error broadcast carries the current status so receivers can tell load, expand, save
		// and cancel failures apart.
		i.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(i);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent	i = new Intent("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.action.LOAD", null,
				context, Audio61078_PlaylistManager.class);
		i.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check, so this intent loads the file however old
		// it is.
		i.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return (i);
	}

	/**
	 * Matches the start of every action and broadcast string used here. It does not match the
	 * extra keys.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev391844.app461738.Audio61078.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the stored status rather than the instance field, so it works with no service running.
	 * It returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus	result = PlaylistStatus.UNKNOWN;
		SharedPreferences	prefs = context.getSharedPreferences("com.mivorio.dev391844.app461738.Audio61078.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result =  PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return (result);
	}

	static Playlist getCurrentPlaylist() {
		return (currentPlaylist);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus	status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus	status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
