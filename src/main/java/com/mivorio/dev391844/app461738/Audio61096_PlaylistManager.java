/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and rejects it if it is too old. An expand builds a full playlist from
 * four string-array resources, using the static current playlist as a shell. A save writes the
 * current playlist. Each step records a PlaylistStatus both in a field and in shared preferences,
 * so other components can read it through the static helpers. Cancel requests bypass the job queue
 * in onStartCommand and flag whatever loader or expander is running.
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

public class Audio61096_PlaylistManager extends IntentService
{
	/**
	 * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
	 * hence volatile. savePlaylist also replaces it with a loader that wraps the playlist being
	 * saved.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * broadcastError copies this value into EXTRA_STATUS, so every path calls setStatus before it
	 * broadcasts an error.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Only ever set to true, by a cancel request. The load and expand paths check it after their
	 * work to report a cancellation instead of a result.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager localBroadcaster;

    public Audio61096_PlaylistManager()
    {
        super("Audio61096_PlaylistManager");
    }

    @Override
	public void onCreate()
    {
		super.onCreate();
		
		this.localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel is handled here because onHandleIntent runs queued intents one at a time, so a
		// cancel placed in the queue would only be seen after the job it was meant to stop had
		// finished.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		
		// The superclass still enqueues every intent, including cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is allowed to finish, while a running or pending load is marked
		// cancelled. The expander is cancelled whatever the status.
		boolean saving = status == PlaylistStatus.SAVING;
		
		if (!saving)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isRunning() || playlistStore.isPending())
				{
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		
		super.onDestroy();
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
				
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // An empty or missing name fails at once. broadcastError leaves out the filename
                // extra when it is null.
                if (fileName == null || "".equals(fileName))
                {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					
					// Stop here if the load was cancelled
					if (cancelled || (playlistStore != null && playlistStore.isCancelled() ) || (expander != null && expander.isCancelled()))
					{
						// A cancellation is reported even if loadPlaylist returned a playlist, so
						// a cancelled load never replaces currentPlaylist.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null)
					{
						handlePlaylistLoaded(playlist, fileName);
					}
					else
					{
						// No playlist and no cancel means loadPlaylist has already set the reason,
						// for example STALE for an out-of-date file or NOT_FOUND. That reason is
						// sent so receivers can tell these cases apart.
						Intent completeIntent = new Intent();
						completeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						completeIntent.putExtra(EXTRA_STATUS, status.name());
						completeIntent.putExtra(EXTRA_FILENAME, fileName);

						localBroadcaster.sendBroadcast(completeIntent);
					}
				}
            }
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding needs a playlist that was loaded or set with setCurrentPlaylist
				// beforehand. Only its id, folder, title, description and file types are used.
				Playlist shell = currentPlaylist;
				if (shell == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					String oldPlaylistId = shell.id;

					// A missing extra gives 0, which is not a valid resource id, so callers must
					// supply all four arrays.
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int trackListStringsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty string turns saving off. A null filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

					Playlist playlist = null;
					
					// A cancel request may have arrived before expanding started
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, shell.id);
						return;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The field is assigned before the expansion starts so that
							// onStartCommand can cancel it while it runs.
							expander = new Playlist.PlaylistExpander(this, shell.id, shell.folder);
							String[] titleStrings = resources.getStringArray(titlesResId);
							String[] descStrings = resources.getStringArray(descsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							String[] trackListStrings = resources.getStringArray(trackListStringsResId);

							expander.title = shell.title;
							expander.description = shell.description;
							expander.audioFileType = shell.audioFileType;
							expander.imageFileType = shell.imageFileType;
							playlist = expander.expand(trackListStrings, titleStrings, descStrings, trackTypes).build();
						}
					}
					
					// Stop here if the expander was cancelled
					if (expander == null || !expander.isCancelled())
					{
						if (playlist != null)
						{
							handlePlaylistExpanded(playlist, filename, saveAfterExpanding);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current, so a save queued after a load or expand
				// writes that job's result.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// No need to take any action here - this is handled in onStartCommand()
			}
		}
    }

	/**
	 * Stores the result as the current playlist for later expand and save jobs. The FRESH status
	 * was already set inside loadPlaylist.
	 */
	private void handlePlaylistLoaded(Playlist playlist, String filename)
	{
		if (playlist != null)
		{
			Intent completeIntent = new Intent();
			completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			completeIntent.putExtra(EXTRA_FILENAME, filename);
			completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcaster.sendBroadcast(completeIntent);
		}
	}

	/**
	 * The saved flag gives invalid arguments and IOException a single error path: each ends in
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Setting SAVING before replacing the loader makes onDestroy leave this write alone.
			playlistStore = new Playlist.PlaylistLoader(playlist);
			try
			{
				playlistStore.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				
				Intent completeIntent = new Intent();
				completeIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completeIntent.putExtra(EXTRA_FILENAME, filename);

				localBroadcaster.sendBroadcast(completeIntent);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Sets EXPANDED and notifies AudioService before the broadcast is sent. The optional save that
	 * follows moves the status on to SAVING, then SAVED or ERROR_SAVING.
	 */
	private void handlePlaylistExpanded(Playlist playlist, String filename, boolean saveAfterExpanding)
	{
		setStatus(PlaylistStatus.EXPANDED);

		AudioService.onPlaylistExpanded(playlist);
		
		if (playlist != null)
		{
			Intent completeIntent = new Intent();
			completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

			localBroadcaster.sendBroadcast(completeIntent);
		}

		if (saveAfterExpanding)
		{
			savePlaylist(playlist, filename);
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must treat
	 * both as optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcaster.sendBroadcast(errorIntent);
	}

	/**
	 * Returns null on every failure, with the reason left in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;

		playlistStore = new Playlist.PlaylistLoader();
		try
		{
			// The time is taken before open so the time spent opening does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			
			playlistStore.open(this, filename);
			
			// Only return a result if loading wasn't cancelled or failed and the file hasn't expired
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
			{
				long age = now - playlistStore.timestamp;
				// A max age of zero or less turns the check off. A negative age, meaning the
				// timestamp is in the future, counts as stale. Example: with a one-day limit
				// (86400000) and a file saved two days ago, age is 172800000, which exceeds the
				// limit, so the status is STALE and null is returned.
				if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs))
				{
					result = playlistStore.readPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(result);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return result;
	}
	
	/**
	 * Used to build all action and broadcast names. The extras use a separate literal prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev391844.app461738.Audio61096.PlaylistManager.";
	}

	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev391844.app461738.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev391844.app461738.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The status is stored under this file and key as the enum constant's name.
	 */
	static final String PREFS_NAME = "com.mivorio.dev391844.app461738.Audio61096.PlaylistManager";
	static final String PREF_STATUS = "STATUS";
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio61096_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the expiry check in loadPlaylist, so this intent loads the file
		// however old it is.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return result;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when no status has been stored yet. An unrecognised stored name makes
		// valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(PREF_STATUS))
			{
				String value = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(value);
			}
		}

		return result;
	}

	/**
	 * Static, so it outlives each service instance and is shared with other classes through the
	 * accessors below.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status, which keeps its last value after the service stops, so
	 * they report the most recent setStatus and not necessarily live work.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean result = false;
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			result = true;
		}
		
		return result;
	}

	/**
	 * commit writes synchronously, so the new value is stored before any broadcast that follows,
	 * and a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences.Editor editor;

		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
}
