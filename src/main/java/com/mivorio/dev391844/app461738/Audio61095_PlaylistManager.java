/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reports each outcome through LocalBroadcastManager intents, and records the latest
 * PlaylistStatus in SharedPreferences so other components can poll it through the static
 * readStatus helpers. A successful load or expansion puts its playlist in a static field, and
 * later expand and save requests read from that field, so they need a prior load or a
 * setCurrentPlaylist call. A cancel intent is handled in onStartCommand on the main thread, where
 * it sets volatile flags and cancels the loader or expander; the worker checks these after loading
 * or expanding.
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

public class Audio61095_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev391844.app461738.Audio61095.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev391844.app461738.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes it through setStatus while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the most recent load or save; savePlaylist replaces it, so a cancel that
	 * arrives during a save sets the saving loader's state.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Set by a cancel request in onStartCommand and read by the worker once a load finishes or
	 * before an expansion starts; once set, later load and expand requests in this instance report
	 * cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static so the playlist outlives this service instance, which the IntentService stops once
	 * its queue is empty, and so getCurrentPlaylist can reach it without a service reference.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	public Audio61095_PlaylistManager() {
		super("Audio61095_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader's state is not set to CANCELLED on destroy.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status, unlike the loader above.
		if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a loader or expander that the worker is still running; the cancel intent is then passed
		// to super and queued, and onHandleIntent does nothing with it.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist loadedPlaylist = null;
				// An absent or empty filename skips the loader and reports ERROR_LOADING; a null
				// filename leaves the filename extra out of the error broadcast.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// A result is broadcast only when neither the cancel flag, nor the loader, nor
					// an expander left from an earlier expansion reports cancellation; otherwise
					// the status becomes CANCELLED_LOADING even if a playlist was read.
					if ((!cancelled) && (!((playlistLoader != null) && playlistLoader.isCancelled())) && ((playlistExpander == null) || (!playlistExpander.isCancelled()))) {
						if (loadedPlaylist != null) {
							final Intent replyIntent = new Intent();
							replyIntent.setAction(ACTION_PLAYLIST_LOADED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist only on this
							// success path.
							currentPlaylist = loadedPlaylist;
							replyIntent.putExtra(EXTRA_FILENAME, filename);
							replyIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(replyIntent);
						} else {
							final Intent replyIntent = new Intent();
							replyIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING when the loader reported failure or
							// cancellation without throwing.
							replyIntent.putExtra(EXTRA_STATUS, status.name());
							replyIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(replyIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistID = null;
				boolean saveAfterExpanding = false;
				if (currentPlaylist != null) {
					playlistID = currentPlaylist.id;
					final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check because only the empty string is excluded;
					// savePlaylist later rejects null and reports ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename))
							&& (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(this, currentPlaylist.id,
									currentPlaylist.folder);
							final String[] filenames = resources.getStringArray(filesResourceID);
							final String[] titles = resources.getStringArray(titlesResourceID);
							final String[] descriptions = resources.getStringArray(descriptionsResourceID);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceID);
							// Playback order, continuous play, repeat mode and auto-play are
							// copied from the current playlist so the expanded playlist keeps
							// them.
							playlistExpander.playbackOrder = currentPlaylist.playbackOrder;
							playlistExpander.continuous = currentPlaylist.continuous;
							playlistExpander.repeatMode = currentPlaylist.repeatMode;
							playlistExpander.autoPlay = currentPlaylist.autoPlay;
							expandedPlaylist = playlistExpander.expand(filenames,
									titles, descriptions, trackTypes).build();
						}
					}
					// Cancellation is checked before the result, so a cancel during expansion
					// reports CANCELLED_EXPANDING even when expand built a playlist.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before the broadcast
						// and before the shared current playlist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						final Intent replyIntent = new Intent();
						replyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio61095_PlaylistManager.currentPlaylist = expandedPlaylist;
						replyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(replyIntent);
						if (saveAfterExpanding) {
							// The save runs after the expanded broadcast, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist; if none has been loaded, expanded or set,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		try {
			// The time is taken before opening the file, so the time spent opening does not add to
			// the computed age.
			final long time = System.currentTimeMillis();
			playlistLoader.open(this, filename);
			if (!playlistLoader.isCancelled()) {
				if (!playlistLoader.hasFailed()) {
					final long age = time - playlistLoader.timestamp;
					// A max age of zero or less accepts any timestamp; otherwise the age must lie
					// in 0..maxAgeMillis, so with the one-day default a playlist stamped two hours
					// earlier (age 7200000) is FRESH, while one stamped 25 hours earlier (age
					// 90000000) or stamped in the future is STALE and yields null.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						loadedPlaylist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						loadedPlaylist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist or a null or empty filename goes straight to the failure branch without
		// creating a loader.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is built around the given playlist and stored in the shared field, so a
			// cancel request that arrives during the save sets its state.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			try {
				playlistLoader.save(this, filename);
				success = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (success) {
			setStatus(PlaylistStatus.SAVED);
			final Intent replyIntent = new Intent();
			replyIntent.setAction(ACTION_PLAYLIST_SAVED);
			replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			replyIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(replyIntent);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sends the name of the current status field, so callers set the status first; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent replyIntent = new Intent();
		replyIntent.setAction(ACTION_ERROR);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			replyIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(replyIntent);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously on the calling thread, so the worker does not continue until
		// the status is persisted for readStatus callers.
		final SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored name is mapped back to its constant
	 * with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PREF_STATUS))) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as saving too; an expand request ends in a save when
		// EXTRA_SAVE_AFTER_EXPANDING is set and the filename is not empty.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio61095_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so a load from this intent
		// accepts the stored playlist whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components set the playlist that later expand and save requests work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getPrefix() {
		return PREFIX;
	}
}
