/*
 * Runs playlist loading, expanding and saving as queued background requests, and reports each
 * outcome through local broadcasts. A load reads a playlist file and checks its age. An expand
 * builds a bigger playlist from string-array resources, copying the metadata of the last playlist.
 * A save writes the last playlist to a file. The last playlist is held in a static field that
 * links load, expand and save. Each status change is also stored in shared preferences so other
 * components can poll it, and a cancel request acts at once by flagging the loader, expander and
 * service.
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

public class Audio61093_PlaylistManager extends IntentService
{

	/**
	 * Extra keys use this prefix, which lacks the Audio61093 segment that the action and broadcast
	 * prefixes carry.
	 */
	private static final String EXTRA_BASENAME = "com.mivorio.dev391844.app461738.PlaylistManager.extra.";
	public static final String ACTION_BASENAME = "com.mivorio.dev391844.app461738.Audio61093.PlaylistManager.action.";
	private static final String BROADCAST_BASENAME = "com.mivorio.dev391844.app461738.Audio61093.PlaylistManager.broadcast.";
	/**
	 * Default maximum cache age in milliseconds, which is 24 hours (24 × 60 × 60 × 1000).
	 */
	public static final int PLAYLIST_CACHE_MAX_AGE = 86400000;
	public static final String PREFS_NAME = "com.mivorio.dev391844.app461738.Audio61093.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	private static final String EXTRA_FILES_RES_ID = EXTRA_BASENAME + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_BASENAME + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASENAME + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASENAME + "TRACK_TYPES_RES_ID";

	private static final String EXTRA_FILENAME = EXTRA_BASENAME + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_BASENAME + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_BASENAME + "PLAYLIST_ID";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASENAME + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASENAME + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASENAME + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_BASENAME + "ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASENAME + "PLAYLIST_NOT_LOADED";

	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASENAME + "MAX_AGE_MILLISECS";

	public static final String ACTION_LOAD = ACTION_BASENAME + "LOAD";
	public static final String ACTION_EXPAND = ACTION_BASENAME + "EXPAND";
	public static final String ACTION_CANCEL = ACTION_BASENAME + "CANCEL";
	public static final String ACTION_SAVE = ACTION_BASENAME + "SAVE";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASENAME + "SAVE_AFTER_EXPANDING";

	/**
	 * The playlist from the most recent load or expand. Expand and save read it, so they depend on
	 * an earlier load or expand.
	 */
	private static Playlist lastPlaylist;

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus mStatus;
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	private volatile boolean mCancelled;
	private LocalBroadcastManager mBroadcastManager;

	public Audio61093_PlaylistManager()
	{
		super("Audio61093_PlaylistManager");
		mStatus = PlaylistStatus.UNKNOWN;
	}

	private void setStatus(PlaylistStatus status)
	{
		// The in-memory copy feeds the broadcasts. The stored copy is what readStatus and the is*
		// helpers see.
		mStatus = status;
		// Save the status.
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a component that polls readStatus right after
				// sees the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		mBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to the 24-hour default, while createLoadIntent sets
				// 0, which turns off the age check.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_CACHE_MAX_AGE);
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// A cancel can arrive on the main thread while loadPlaylist runs, so every cancel
				// flag is checked again before any result is broadcast.
				if (!mCancelled && (mPlaylistLoader == null || !mPlaylistLoader.isCancelled()) && (mPlaylistExpander == null || !mPlaylistExpander.isCancelled()))
				{
					if (playlist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio61093_PlaylistManager.setLastPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						mBroadcastManager.sendBroadcast(broadcast);
					}
					else
					{
						final Intent notloaded = new Intent();
						notloaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notloaded.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing came back: STALE, NOT_FOUND
						// or ERROR_LOADING from loadPlaylist, or still LOADING when the loader
						// itself cancelled or failed.
						notloaded.putExtra(EXTRA_STATUS, mStatus.name());
						notloaded.putExtra(EXTRA_FILENAME, filename);
						mBroadcastManager.sendBroadcast(notloaded);
					}
				}
				else
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = Audio61093_PlaylistManager.getLastPlaylist();
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist newPlaylist = null;
				// Captured before expansion so that the error broadcasts name the source playlist.
				final String recentId = playlist.id;
				// Resource ids default to 0 when the extra is absent.
				final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean save = false;
				// A null filename also passes this test. In that case savePlaylist later rejects
				// it and reports ERROR_SAVING.
				if (!"".equals(filename))
				{
					save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (mCancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						mPlaylistExpander = new Playlist.PlaylistExpander(this, playlist.id, playlist.folder);
						final String[] files = resources.getStringArray(resFilesId);
						final String[] titles = resources.getStringArray(resTitlesId);
						final String[] descriptions = resources.getStringArray(resDescriptionsId);
						final String[] trackTypes = resources.getStringArray(resTrackTypesId);
						// The expanded playlist takes its metadata from the source playlist.
						mPlaylistExpander.author = playlist.author;
						mPlaylistExpander.genre = playlist.genre;
						mPlaylistExpander.album = playlist.album;
						mPlaylistExpander.artwork = playlist.artwork;
						newPlaylist = mPlaylistExpander.expand(files, titles, descriptions, trackTypes).build();
					}
				}
				// A cancel can hit the expander during expand, so its flag is checked before the
				// result is used.
				if (mPlaylistExpander != null && mPlaylistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, recentId);
				}
				else if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the source playlist, so a later save or
					// expand works on it.
					Audio61093_PlaylistManager.setLastPlaylist(newPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					mBroadcastManager.sendBroadcast(broadcast);
					if (save)
					{
						// Saving runs only after the expanded broadcast has been sent, so
						// receivers first get PLAYLIST_EXPANDED and then PLAYLIST_SAVED or ERROR.
						savePlaylist(newPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, recentId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio61093_PlaylistManager.getLastPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				mCancelled = true;
				if (mPlaylistLoader != null)
				{
					mPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (mPlaylistExpander != null)
				{
					mPlaylistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// savePlaylist stores its saver in mPlaylistLoader, so skipping this branch while SAVING
		// keeps a running save from being marked cancelled.
		if (mStatus != PlaylistStatus.SAVING)
		{
			if (mPlaylistLoader != null)
			{
				if (mPlaylistLoader.isRunning())
				{
					mPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				else if (mPlaylistLoader.isPending())
				{
					mPlaylistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (mPlaylistExpander != null)
		{
			if (mPlaylistExpander.isPending())
			{
				mPlaylistExpander.cancel();
			}
			else if (mPlaylistExpander.isRunning())
			{
				mPlaylistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Always carries the current status name. The filename and playlist id are added only when
	 * they are not null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mBroadcastManager.sendBroadcast(broadcast);
	}

	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		mPlaylistLoader = new Playlist.PlaylistLoader();
		try
		{
			final long now = System.currentTimeMillis();
			mPlaylistLoader.open(this, filename);
			if (mPlaylistLoader.isCancelled() || mPlaylistLoader.hasFailed())
			{
				// Do nothing.
			}
			else
			{
				// A negative age means the file timestamp is in the future. Example: with maxAge
				// 86400000 and a timestamp 48 hours old, age is 172800000, so the result is STALE
				// and null is returned.
				final long age = now - mPlaylistLoader.timestamp;
				// When maxAge is 0 or less, this check is skipped and any file that opens is read
				// as FRESH.
				if (maxAge > 0 && (age < 0 || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					final Playlist playlist = mPlaylistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			}
		}
		catch (FileNotFoundException e)
		{
			// Caught before IOException because it is a subclass of it, so a missing file gets its
			// own NOT_FOUND status.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (final IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean success = false;
		// A null playlist (for example a save with no earlier load) or a null or empty filename
		// skips the write and falls through to the error path.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
			try
			{
				mPlaylistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				success = true;
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				mBroadcastManager.sendBroadcast(broadcast);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
			}
		}
		// Both rejected input and an IOException end here, so every failed save broadcasts ERROR
		// with ERROR_SAVING.
		if (!success)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. Otherwise it maps the stored name back with
	 * valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains(PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (Audio61093_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = Audio61093_PlaylistManager.readStatus(context);
		// Expanding is counted as loading, so callers see either phase as busy.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		final PlaylistStatus status = Audio61093_PlaylistManager.readStatus(context);
		// Expanding is also counted as saving.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix()
	{
		// This prefix starts both ACTION_BASENAME and BROADCAST_BASENAME, so it matches every
		// action and broadcast name here but not the extra keys.
		return PREFS_NAME + ".";
	}

	static void setLastPlaylist(Playlist playlist)
	{
		Audio61093_PlaylistManager.lastPlaylist = playlist;
	}

	static Playlist getLastPlaylist()
	{
		return Audio61093_PlaylistManager.lastPlaylist;
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio61093_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// The zero age turns off the staleness check in loadPlaylist, so an existing file is
		// always read, however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
}
