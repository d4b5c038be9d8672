/*
 * An IntentService that loads a playlist from a file, expands the current playlist from
 * string-array resources, or saves it. Each intent is handled in turn on a worker thread, and each
 * outcome is reported through local broadcasts. Progress is also written as a PlaylistStatus name
 * to private SharedPreferences, so other components can query it through the static helpers
 * without binding. The playlist produced by a load or an expansion goes into a static field, and
 * EXPAND and SAVE take their input from it, so they need a prior successful LOAD or a
 * setCurrentPlaylist call. CANCEL is acted on in onStartCommand, which flags whatever loader or
 * expander is running.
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
 * A service that loads or expands a playlist and then optionally saves it.
 */
public class Audio61097_PlaylistManager extends IntentService {

	// intent actions
	static final String ACTION_LOAD = "com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.action.CANCEL";

	// broadcast intent actions - request or results
	static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.ERROR";

	// intent extras
	static final String EXTRA_FILENAME = "com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app461738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader so cancellation and onDestroy can reach a job in progress;
	 * savePlaylist also stores its loader here.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last value passed to setStatus, which the error and not-loaded
	 * broadcasts send as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives the service instance between intents; EXPAND and SAVE read it as
	 * their input.
	 */
	private static Playlist currentPlaylist;

	public Audio61097_PlaylistManager() {
		super("Audio61097_PlaylistManager");
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call even when
	 * the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Same prefix as the action strings and the preferences file name; the extras keys use a
	 * prefix without the Audio61097 part.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.";
	}


	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs at once on the main thread, while
		// onHandleIntent would only see CANCEL after the current job finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			if (expander != null)
				expander.cancel();

			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// The loader is skipped while SAVING because savePlaylist reuses this field, so destroying
		// the service does not mark a save as cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}


	/**
	 * A max age of 0 disables the staleness check in loadPlaylist; an intent without this extra
	 * gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio61097_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 86400000 ms is 24 hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A null or empty name reports ERROR_LOADING without opening anything.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation takes precedence over a result: a playlist read before the
					// cancel arrived is not broadcast, although loadPlaylist has already passed it
					// to AudioService.onPlaylistLoaded.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null)
						broadcastPlaylistLoaded(filename, playlist);
					else
						broadcastPlaylistNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Takes a snapshot, so a later setCurrentPlaylist call does not change this job's
				// input.
				Playlist unexpandedPlaylist = currentPlaylist;
				if (unexpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = unexpandedPlaylist.id;

					// All four ids must be supplied; getStringArray throws
					// Resources.NotFoundException for an id that is not found, including the
					// default 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save happens only when the flag is set and the name is not empty; a null
					// name passes this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						Resources r = getResources();
						if (r == null)
							playlist = null;
						else {
							// Stored in the field before the long expand call, so a CANCEL
							// arriving meanwhile can reach it.
							expander = new Playlist.PlaylistExpander(this, unexpandedPlaylist.id, unexpandedPlaylist.folder);
							String[] filesResArray = r.getStringArray(filesResId);
							String[] titlesResArray = r.getStringArray(titlesResId);
							String[] descriptionsResArray = r.getStringArray(descriptionsResId);
							String[] trackTypesResArray = r.getStringArray(trackTypesResId);
							// The expanded playlist inherits the metadata of the unexpanded one.
							expander.artist = unexpandedPlaylist.artist;
							expander.artwork = unexpandedPlaylist.artwork;
							expander.album = unexpandedPlaylist.album;
							expander.genre = unexpandedPlaylist.genre;
							playlist = expander.expand(filesResArray, titlesResArray, descriptionsResArray, trackTypesResArray).build();
						}
					}

					// Checked before the result, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the broadcast makes the playlist
						// current, and the save runs last.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}

			} else if (ACTION_SAVE.equals(action)) {
				// A null current playlist or an empty filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Handle action LOAD in the provided context.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		// A new loader is made for each load and published to the field for cancellation.
		loader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before opening, so time spent in open does not add to the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			// When the loader is cancelled or has failed, the result is null and no status is set
			// here.
			if (!loader.isCancelled() && !loader.hasFailed()) {
				long savedAt = loader.timestamp;
				long playlistAgeMillis = now - savedAt;
				// With the default max age of 86400000 ms, a file saved 25 hours ago has an age of
				// 90000000 ms and is STALE. A timestamp in the future (negative age) is also
				// STALE, and a max age of 0 always reads.
				if (maxAgeMillis > 0L && (playlistAgeMillis < 0L || playlistAgeMillis > maxAgeMillis))
					setStatus(PlaylistStatus.STALE);
				else {
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// Caught before IOException because FileNotFoundException is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Starts true, so every path that does not reach a successful save reports ERROR_SAVING: a
		// null playlist, a null or empty name, or an IOException.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist in a loader that does the writing; this replaces any loader left
			// from an earlier load.
			loader = new Playlist.PlaylistLoader(playlist);

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				error = false;
			} catch (IOException ioex) {
				ioex.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call from another component right after this
	 * returns sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers supply the playlist that a later EXPAND or SAVE will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * (Re)broadcasts an intent to advise subscribers on playlist loaded
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Broadcasting also makes this the current playlist, so a following EXPAND or SAVE
			// uses it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * (Re)broadcasts an intent to advise subscribers on playlist not loaded
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing loaded, for example STALE or NOT_FOUND.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * (Re)broadcasts an intent to advise subscribers on expansion complete
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the unexpanded one as current.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * (Re)broadcasts an intent to advise subscribers on playlist saved
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * (Re)broadcasts an intent to advise subscribers on an error
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so receivers get the cause, such as
		// CANCELLED_EXPANDING or ERROR_SAVING; the filename and id extras are added only when
		// given.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

}
