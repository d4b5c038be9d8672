/*
 * Drives a playlist screen for audio tracks. It builds or loads the playlist, lists it in a
 * RecyclerView, and sends play, pause, stop, skip and seek requests to a bound AudioService
 * through start intents. A second bound AudioCacheService holds per-track download records, and
 * CacheSyncTask brings them in line with the stored files and the player state after each cache
 * bind. Player and playlist-manager events arrive as local broadcasts, registered in onStart and
 * unregistered in onStop, and update the title, times, seek bar, buttons and rows. Shuffle and
 * repeat choices live in a named preferences file and are pushed into both this screen's playlist
 * and the service's.
 */
package com.mivorio.dev391844.app461738;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mivorio.dev391844.app461738.Playlist.PlaybackOrder;
import com.mivorio.dev391844.app461738.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-context-menu listener for PlaylistAdapter, so all user actions enter through onClick,
 * onItemClick and onContextItemSelected.
 */
public class Audio61091 extends MivorioActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  private static boolean sEnabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
   * with the "material" key.
   */
  private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

  // Brings the cache records of the playlist's tracks in line with the stored files and the player state.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute(), as the cache connection does; doInBackground reads
     * activity.playlist and activity.cacheService with no check on activity itself.
     */
    Audio61091 activity;

    @Override
    protected final void onCancelled() {
    }

    /**
     * Runs one of two passes over the playlist. With a player service it also marks the current
     * track as streaming, playing or paused and stops stale playing rows; without one it only
     * fixes finished and downloaded flags. Returns Boolean true when any record was written, so
     * onPostExecute knows whether the rows need redrawing.
     */
    @Override
    protected final Object doInBackground(Object[] params) {
      // Read once here; the later loops read activity.playlist again, so a playlist swapped while
      // the task runs can mix two lists within one pass.
      Playlist currentList = activity.playlist;
      boolean changed = false;
      if (currentList != null && activity.cacheService != null) {
        // A record may stay marked finished, or be promoted from DOWNLOADED to finished, only
        // while this is true and the file is still on disk.
        boolean keepPlayed = CachePolicy.isStorageAvailable();
        // When auto-download is on, records still QUEUED are handed back to the cache service so
        // their download is retried.
        boolean downloadQueued = CachePolicy.isAutoDownloadEnabled();
        if (activity.audioService != null) {
          boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentTrack = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int tracks = activity.playlist.size();
          changed = false;
          // The loop stops early once the task is cancelled, which onStop does; records already
          // written stay written.
          for (int trackIndex = 0; trackIndex < tracks && !isCancelled(); ++trackIndex) {
            AudioItem track = activity.playlist.getItem(trackIndex);
            if (track != null) {
              String uri = track.uri;
              boolean isCurrentTrack = track.isSameAs(currentTrack);
              // Tracks the cache service has no record for are skipped here, but can still be
              // marked playing or paused below.
              if (activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                // Example: a record marked finished whose file was deleted fails isCachedFile, so
                // it is unmarked and changed becomes true; one whose file exists and storage is
                // available is left as is.
                if (cacheItem.finished) {
                  if (!(keepPlayed && activity.isCachedFile(cacheItem.fileName))) {
                    activity.cacheService.setFinished(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  // A DOWNLOADED record becomes finished when its file is present, otherwise it
                  // falls back to NONE; either way the row must redraw.
                  if (keepPlayed && activity.isCachedFile(cacheItem.fileName)) {
                    activity.cacheService.setFinished(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                // Taken from the record as fetched above, before this pass changed it.
                CacheItem.CacheStatus prevState = cacheItem.status;
                // Queued downloads are re-queued only for cacheable tracks that are not live
                // streams.
                if (downloadQueued && prevState == CacheItem.CacheStatus.QUEUED) {
                  if (track.isCacheable() && !track.type.isLiveStream()) {
                    activity.cacheService.downloadFile(track.uri);
                  }
                } else if ((prevState == CacheItem.CacheStatus.PLAYING
                    || prevState == CacheItem.CacheStatus.STREAMING)
                    && !(currentPlaylist && isCurrentTrack)) {
                  // A row still showing PLAYING or STREAMING that is not the service's current
                  // track on this playlist is reset, so only one row shows as active.
                  activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // A stopped service leaves the current row's status as it was; only playing or
              // paused states are written.
              if (currentPlaylist && isCurrentTrack) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // No player service yet: only the finished and downloaded flags are reconciled, using
          // the same rules as the first branch.
          int tracks = activity.playlist.size();
          changed = false;
          for (int trackIndex = 0; trackIndex < tracks && !isCancelled(); ++trackIndex) {
            AudioItem track = activity.playlist.getItem(trackIndex);
            if (track != null) {
              String uri = track.uri;
              if (activity.cacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                if (cacheItem.finished) {
                  if (keepPlayed && activity.isCachedFile(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setFinished(uri, false);
                } else {
                  // Only DOWNLOADED records are touched among unfinished ones; QUEUED, PLAYING and
                  // the rest are left for a pass with the service bound.
                  if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                    continue;
                  }
                  if (keepPlayed && activity.isCachedFile(cacheItem.fileName)) {
                    activity.cacheService.setFinished(uri, true);
                  } else {
                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.cacheService;
      }
      // Boxed so AsyncTask can hand it to onPostExecute as an Object.
      return new Boolean(changed);
    }

    /**
     * Redraws every row at once because the pass does not record which rows changed.
     */
    @Override
    protected final void onPostExecute(Object result) {
      Boolean bool = (Boolean) result;
      if ((!isCancelled()) && (bool.booleanValue()))
      {
        // recyclerView is null only before onCreate finds it.
        if (activity.recyclerView != null)
        {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }

  }

  /**
   * Takes no action on any broadcast it receives.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Mirrors player events into the screen's title, times, seek bar, buttons and rows. Registered
   * in onStart and unregistered in onStop, so it only acts while the screen is started.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Events from a service playing some other playlist are ignored entirely, so they never
      // overwrite this screen's controls.
      if (!Audio61091.this.isPlayingCurrentPlaylist()) {
        return;
      }
      if ("com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.STATE");
        intent.getIntExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlayerState constant; Enum.valueOf throws on null or on an
        // unknown name.
        switch (AudioService.PlayerState.valueOf(state))
        {
          // Preparing shows the pause button, shows the service's now-playing text and resets the
          // position to 0:00 before the new track reports its own.
          case Preparing:
            if (Audio61091.this.audioService != null) {
              Audio61091.this.setTitleText(Audio61091.this.audioService.getNowPlayingText());
            }
            Audio61091.this.updatePlayButtons(true);
            Audio61091.this.stopTitleBlink();
            if (Audio61091.this.seekBar != null) {
              Audio61091.this.seekBar.setProgress(0);
            }
            Audio61091.this.setCurrentTimeText("0:00");
            break;
          // onStop clears seekBar, so it is looked up again here before being reset to zero.
          case Stopped:
            if (Audio61091.this.seekBar == null) {
              Audio61091.this.seekBar = ((SeekBar)Audio61091.this.findViewById(R.id.seekbar));
            }
            if (Audio61091.this.seekBar != null) {
              Audio61091.this.seekBar.setProgress(0);
            }
            Audio61091.this.setCurrentTimeText("0:00");
            Audio61091.this.updatePlayButtons(false);
            Audio61091.this.stopTitleBlink();
            // The title is blanked only when it currently shows something other than the no-track
            // text, so a no-track message stays visible.
            if ((Audio61091.this.statusText != null) && (!Audio61091.this.statusText.equals(Audio61091.this.getString(R.string.no_track)))) {
              Audio61091.this.setTitleText("");
            }
            break;
          // refreshPlaybackUi reads duration and position from the service and restarts the
          // once-a-second progress updater.
          case Playing:
            Audio61091.this.refreshPlaybackUi();
            Audio61091.this.updatePlayButtons(true);
            Audio61091.this.stopTitleBlink();
            break;
          // Paused starts the blink of the elapsed time; Preparing, Stopped and Playing each stop
          // it.
          case Paused:
            Audio61091.this.updatePlayButtons(false);
            if (Audio61091.this.titleBlinker != null) {
              Audio61091.this.titleBlinker.start();
            }
            break;
          default:
            break;
        }
        // Every state change redraws all rows, since the row for the current track shows the
        // player state.
        RecyclerView.Adapter adapter = Audio61091.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else
      {
        // The position is in the same unit as the seek bar maximum, which refreshPlaybackUi sets
        // from getDuration.
        if ("com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED".equals(action)) {
          if (Audio61091.this.seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev391844.app461738.extra.SEEK_POSITION", 0);
            Audio61091.this.seekBar.setProgress(position);
            Audio61091.this.setCurrentTimeText(TimeFormat.format(position));
          }
          return;
        }
        // Null or empty text becomes the no-track text. Non-empty text is replaced by "" when the
        // service is stopped and the title is not already the no-track text.
        if ("com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String text = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.NOW_PLAYING_TEXT");
          if ((text != null) && (text.length() != 0)) {
            if ((Audio61091.this.audioService != null) && (Audio61091.this.audioService.getState() == AudioService.PlayerState.Stopped) && (Audio61091.this.statusText != null) && (!Audio61091.this.statusText.equals(Audio61091.this.getString(R.string.no_track))))
              text = "";
          }
          else {
            text = Audio61091.this.getString(R.string.no_track);
          }
          Audio61091.this.setTitleText(text);
          return;
        }
        // TRACK_CHANGED takes no action here; only ERROR shows its message, and a missing message
        // leaves the title unchanged.
        if (!"com.mivorio.dev391844.app461738.broadcast.TRACK_CHANGED".equals(action)
            && "com.mivorio.dev391844.app461738.broadcast.ERROR".equals(action))
        {
          String message = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.ERROR_MESSAGE");
          if (message != null)
            Audio61091.this.setTitleText(message);
        }
      }
    }
  }

  /**
   * Applies results from the playlist manager service: loaded and expanded playlists replace this
   * screen's playlist, a missing saved playlist triggers an expansion, and errors end the refresh
   * animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      boolean matched = true;
      String action = intent.getAction();
      if ("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // matched is true only when a service exists and either holds no playlist or holds this
        // same playlist; only then is the service pointed at the new playlist below.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          matched = false;
        }
        // Read before the playlist is replaced, so the stored choices overwrite whatever modes the
        // loaded playlist carried.
        RepeatMode repeatMode = getRepeatMode();
        PlaybackOrder playbackOrder = getShuffleMode();
        // The manager hands results over through this static slot rather than through the intent.
        Playlist currentPlaylist = Audio61091_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          // Moves the service onto the new playlist while keeping its current track; a service
          // playing an unrelated playlist keeps it.
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Only the LOADED path writes the playlist back here; the EXPAND request already asked
          // the manager to save after expanding.
          savePlaylist();
          // For a matched service this repeats what syncServicePlaylist may already have done and
          // also resets the start position to zero.
          if (matched) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          refreshPlaybackUi();
          // The refresh above stops the blink, so a service paused on this playlist gets it
          // started again.
          if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be read, so it is built from the bundled resources instead.
        expandPlaylist();
      } else if ("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          matched = false;
        }
        RepeatMode repeatMode = getRepeatMode();
        PlaybackOrder playbackOrder = getShuffleMode();
        Playlist currentPlaylist = Audio61091_PlaylistManager.getCurrentPlaylist();
        if (currentPlaylist != null) {
          playlist = currentPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          syncServicePlaylist(playlist);
          refreshList();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (matched) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        // Runs even when the manager returned no playlist, so the spinner never stays up after an
        // expansion finishes.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
        String status = intent.getStringExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            // Save and load errors take no action; only an expansion error ends the refresh
            // animation, since only expansion starts it.
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Both ringtone-service results are received but take no action.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("com.mivorio.dev391844.app461738.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * -1 until onCreate resolves the app name resource; the share text falls back to that name.
   */
  int appNameId = -1;
  int trackInfoScrollY;
  /**
   * The trackInfo strings are what the info dialog (id 2) shows. showTrackInfo fills them,
   * onPrepareDialog copies them into the views, and onSaveInstanceState keeps them across
   * recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The track whose info is being fetched while the progress dialog (id 3) is up; it is saved in
   * the bundle so a recreated screen reopens the fetch.
   */
  AudioItem pendingItem;
  /**
   * The running metadata task; cancelled when the progress dialog is cancelled or the screen is
   * destroyed.
   */
  InfoTask pendingTask;
  /**
   * The last stream URL whose metadata fetch failed with a format or fetch error. isNewUrl
   * compares against it, and it survives recreation through the bundle.
   */
  volatile String lastFailedUrl;
  /**
   * True while the info dialog is open; its OK button and cancel clear it.
   */
  boolean showingTrackInfo;

  /**
   * Which sound the pending request sets: 1 ringtone, 2 notification, 3 alarm, -1 none. The same
   * number is used as the permission request code.
   */
  private int pendingRequestCode = -1;
  /**
   * Track index of the pending ringtone, notification or alarm request. -1 means nothing is
   * pending.
   */
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from the podcast preferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast is reused, so a new shuffle or repeat message replaces the one on screen instead of
   * queueing behind it.
   */
  private Toast toast = null;

  private int toolbarColor;
  /**
   * Last text given to setTitleText; several paths compare it with the no-track string to decide
   * whether to overwrite the title.
   */
  private String statusText;
  /**
   * Set by the service connections and cleared in onStop for the cache service and in onDestroy
   * for the player; every use checks for null.
   */
  private AudioCacheService cacheService;
  private AudioService audioService;
  private LocalBroadcastManager localBroadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private Playlist playlist;
  private AudioCacheApi cacheLoader;
  /**
   * Started on each cache bind and cancelled in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private View trackInfoView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  private TextView titleView;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private MenuItem refreshItem;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * Colour for the play, pause, previous and next buttons, title and times; applyToolbarColors
   * replaces it.
   */
  private int accentColor = -536870913;
  /**
   * Colour for the shuffle and repeat icons while they are off.
   */
  private int tintColor = accentColor;
  /**
   * True when the playlist comes through the playlist manager, loaded from or saved to a file;
   * false when it is built straight from resources.
   */
  private boolean playlistExpandable;
  /**
   * When true and no explicit track is requested, binding or refreshing starts track 0 if the
   * service is idle.
   */
  private boolean autoPlayPending;
  /**
   * Set when the refresh animation is asked for before the menu item exists; onCreateOptionsMenu
   * starts it once the item is found.
   */
  private boolean progressPending;
  /**
   * Whether the refresh menu item is kept; it is only needed for expandable playlists.
   */
  private boolean needRefresh;

  /**
   * serviceBinding covers the gap between bindService and onServiceConnected, so onStart does not
   * bind twice.
   */
  private boolean cacheBound;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set while the activity hands over a retained instance and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * Display rotation as read during onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index requested by the starting intent's AutoPlayTrack extra; -1 means none. It is
   * consumed once, by whichever of refreshList or the player connection runs with the service
   * available.
   */
  private int autoPlayTrack = -1;

  /**
   * Transport buttons talk to the service through start intents. Previous and next only move this
   * playlist's cursor when the service is not playing this playlist.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        // Play first makes the service hold this playlist and starts at the playlist's current
        // index, or 0 when there is no playlist.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          int firstTrack = 0;
          if (playlist != null) {
            firstTrack = playlist.getCurrentIndex();
          }
          // The action and class come from the bound service, so the intent reaches the same
          // service instance.
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", firstTrack);
          playIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
          startService(playIntent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this playlist it handles skipping itself and reports back by
        // broadcast.
        if (isPlayingCurrentPlaylist()) {
          Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(prevIntent);
        } else {
          // Otherwise only the highlighted row moves; nothing plays until the user presses play.
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
              listAdapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.next) {
        // Same split as previous; the MANUAL reason is passed to Playlist.next when moving only
        // the cursor.
        if (isPlayingCurrentPlaylist()) {
          Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(nextIntent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
            if (listAdapter != null) {
              listAdapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Toggles between the two orders; the toast text says which is now active.
        if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
          setShuffleMode(PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF, then one track, then all tracks, then back to OFF.
        RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case OFF:
            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Returns true when handled here. Unhandled items, and the two shuffle items, also go to the
   * superclass, and its result becomes the return value.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean success = true;
    int itemId = menuItem.getItemId();
    switch (itemId) {
      // Shows the no-current-track toast every time.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        success = true;
        break;
      // Saves scroll position and player state first, then rebuilds the playlist from resources
      // through the manager.
      case R.id.refresh:
        savePlaybackState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        success = true;
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          success = true;
          break;
        }
        success = false;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          success = true;
          break;
        }
        success = false;
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          success = true;
          break;
        }
        success = false;
        break;
      // Share text prefers the service's now-playing title and, for a web link, its URI. Without a
      // prepared service it uses the playlist's current item. Example: a prepared service showing
      // "Song" on a web link gives the listening_to text for "Song", a space, then the URI.
      case R.id.share: {
        String text = "";
        // isPrepared rather than this screen's playlist decides the source, so a track from
        // another playlist can be shared.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem item = audioService.getCurrentItem();
          if (item != null && item.isWebLink()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += item.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // formatNowPlaying already wraps the text in listening_to.
          AudioItem item = playlist.getCurrentItem();
          text = formatNowPlaying(item);
        }
        // With no usable title the app's name is shared instead.
        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        }
        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", text);
        startActivity(shareIntent);
        success = true;
        break;
      }
      // Applied here, yet success is set false, so the superclass also sees the item.
      case R.id.shuffle_mode_off:
        setShuffleMode(PlaybackOrder.SEQUENTIAL, null);
        success = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(PlaybackOrder.SHUFFLE, null);
        success = false;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        success = true;
        break;
      default:
        success = false;
        break;
    }
    // Both unhandled items and the shuffle items reach this check.
    if (!success) {
      if (super.onOptionsItemSelected(menuItem)) {
        success = true;
      } else {
        success = false;
      }
    }

    return success;
  }

  /**
   * Scroll position and player state are stored each time the screen leaves the foreground.
   */
  @Override
  protected void onPause() {
    super.onPause();
    this.savePlaybackState();
    this.retainingInstance = false;
  }

  /**
   * Dialog 3 is the "getting info" spinner: preparing it starts the metadata fetch for
   * pendingItem. Dialog 2 is the info window: preparing it copies the trackInfo fields into its
   * views.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id != 2) {
      // Dialog 3 with no pendingItem, as after a failed asset open, is removed on the next loop
      // pass.
      if (id == 3) {
        final AudioItem item = this.pendingItem;
        if (item != null) {
          boolean live = item.type.isLiveStream();
          if (live) {
            // A live stream is queried again only when its URI differs from lastFailedUrl. Otherwise
            // the info window opens with empty stream info.
            if (this.isNewUrl(item.uri)) {
              this.pendingItem = item;
              StreamTrackInfoCallback audioItemStreamCallback = new StreamTrackInfoCallback(item);
              StreamMetadataTask streamTask = new StreamMetadataTask(audioItemStreamCallback);
              this.pendingTask = streamTask;
              streamTask.execute(new String[]{item.uri});
            } else {
              StreamInfo info = StreamInfo.empty();
              this.showTrackInfo(item, info);
            }
          } else {
            this.pendingItem = item;
            AssetTrackInfoCallback audioItemAssetCallback = new AssetTrackInfoCallback(item);
            // Bundled tracks are read from assets; other non-live tracks are fetched over HTTP.
            if (item.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(audioItemAssetCallback);
              this.pendingTask = assetTask;
              try {
                String uri = item.uri;
                // Asset paths are relative to the playlist folder: folder "tracks" and uri "a.mp3"
                // open "tracks/a.mp3"; a null or empty folder uses the uri alone.
                String folder = this.playlist.folder;
                if (folder != null && !"".equals(folder)) {
                  uri = folder + "/" + uri;
                }
                // openFd throws IOException for a missing asset or one stored compressed, which
                // the catch below handles.
                AssetFileDescriptor descriptor = this.getAssets().openFd(uri);
                assetTask.execute(new AssetFileDescriptor[]{descriptor});
              } catch (IOException e) {
                e.printStackTrace();
                this.pendingTask = null;
                this.pendingItem = null;
                if (this.handler != null) {
                  this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                      showTrackInfo(item, StreamInfo.empty());
                    }
                  });
                }
              }
            } else {
              HttpMetadataTask httpTask = new HttpMetadataTask(audioItemAssetCallback);
              this.pendingTask = httpTask;
              httpTask.execute(new String[]{item.uri});
            }
          }
        } else {
          // Removing a dialog from inside its own prepare step is deferred through the handler.
          if (this.handler != null) {
            this.handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
        }
      }
    } else if (this.showingTrackInfo && this.trackInfoView != null) {
      // Each of the five sections below is shown only when its text is non-empty, so absent tags
      // hide their heading, divider and text together.
      TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        String title = "";
        // An empty or null title shows the track_has_no_title text instead.
        if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
          title = this.trackInfoTitle;
        } else {
          title = this.getString(R.string.track_has_no_title);
        }
        titleText.setText(title);
      }
      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
      // Artist, album and year are set to "" by showTrackInfo, so for live streams and HTTP tracks
      // these sections stay hidden unless the info helpers fill them.
      if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.VISIBLE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }
        if (artistText != null) {
          artistText.setText(this.trackInfoArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      } else {
        if (artistHeading != null) {
          artistHeading.setVisibility(View.GONE);
        }
        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }
        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
      if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.VISIBLE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }
        if (albumText != null) {
          albumText.setText(this.trackInfoAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      } else {
        if (albumHeading != null) {
          albumHeading.setVisibility(View.GONE);
        }
        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }
        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
      if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.VISIBLE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }
        if (yearText != null) {
          yearText.setText(this.trackInfoYear);
          yearText.setVisibility(View.VISIBLE);
        }
      } else {
        if (yearHeading != null) {
          yearHeading.setVisibility(View.GONE);
        }
        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }
        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
      if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.VISIBLE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }
        if (shoutcastText != null) {
          shoutcastText.setText(this.trackInfoShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      } else {
        if (shoutcastHeading != null) {
          shoutcastHeading.setVisibility(View.GONE);
        }
        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }
        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
      if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }
        if (descriptionText != null) {
          descriptionText.setText(this.trackInfoDescription);
          descriptionText.setVisibility(View.VISIBLE);
          // The scroll is restored after layout through post, because scrollTo on a not yet
          // measured view has no effect. trackInfoScrollY comes from the bundle or is 0 for a
          // fresh window.
          final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      } else {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.GONE);
        }
        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }
        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
    }
  }

  /**
   * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
   * opens.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
      if (shuffleModeMenu != null) {
        MenuItem item = null;
        // Any order other than SEQUENTIAL checks the "on" entry.
        if (getShuffleMode() == PlaybackOrder.SEQUENTIAL) {
          item = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
        } else {
          item = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
        }
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
      if (repeatModeMenu != null) {
        // Defaults to the OFF entry for any mode other than one track or all tracks.
        int id = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
          case ONE_TRACK:
            id = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            id = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = repeatModeMenu.findItem(id);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Each entry's item id is the row position and its group picks the action: 6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share. onContextItemSelected decodes them.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    if (this.playlist != null) {
      // An out-of-range position adds no entries at all.
      if (this.playlist.isValidIndex(position)) {
        AudioItem audioItem = this.playlist.getItem(position);
        // The info entry is offered only when the row has an item; otherwise the header falls back
        // to a generic title.
        if (audioItem != null) {
          contextMenu.setHeaderTitle(audioItem.title);
          contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs a phone radio; notification and alarm sounds do not.
        if (this.allowRingtone && this.hasTelephony()) {
          contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.allowNotificationSound) {
          contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.allowAlarmSound) {
          contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.allowShare) {
          contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the track position set in onCreateItemContextMenu. -1 goes straight to the
    // superclass.
    int trackIndex = menuItem.getItemId();
    // Group 6 opens the info window; all other groups go through the switch below.
    if (trackIndex != -1) {
      int groupId = menuItem.getGroupId();
      // Groups 1 to 3 share one flow: when write-settings access is held, go straight to the
      // storage permission step; otherwise ask first and remember the request.
      if (groupId != 6) {
        Intent intent = null;
        switch (groupId) {
          case 1:
            // A disabled flag breaks out and still returns true at the end.
            if (allowRingtone) {
              if (canWriteSettings()) {
                setSoundWithPermission(1, trackIndex);
                return true;
              }
              requestWriteSettingsPermission(1, trackIndex);
              return true;
            }
            break;
          case 2:
            if (allowNotificationSound) {
              if (canWriteSettings()) {
                setSoundWithPermission(2, trackIndex);
                return true;
              }
              requestWriteSettingsPermission(2, trackIndex);
              return true;
            }
            break;
          case 3:
            if (allowAlarmSound) {
              if (canWriteSettings()) {
                setSoundWithPermission(3, trackIndex);
                return true;
              }
              requestWriteSettingsPermission(3, trackIndex);
              return true;
            }
            break;
          case 4:
            // Shares the formatted item text. A missing item or playlist shows an error toast
            // instead, and the method still returns true.
            if (allowShare) {
              if (playlist != null) {
                AudioItem foundItem = playlist.getItem(trackIndex);
                if (foundItem != null) {
                  String text = formatNowPlaying(foundItem);
                  if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                  }
                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", text);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }
              if (intent != null) {
                startActivity(intent);
                return true;
              }
            }
            break;
          default:
            // onCreateItemContextMenu in this class adds only groups 1–4 and 6. Each of groups 11–19
            // acts on the track at the item's position.
            switch (groupId) {
              case 11:
                if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  // Download-and-play applies only to cacheable tracks that are not live streams.
                  if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    // Group 11 downloads a track and plays it once done. The PLAY intent is
                    // wrapped in a PendingIntent so the cache side can fire it after the download;
                    // each PendingIntent gets its own IdGenerator.next() request code.
                    int playPendingRequestCode = IdGenerator.next();
                    Playlist pendingPlaylist = playlist;
                    String playPendingTitle = item.title;
                    Intent playIntent = new Intent("com.mivorio.dev391844.app461738.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
                    // The extras identify the playlist so the player can find the track: its id,
                    // the manager prefix and the title.
                    if (pendingPlaylist != null) {
                      playIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_ID", pendingPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_MANAGER_PREFIX", Audio61091_PlaylistManager.getPrefix());
                    if (playPendingTitle != null && !playPendingTitle.isEmpty()) {
                      playIntent.putExtra("com.mivorio.dev391844.app461738.extra.TITLE", playPendingTitle);
                    }
                    // A nested PendingIntent can reload this screen's saved playlist file before
                    // playing.
                    Intent loadIntent = Audio61091_PlaylistManager.createLoadIntent(this, "Audio61091_playlist.json");
                    playIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    // Flags 0 lets an existing matching PendingIntent be reused.
                    PendingIntent playPendingIntent = PendingIntent.getService(this, playPendingRequestCode, playIntent, 0);
                    if (playPendingIntent != null) {
                      // With the cache service bound it is asked directly; otherwise a DOWNLOAD
                      // intent carries the same autoplay request to a newly started cache service.
                      if (cacheService != null) {
                        cacheService.startDownload(item.uri, false, true, playPendingIntent);
                        break;
                      }
                      // The application context is used so the service start does not depend on
                      // this activity.
                      Intent cacheIntent = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                      cacheIntent.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", item.uri);
                      cacheIntent.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", true);
                      cacheIntent.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY_INTENT", playPendingIntent);
                      startService(cacheIntent);
                      break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                  }
                }
                return true;
              // Group 12 only downloads, with AUTOPLAY false on the intent path.
              case 12:
                if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
                    if (cacheService != null) {
                      cacheService.downloadFile(item.uri);
                      return true;
                    }
                    Intent cacheIntent = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", item.uri);
                    cacheIntent.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                    return true;
                  }
                }
                return true;
              // Group 13 cancels a download, but only while the cache service is bound; there is
              // no intent fallback.
              case 13:
                if (playlist != null && cacheService != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                    cacheService.cancelDownload(item.uri);
                    return true;
                  }
                }
                return true;
              // Groups 14 and 15 both play the row; the break leads to the analytics calls after
              // the switch.
              case 14:
              case 15:
                playTrack(trackIndex);
                break;
              // Pause, and stop in group 17, act only when the row is the service's current track
              // on this playlist; autoplay is turned off first so the service does not move on by
              // itself.
              case 16:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                  startService(pauseIntent);
                  return true;
                }
                return true;
              case 17:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                  startService(stopIntent);
                  return true;
                }
                return true;
              // Rewind seeks the service to zero when the row is playing. Either way it resets the
              // stored progress to 0 when the cache service is bound, then redraws the rows.
              case 18:
                if (audioService != null && playlist != null) {
                  boolean seekFile = false;
                  if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                      cacheService.updateProgress(playlist.getTrackUri(trackIndex), 0);
                    }
                    seekFile = true;
                  } else if (cacheService != null) {
                    cacheService.updateProgress(playlist.getTrackUri(trackIndex), 0);
                    seekFile = true;
                  }
                  if (seekFile) {
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                      listAdapter.notifyDataSetChanged();
                      return true;
                    }
                  }
                }
                return true;
              // Deletes the cached file directly or through a DELETE intent when the cache service
              // is not bound.
              case 19:
                if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                    if (cacheService != null) {
                      cacheService.deleteCachedFile(item.uri);
                      return true;
                    }
                    Intent deleteIntent = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", item.uri);
                    startService(deleteIntent);
                    return true;
                  }
                }
                return true;
              default:
                return super.onContextItemSelected(menuItem);
            }
            // Only groups 14 and 15 reach these calls; their results are not used.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
      } else if (playlist != null) {
        // The progress dialog is shown first; its prepare step reads pendingItem and starts the
        // fetch.
        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
          item.type.isLiveStream();
          // Set before showDialog, because onPrepareDialog runs inside it and reads this field.
          pendingItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Maps a RingtoneManager type to its display name; any other type throws
   * IllegalArgumentException.
   */
  private String getSoundTypeName(int type) {
    int id;
    String str;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    str = getString(id);
    return str;
  }

  /**
   * Before API 23 write-settings access is granted at install, so there is nothing to ask for.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT < 23){
      return true;
    }
    boolean bool = Settings.System.canWrite(this);
    return bool;
  }

  /**
   * Remembers the request so the settings screen's result, request code 50 in onActivityResult,
   * can resume it.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    AudioDialogListener audioDialogListener = new AudioDialogListener();
    AudioOnCancelListener audioOnCancelListener = new AudioOnCancelListener();
    String str = this.getString(R.string.write_settings_permission_request);
    this.showConfirmDialog(str, audioDialogListener, audioOnCancelListener);
  }

  /**
   * Second step of setting a sound. Without storage permission it shows a rationale dialog or asks
   * the system, and the answer resumes in onRequestPermissionsResult with the same code. With
   * permission it sets the sound at once.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex) {
    this.pendingRequestCode = requestCode;
    this.pendingTrackIndex = trackIndex;
    // Writing the sound also needs external storage access.
    int permissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
      String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
      boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
      if (shouldShowRationale) {
        AudioPermissionDialogListener listener = new AudioPermissionDialogListener();
        AudioPermissionCancelListener cancelListener = new AudioPermissionCancelListener();
        String message = this.getString(R.string.file_save_permission_request);
        this.showConfirmDialog(message, listener, cancelListener);
      } else {
        String[] permissions = new String[]{permission};
        ActivityCompat.requestPermissions(this, permissions, requestCode);
      }
    } else {
      // Request codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
      // nothing.
      switch (requestCode) {
        case 1:
          this.setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          this.setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          this.setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      // Cleared only on the direct path; the asking paths clear it when the answer or cancel
      // arrives.
      this.pendingRequestCode = -1;
      this.pendingTrackIndex = -1;
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument; dismissing the
   * dialog goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
        .create().show();
  }

  /**
   * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
   */
  private boolean hasTelephony() {
    String phoneServiceKey = "phone";
    TelephonyManager manager = (TelephonyManager)this.getSystemService(phoneServiceKey);
    if (manager == null) {
      return true;
    }
    int phoneType = manager.getPhoneType();
    if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
      return false;
    }
    return true;
  }

  /**
   * Checks, in order, mounted storage, a playlist, a valid item, a non-live track and, for
   * ringtones, a phone radio, with a toast for each failure. Then SetRingtoneService gets the
   * item, the playlist folder and the RingtoneManager type.
   */
  private void setSoundFromItem(int trackIndex, final int soundType) {
    String requestIntentExtra = "com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_ITEM";
    String folderIntentExtra = "com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_FOLDER";
    String typeIntentExtra = "com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_TYPE";
    // The string compared is the value of Environment.MEDIA_MOUNTED.
    String state = Environment.getExternalStorageState();
    boolean mounted = "mounted".equals(state);
    if (mounted) {
      if (this.playlist != null) {
        AudioItem selectedItem = null;
        if (this.playlist.isValidIndex(trackIndex)) {
          selectedItem = this.playlist.getItem(trackIndex);
        }
        if (selectedItem != null) {
          // A live stream has no file to copy, so none of the three sounds can use it.
          boolean live = selectedItem.type.isLiveStream();
          if (live) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
          } else {
            boolean telephony = this.hasTelephony();
            if (!telephony && soundType == RingtoneManager.TYPE_RINGTONE) {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
              // The result arrives as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
              Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
              ringtoneIntent.putExtra(requestIntentExtra, selectedItem);
              ringtoneIntent.putExtra(folderIntentExtra, this.playlist.folder);
              ringtoneIntent.putExtra(typeIntentExtra, soundType);
              this.startService(ringtoneIntent);
            }
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      String unableMessage = getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
      Toast.makeText(this, unableMessage, Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Ends the fetch and then, on the handler, swaps the spinner for the info window. Nothing shows
   * when handler is null.
   */
  void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
    this.pendingTask = null;
    this.pendingItem = null;
    // Posted so callbacks from background tasks touch dialogs and fields on the handler's thread.
    if (this.handler != null) {
      Runnable removeDialog = new Runnable() {
        @Override
        public void run() {
          // Removed rather than dismissed, so the next showDialog(3) creates the spinner again.
          removeDialog(3);
          String shoutcast;
          // StreamInfo.empty() is compared by reference, so only that exact object counts as no
          // stream info.
          if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            // Example: item "Radio" with song "Tune" gives the title "Radio", two line separators,
            // then "Tune"; an empty song keeps just "Radio".
            if (streamInfo.getSongTitle().length() <= 0) {
              trackInfoTitle = audioItem.title;
            } else {
              trackInfoTitle = audioItem.title + newLine + newLine + streamInfo.getSongTitle();
            }
            StringBuilder sb = new StringBuilder();
            int status;
            // Any non-zero server status reads as online.
            if (streamInfo.serverStatus != 0) {
              status = R.string.metadata_status_online;
            } else {
              status = R.string.metadata_status_offline;
            }
            String statusString = getString(status);
            sb.append(statusString).append(newLine);
            String currentListenersString = getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
            sb.append(currentListenersString).append(newLine);
            String peakListenersString = getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners));
            sb.append(peakListenersString).append(newLine);
            String maxListenersString = getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
            sb.append(maxListenersString).append(newLine);
            String bitrateString = getString(R.string.metadata_bitrate, streamInfo.bitrate);
            sb.append(bitrateString);
            shoutcast = sb.toString();
          } else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
          }
          // Artist, album and year are cleared here, so a previous track's tags never linger in
          // the window.
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = audioItem.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          Audio61091.this.isNewUrl(audioItem.uri);
        }
      };
      this.handler.post(removeDialog);
    }
  }

  final class AssetTrackInfoCallback implements TrackInfoListener {
    final AudioItem target;

    AssetTrackInfoCallback(AudioItem audioItem) {
      this.target = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
      // The file's tags fill artist, album and year; an unreadable file (null) leaves them empty.
      new TrackInfoLoadedListener(Audio61091.this, this.target).onTrackInfo(trackInfo);
    }
  }

  /**
   * Receives the stream metadata result; success opens the info window, while errors only record
   * the URL.
   */
  final class StreamTrackInfoCallback implements StreamMetadataTask.ResultListener {
    final AudioItem target;

    StreamTrackInfoCallback(AudioItem audioItem) {
      this.target = audioItem;
    }

    /**
     * Also receives StreamInfo values other than empty; showTrackInfo builds the listener and
     * bitrate lines from them.
     */
    @Override
    public final void onResult(StreamInfo streamInfo) {
      Audio61091.this.showTrackInfo(this.target, streamInfo);
    }

    @Override
    public final void onError(String url, int code) {
      // ERROR_FORMAT and ERROR_FETCH keep the stream URL, so isNewUrl skips it next time.
      if (code == StreamMetadataTask.ERROR_FORMAT || code == StreamMetadataTask.ERROR_FETCH) {
        Audio61091.this.lastFailedUrl = url;
      }
    }
  }

  /**
   * A null URL never counts as new. Any other URL counts as new unless it equals lastFailedUrl.
   */
  private boolean isNewUrl(String url) {
    boolean bool = true;
    if (url != null) {
      bool = !url.equals(lastFailedUrl);
    } else {
      bool = false;
    }
    return bool;
  }

  /**
   * Ends the pending info fetch, as showTrackInfo does, before the info helpers fill the fields.
   */
  void initTrackInfoExtrasList() {
    this.pendingTask = null;
    this.pendingItem = null;
  }

  /**
   * Starts the info window's text at the top, as showTrackInfo does.
   */
  void showTrackInfoExtrasList() {
    this.trackInfoScrollY = 0;
  }

  /**
   * Drops the info window, so the next showDialog(2) builds its views afresh.
   */
  void clearTrackInfoExtrasList() {
    removeDialog(2);
  }

  /**
   * A named file, separate from the activity preferences that savePlaybackState and refreshList
   * use.
   */
  private SharedPreferences getPrefs() {
    String preferenceFileName = "com.mivorio.dev391844.app461738.AudioActivity";
    SharedPreferences prefs = getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE);
    return prefs;
  }

  /**
   * Reads the stored order, defaulting to SEQUENTIAL. valueOf never returns null, so the fallback
   * chain below runs only when getPrefs returns null.
   */
  private PlaybackOrder getShuffleMode() {
    PlaybackOrder playbackOrder = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // A stored name that is no longer a PlaybackOrder constant makes valueOf throw.
      String string = prefs.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name());
      playbackOrder = PlaybackOrder.valueOf(string);
    }
    if (playbackOrder == null) {
      if (this.playlist != null) {
        playbackOrder = this.playlist.playbackOrder;
      } else if (this.audioService != null) {
        playbackOrder = this.audioService.getPlaybackOrder();
      } else {
        playbackOrder = PlaybackOrder.SEQUENTIAL;
      }
    }
    return playbackOrder;
  }

  /**
   * Applies the order to this screen's playlist and the service's, updates the icon, stores it,
   * and toasts the message when one is given.
   */
  private void setShuffleMode(PlaybackOrder playbackOrder, String message) {
    if (this.playlist != null){
      this.playlist.playbackOrder = playbackOrder;
      if (playbackOrder == PlaybackOrder.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    // The service's playlist can differ from this screen's, so it is updated on its own.
    Playlist servicePlaylist = null;
    if (this.audioService != null){
      servicePlaylist = this.audioService.getPlaylist();
    }

    if (servicePlaylist != null) {
      servicePlaylist.playbackOrder = playbackOrder;
      // The service's list is shuffled only when hasSameOrder says it differs from this screen's
      // list, which is also the case when there is no screen playlist.
      if (playbackOrder == PlaybackOrder.SHUFFLE
          && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    this.updateShuffleIcon(playbackOrder);
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String modeString = "PLAYLIST_MODE";
        String value = playbackOrder.name();
        editor.putString(modeString, value);
        // commit writes synchronously, so the next getShuffleMode reads the new value.
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0))
      this.showToast(message);
  }

  /**
   * Stores under the activity preferences the scroll row, the playlist's player state and current
   * index; refreshList reads listIndex back. Nothing is written without a layout manager.
   */
  private void savePlaybackState() {
    if (this.layoutManager != null) {
      int listIndex = 0;
      // Returns -1 when no row is fully visible, as for an empty list, which saves 0.
      int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstCompletelyVisibleItemPosition != -1) {
        listIndex = firstCompletelyVisibleItemPosition;
      }
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (this.playlist != null) {
            AudioService.PlayerState playerState = this.playlist.playerState;
            String key = "playerState";
            String value = playerState.name();
            editor.putString(key, value);
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The view is looked up lazily and cached; onStop and playTrack clear the cache so the next call
   * finds the current view.
   */
  private void setTitleText(String text) {
    this.statusText = text;
    if (this.titleView == null) {
      View view = this.findViewById(R.id.track_title);
      this.titleView = ((TextView)view);
    }
    if (this.titleView != null) {
      CharSequence chars = text;
      this.titleView.setText(chars);
    }
  }

  private void setTotalTimeText(String text) {
    if (this.totalTimeView == null) {
      View view = this.findViewById(R.id.time_total);
      this.totalTimeView = ((TextView)view);
    }
    if (this.totalTimeView != null) {
      CharSequence chars = text;
      this.totalTimeView.setText(chars);
    }
  }

  private void setCurrentTimeText(String text) {
    if (this.currentTimeView == null) {
      View view = this.findViewById(R.id.time_current);
      this.currentTimeView = ((TextView)view);
    }
    if (this.currentTimeView != null) {
      CharSequence chars = text;
      this.currentTimeView.setText(chars);
    }
  }

  /**
   * Null or empty text shows nothing.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null) {
        this.toast.setText(text);
        this.toast.show();
      }
    }
  }

  /**
   * True only when both exist and the service's playlist is this one by isSamePlaylist; most
   * player-facing paths check this first.
   */
  private boolean isPlayingCurrentPlaylist() {
    boolean bool = false;
    if (this.audioService != null && this.playlist != null){
      Playlist audioPlaylist = this.audioService.getPlaylist();
      if (this.playlist.isSamePlaylist(audioPlaylist)) {
        bool = true;
      }
    }
    return bool;
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when playing is requested and the
   * service plays this playlist.
   */
  private void updatePlayButtons(boolean playing) {
    int idPlay = R.id.play;
    if ((!playing) || (!isPlayingCurrentPlaylist()))
      playing = false;
    if (this.playButton == null) {
      View view = this.findViewById(idPlay);
      this.playButton = ((ImageButton)view);
    }
    if (this.playButton != null) {
      if (playing){
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      int idPause = R.id.pause;
      View view = this.findViewById(idPause);
      this.pauseButton = ((ImageButton)view);
    }
    if (this.pauseButton != null) {
      if (playing){
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * SHUFFLE keeps the current drawable and uses the accent colour; every other order restores the
   * shuffle drawable with the off tint.
   */
  private void updateShuffleIcon(PlaybackOrder playbackOrder) {
    int idShuffle = R.id.indicator_shuffle;
    ImageButton imageButton = ((ImageButton)findViewById(idShuffle));
    if (imageButton != null) {
      switch (playbackOrder) {
        case SEQUENTIAL:
          imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imageButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imageButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable in the
   * accent colour; OFF and any other mode use the off tint.
   */
  private void updateRepeatIcon(RepeatMode repeatMode) {
    int idRepeat = R.id.indicator_repeat;
    ImageView imageView = ((ImageView) findViewById(idRepeat));
    if (imageView != null) {
      switch (repeatMode) {
        case OFF:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies the mode to the service and this playlist, updates the icon, stores it, and toasts
   * when a message is given.
   */
  private void setRepeatMode(RepeatMode value, String toastMsg) {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(value);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = value;
    }
    this.updateRepeatIcon(value);
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String key = "REPEAT_MODE";
        String nameValue = value.name();
        editor.putString(key, nameValue);
        editor.commit();
      }
    }
    if ((toastMsg != null) && (toastMsg.length() > 0)) {
      this.showToast(toastMsg);
    }
  }

  /**
   * Same lookup as getShuffleMode, defaulting to OFF; a stored name that is not a constant makes
   * valueOf throw.
   */
  private RepeatMode getRepeatMode() {
    RepeatMode repeatMode = null;
    SharedPreferences prefs = this.getPrefs();
    if (prefs != null) {
      String key = "REPEAT_MODE";
      String defValue = RepeatMode.OFF.name();
      String modeName = prefs.getString(key, defValue);
      repeatMode = RepeatMode.valueOf(modeName);
    }
    if (repeatMode == null) {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Asks the manager to load the saved playlist file, passing maxMillis as the maximum age; the
   * answer arrives as a LOADED or NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxMillis) {
    Intent intent = new Intent("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.action.LOAD", null, this, Audio61091_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61091_playlist.json");
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
    this.startService(intent);
  }

  /**
   * Rebuilds the playlist from the bundled resource arrays through the manager; the answer arrives
   * as PLAYLIST_EXPANDED or ERROR, and the refresh animation runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio61091_PlaylistManager.class);
    // The expander carries the stored shuffle and repeat modes, so the rebuilt playlist starts
    // with them.
    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.name = "Audio61091/playlist_461738_391844_61091";
    playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistExpander.playbackOrder = getShuffleMode();
    playlistExpander.repeatMode = getRepeatMode();
    playlistExpander.ownerClassName = this.getClass().getName();
    Playlist playlist = playlistExpander.build();
    // Registered before the request is sent, so the manager finds the playlist it is to expand.
    Audio61091_PlaylistManager.setCurrentPlaylist(playlist);
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61091_track_files);
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61091_track_titles);
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61091_track_descriptions);
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61091_track_types);
    String playlistFilename = "Audio61091_playlist.json";
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", playlistFilename);
    // Asks the manager to write the result to the playlist file once expanded.
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    this.startRefreshAnimation();
  }

  /**
   * The manager saves whatever is in its current-playlist slot, so that slot is set to this
   * playlist first.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.action.SAVE", null, this, Audio61091_PlaylistManager.class);
    String playlistFilename = "Audio61091_playlist.json";
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", playlistFilename);
    Audio61091_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

  // Hands a newly loaded playlist to the service, keeping the track it is on.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Without a service or a new playlist nothing happens. With a service that holds no playlist,
    // the new one is simply handed over.
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // The track index is carried over only when the service's list is a different object yet
        // the same playlist; a different playlist makes the method return with the service
        // unchanged.
        if (!servicePlaylist.isEqualTo(this.playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // Example: the service list is at index 3, but its item there is no longer the service's
          // current item. The current item is then looked up in the new list, first by item and
          // then by URI; if both fail, index stays -1.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem item = this.audioService.getCurrentItem();
            if (item != null) {
              index = newPlaylist.indexOf(item);
              if (index == -1) {
                index = newPlaylist.indexOfUri(item.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index the new list cannot hold leaves its current index untouched.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the service's state, so the rows show the right player state for the new list.
        newPlaylist.playerState = this.audioService.getState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startPosition = 0;
    }
  }

  /**
   * Without the refresh item, because the menu is not built yet, the request is remembered in
   * progressPending.
   */
  private void startRefreshAnimation(){
    boolean pending;
    if (this.refreshItem != null) {
      MenuItemCompat.expandActionView(this.refreshItem);
      pending = false;
    } else {
      pending = true;
    }
    this.progressPending = pending;
  }

  /**
   * Also drops any pending request, so a later menu build does not restart it.
   */
  private void stopRefreshAnimation(){
    if (this.refreshItem != null) {
      MenuItemCompat.collapseActionView(this.refreshItem);
    }
    this.progressPending = false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    String title = getString(R.string.Audio61091_activity_title);
    return title;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Decided by the shared helper using the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return helper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * A record counts as cached only when the cache service is bound, the name is non-empty and the
   * file exists at the service's path for it.
   */
  private boolean isCachedFile(String fileName){
    return this.cacheService != null && fileName != null && fileName.length() > 0
        && new File(this.cacheService.getFilePath(fileName)).exists();
  }

  /**
   * Always returns "audio_event".
   */
  private static String getEventName(){
    String contentId = "Audio".toLowerCase();
    String eventName = contentId + "_event";
    return eventName;
  }

  /**
   * Restores the elapsed time to visible, since the blink may have left it hidden; nothing happens
   * while either object is null.
   */
  private void stopTitleBlink(){
    if (this.titleBlinker != null && this.currentTimeView != null) {
      this.titleBlinker.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  // Toggles the elapsed time while playback is paused.
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // Each tick flips the elapsed time between visible and invisible; titleVisible starts false,
      // so the first tick hides it.
      if (currentTimeView != null){
        int visibility;
        if (titleVisible) {
          visibility = View.VISIBLE;
        } else {
          visibility = View.INVISIBLE;
        }
        currentTimeView.setVisibility(visibility);
        titleVisible = !titleVisible;
      }
    }
  });

  /**
   * Phase of the blink; only the blink runnable reads and flips it.
   */
  private boolean titleVisible = false;

  /**
   * These flags gate both the context-menu entries and their handling in onContextItemSelected;
   * all start true.
   */
  private boolean allowRingtone = true;
  private boolean allowNotificationSound = true;
  private boolean allowAlarmSound = true;
  private boolean allowShare = true;
  private boolean allowShareMenu = true;
  /**
   * Created with the activity, so posts run on the main thread where dialogs and views may be
   * touched.
   */
  private final Handler handler = new Handler();
  /**
   * On connect it adopts the service, refreshes the controls, reconciles playlists and runs any
   * pending autoplay. On disconnect it only clears serviceBound; the reference stays until
   * onDestroy.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      // Fetched through the binder's service field, so the service must hand back this exact
      // binder type or the cast fails.
      audioService = (AudioService) ((ServiceBinder) binder).service.get();
      serviceBound = true;
      refreshPlaybackUi();
      // refreshPlaybackUi stops the blink, so a paused service on this playlist restarts it here.
      if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlayerState.Paused)) {
        if (titleBlinker != null) {
          titleBlinker.start();
        }
      }
      // A non-empty service playlist that is this one replaces the screen's copy, keeping the
      // service's position. A different non-empty one is left alone. An empty or missing one is
      // given this screen's playlist.
      if ((playlist != null) && (audioService != null)) {
        Playlist pendingPlaylist = audioService.getPlaylist();
        if ((pendingPlaylist != null) && (pendingPlaylist.size() != 0)) {
          boolean isCurrent = playlist.isSamePlaylist(pendingPlaylist);
          if (isCurrent) {
            playlist = pendingPlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (listAdapter != null){
              listAdapter.setPlaylist(pendingPlaylist);
            }
          }
        } else {
          // The service gets this playlist without starting playback; autoplay is off until the
          // user acts.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // An explicit track from the intent takes precedence over a pending start at track 0. As
        // in refreshList, a playing service, or one paused on this playlist, is not interrupted.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      serviceBound = false;
    }
  };
  /**
   * Points the cache service at its files, then starts a sync pass over this screen's rows.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      cacheService = ((AudioCacheService) ((ServiceBinder) binder).service.get());
      cacheBound = true;
      // The file is selected before the merge, so the merge reads into the selected data file.
      cacheService.selectFile("audio_cache.dat");
      cacheService.loadAndMerge("Audio61091_cache.dat");
      // With the cache service at hand, the rows' cache records are brought in line.
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio61091.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      cacheBound = false;
      cacheLoader = null;
    }
  };

  /**
   * Negative indices, such as a row with no position, are ignored.
   */
  @Override
  public final void onItemClick(int index){
    int itemIndex = index;
    if (itemIndex < 0){
      return;
    }
    this.playTrack(itemIndex);
    getEventName();
    this.getActivityTitleForAnalytics();
  }

  /**
   * Moves the playlist cursor, then starts the service on that track when the row has an item and
   * the service is bound. An index the adapter cannot resolve starts nothing.
   */
  private void playTrack(int foundTrack) {
    AudioItem item;
    if (playlist != null) {
      playlist.setCurrentIndex(foundTrack);
    }
    // The item comes from the adapter, so playback needs the list to have been filled by
    // refreshList.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      item = adapter.getItem(foundTrack);
    } else {
      item = null;
    }
    // Hands over this playlist each time, so the service plays exactly what the screen shows.
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", foundTrack);
      startService(playIntent);
      // Cleared so the next setTitleText looks the view up afresh.
      titleView = null;
      // When the binding was lost, binding again brings refreshPlaybackUi through
      // onServiceConnected; otherwise it runs now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        refreshPlaybackUi();
      }
    }

  }

  /**
   * Only user drags act. A drag seeks only when the service plays this playlist, but the time
   * label follows the thumb either way.
   */
  private SeekBar.OnSeekBarChangeListener seekBarChanged = new SeekBar.OnSeekBarChangeListener() {
    @Override
    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
      if (fromUser) {
        if (audioService != null) {
          if (isPlayingCurrentPlaylist()) {
            audioService.seekTo(progress);
          }
          setCurrentTimeText(TimeFormat.format(progress));
        }
      }
    }

    @Override
    public void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar bar) {
    }
  };

  /**
   * Polls the service position once a second while it plays; when playback stops, the next run
   * does not reschedule itself.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          // Scheduled on the seek bar, so it runs on the main thread; refreshPlaybackUi starts a
          // chain and this keeps it going.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds the listening_to share text. Example: title "Song", artist "A", no album, year "1999"
   * gives "Song (A, 1999)"; with no title the URI is used; a null item yields listening_to around
   * "".
   */
  private String formatNowPlaying(AudioItem audioItem) {
    String nowPlayingString = "";
    if (audioItem == null) {

    } else {
      String title = audioItem.title;
      // An untitled item uses its URI, and an untitled item with no URI leaves the text empty.
      if (title == null || title.length() <= 0) {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          nowPlayingString = audioItem.uri;
        }
      } else {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // The parenthesis lists whichever of artist, album and year are present, in that order,
        // joined by ", ".
        if (!hasArtist && !hasAlbum && !hasYear) {
          nowPlayingString = title;
        } else {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              String string = ", ";
              title += string + year;
            }
          } else if (hasAlbum) {
            title += album;
            if (hasYear) {
              String string = ", ";
              title += string + year;
            }
          } else if (hasYear) {
            title += year;
          }
          nowPlayingString = title + ")";
        }
        // The URI is appended only for titled items whose isWebLink is true.
        if (audioItem.isWebLink()) {
          // A space separates the URI from the title text.
          if (nowPlayingString.length() > 0) {
            nowPlayingString += " ";
          }
          nowPlayingString += audioItem.uri;
        }
      }
    }

    // The wrapper is applied even to empty text, so callers' length() == 0 fallbacks never fire
    // for this result.
    String string = getString(R.string.listening_to, nowPlayingString);
    return string;
  }

  /**
   * Rebuilds the controls from the service state. Without a service on this playlist everything is
   * reset to idle. Otherwise the range, title, times and buttons follow the service, and the
   * progress updater is restarted while playing.
   */
  private void refreshPlaybackUi(){
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      // Idle reset: disabled seek bar, 0:00 times, no-track title, no blink, and all rows redrawn.
      if ((this.audioService == null) || (!this.isPlayingCurrentPlaylist())) {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayButtons(false);
        this.setCurrentTimeText("0:00");
        this.setTotalTimeText("0:00");
        int idNoTrack = R.string.no_track;
        this.setTitleText(this.getString(idNoTrack));
        this.stopTitleBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        // The seek bar max is the duration, so seek positions and broadcast positions share the
        // duration's unit.
        this.seekBar.setEnabled(true);
        String timeString;
        String string;
        boolean hasTrack = this.audioService.isPrepared();
        // An unprepared service leaves the range and times as they were and only zeroes the
        // progress.
        if (hasTrack){
          int duration = this.audioService.getDuration();
          this.seekBar.setMax(duration);
          // The service's title replaces only a missing or no-track title, so an error message set
          // by a broadcast stays.
          if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            String title = this.audioService.getNowPlayingText();
            this.setTitleText(title);
          }
          int position = this.audioService.getCurrentPosition();
          if (position != -1) {
            this.seekBar.setProgress(position);
            timeString = TimeFormat.format(position);
          } else {
            this.seekBar.setProgress(0);
            timeString = "0:00";
          }
          this.setCurrentTimeText(timeString);
          int total = this.audioService.getDuration();
          if (total != -1) {
            string = TimeFormat.format(total);
          } else {
            string = "0:00";
          }
          this.setTotalTimeText(string);
          boolean isPlaying = this.audioService.isPlaying();
          if (isPlaying) {
            // Each call posts another updater, so repeated refreshes while playing can run more
            // than one chain.
            this.seekBar.postDelayed(this.progressUpdater, 1000);
          }
        } else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(this.seekBarChanged);

        boolean isPlaying = this.audioService.isPlaying();
        this.updatePlayButtons(isPlaying);
      }
    }
  }

  /**
   * Creates or updates the adapter, scrolls to the saved row, and runs a pending autoplay.
   * Autoplay starts only on a stopped service, or one paused on another playlist.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    boolean autoPlay = false;
    // The adapter is created once; later playlists are swapped into it.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio61091));
    } else {
      PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (listAdapter != null){
        listAdapter.setPlaylist(playlist);
      }
    }
    // listIndex is the first fully visible row saved by savePlaybackState; 0 when none was saved.
    int index = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null){
      String key = "listIndex";
      index = prefs.getInt(key, 0);
      if (layoutManager != null){
        layoutManager.scrollToPosition(index);
      }
    }

    // Pending autoplay waits until the service is bound; the player connection handles it then.
    if (playlist != null) {
      if (audioService != null){
        boolean pendingPlayback = autoPlayTrack >= 0;
        if (!pendingPlayback) {
          pendingPlayback = autoPlayPending;
        }
        if (pendingPlayback) {
          boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (autoPlayTrack >= 0) {
            // && binds tighter than ||, so this reads isStopped() || (isPaused() &&
            // !currentPlaylist). A service paused on this same playlist is left alone. A stopped
            // service, or one paused on another playlist, gets the pending track started.
            if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
              autoPlay = true;
            }
            if (autoPlay) {
              playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
          } else {
            if (audioService.isStopped() || audioService.isPaused() && !currentPlaylist) {
              autoPlay = true;
            }
            if (autoPlay) {
              playTrack(0);
            }
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * color -1 means no custom colour: the accent is taken from the toolbar theme's primary text
   * colour, or left unchanged when no toolbar theme is set. The tint for off icons is the theme's
   * secondary text colour, or the accent.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int customToolbar = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (customToolbar != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, customToolbar));
        accentColor = color;
      }
    } else {
      accentColor = color;
    }
    tintColor = accentColor;
    // The tint is recomputed even when a colour is given, so off icons follow the toolbar theme.
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    }
    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView statusText = (TextView)findViewById(R.id.track_title);
    if (statusText != null) {
      statusText.setTextColor(accentColor);
    }
    TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(accentColor);
    }
    ImageView prevButton = (ImageView)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatButton!= null) {
      repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(accentColor);
    }
  }

  /**
   * Code 50 is the write-settings screen opened by AudioDialogListener. When access is now
   * granted, the remembered sound request resumes at the storage permission step; otherwise it is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        boolean hasPermission = this.canWriteSettings();
        if (hasPermission) {
          if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
            this.setSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
          }
        } else {
          int i = -1;
          this.pendingRequestCode = i;
          this.pendingTrackIndex = i;
        }
      // Code 50 also reaches the superclass, since there is no break before default.
      default:
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Sets up the controls, list and restored dialog state, then chooses how to get the playlist. A
   * manager already loading is left to finish. An expandable playlist is loaded from file.
   * Otherwise the playlist is built from resources at once.
   */
  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);

    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    int title = R.string.Audio61091_activity_title;
    this.setToolbarTitle(title);

    // The controls are inflated from a stub, and a -1 inflated id keeps the stub's own id on the
    // inflated view.
    int id_music_controls = R.id.music_controls;
    ViewStub controlsStub = (ViewStub) findViewById(id_music_controls);
    if (controlsStub != null) {
      int layout_music_controls = R.layout.music_controls;
      controlsStub.setLayoutResource(layout_music_controls);
      int inflatedId = -1;
      controlsStub.setInflatedId(inflatedId);
      View inflatedView = controlsStub.inflate();
      if (inflatedView == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      int play_id = R.id.play;
      View playButtonView = this.findViewById(play_id);
      this.playButton = ((ImageButton)playButtonView);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      int pause_id = R.id.pause;
      View pauseButtonView = this.findViewById(pause_id);
      this.pauseButton = ((ImageButton)pauseButtonView);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    int prev_id = R.id.prev;
    ImageButton prevButton = ((ImageButton)findViewById(prev_id));
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    int next_id = R.id.next;
    ImageButton nextButton = ((ImageButton)findViewById(next_id));
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    int shuffle_id = R.id.indicator_shuffle;
    ImageButton shuffleButton = ((ImageButton)findViewById(shuffle_id));
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    int repeat_id = R.id.indicator_repeat;
    ImageButton repeatButton = ((ImageButton)findViewById(repeat_id));
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    // recyclerView must exist in the layout; later code uses it without null checks.
    int recycler_id = R.id.recycler;
    this.recyclerView = ((RecyclerView)this.findViewById(recycler_id));
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    // Resolved once per instance, as appNameId starts at -1.
    if (appNameId == -1) {
      int appNameId = AppInfo.getAppNameId(this);
      this.appNameId = appNameId;
    }
    boolean restoredShowingTrackInfo = false;
    // A non-null bundle means a recreated screen: the info window, pending fetch and title text
    // are restored.
    if (bundle != null) {
      String showing_track_info_key = "ShowingTrackInfo";
      boolean showing_track_info = bundle.getBoolean(showing_track_info_key);
      this.showingTrackInfo = showing_track_info;
      // The pending item restored here makes onCreate ask the manager for a fresh load below.
      this.lastFailedUrl = bundle.getString("LastBad7Html");
      AudioItem pending_item = (AudioItem) bundle.getParcelable("GettingTrackInfo");
      this.pendingItem = pending_item;
      if (pendingItem != null) {
        restoredShowingTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      // Restoring the title through setTitleText fills the view right away.
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null){
        this.setTitleText(this.statusText);
      }
      // Restored so a refresh animation in progress before recreation resumes once the menu is
      // built.
      this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
      this.needRefresh = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    // Only a fresh start takes the request; a recreated screen would start the track again.
    if (intent != null && bundle == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    this.autoPlayPending = false;
    // Only when the manager is idle is a new load started. While it is loading, its broadcast
    // brings the playlist, and a fresh start only recomputes the flags.
    if (!Audio61091_PlaylistManager.isLoading(this)) {
      this.playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio61091_track_types,
          R.array.Audio61091_track_files);
      if (this.playlistExpandable) {
        this.needRefresh = true;
        long maxMillis;
        // A screen that is showing or fetching track info asks with a maximum age of 0 instead of
        // one day.
        if (this.showingTrackInfo || restoredShowingTrackInfo) {
          maxMillis = 0L;
        } else {
          maxMillis = 86400000L;
        }
        this.loadPlaylist(maxMillis);
      } else {
        // Non-expandable playlists skip the manager and are built straight from the four resource
        // arrays.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.name = "Audio61091/playlist_461738_391844_61091";
        Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this, R.array.Audio61091_track_files, R.array.Audio61091_track_titles, R.array.Audio61091_track_descriptions, R.array.Audio61091_track_types);
        resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceExpander.playbackOrder = getShuffleMode();
        resourceExpander.repeatMode = getRepeatMode();
        resourceExpander.ownerClassName = this.getClass().getName();
        this.playlist = resourceExpander.build();
        this.refreshList();
      }
    } else {
      // A recreated screen keeps the expandable and refresh flags restored from the bundle.
      if (bundle == null)
      {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio61091_track_types, R.array.Audio61091_track_files);
        this.needRefresh = this.playlistExpandable;
      }
      // The manager is mid-expansion, so the spinner is shown until its broadcast arrives.
      if (Audio61091_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }
    this.setVolumeControlStream(3);

    int ad_id = R.id.contentAdLayout;
    LinearLayout adLayout = (LinearLayout) this.findViewById(ad_id);
    AdManager.showContentAd(this, adLayout);
    // The rotation is read once at creation.
    WindowManager windowManager = (WindowManager)this.getSystemService("window");
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies others.
    this.applyToolbarColors(-1);
  }

  /**
   * Builds dialog 2, the info window whose views onPrepareDialog fills, and dialog 3, the
   * indeterminate spinner shown while metadata is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog alertDialog;
    switch (id) {
      // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
      // reach its children.
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        int id_audio_track_info = R.layout.audio_track_info;
        this.trackInfoView = inflater.inflate(id_audio_track_info, null);

        final int titleId = R.string.track_info_dialog_title;
        int ok = android.R.string.ok;
        alertDialog = new AlertDialog.Builder(this)
            .setTitle(titleId).setView(trackInfoView)
            .setPositiveButton(ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int which) {
                showingTrackInfo = false;
              }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            }).create();
        break;
      // Cancelling the spinner cancels the fetch and forgets the item, so no info window opens
      // afterwards.
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        int getting_track_info = R.string.getting_track_info;
        String getting_track_info1 = this.getString(getting_track_info);
        progressDialog.setMessage(getting_track_info1);
        progressDialog.setIndeterminate(true);
        // When no task is running, cancelling leaves pendingItem set.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(3);
            }
          }
        });
        alertDialog = progressDialog;
        break;
      default:
        alertDialog = super.onCreateDialog(id);
        break;
    }

    return alertDialog;
  }

  /**
   * Shows share as an action with its icon, or removes it. Keeps refresh only when needRefresh is
   * set, and starts a pending animation once that item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // setShowAsAction(2) is applied twice to the same item.
    if (this.allowShareMenu) {
      int share = R.id.share;
      MenuItem shareMenuItem = menu.findItem(share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(2);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(2);
          int shareIcon = R.drawable.ic_share_black_24dp;
          shareMenuItem.setIcon(shareIcon);
        }
      }
    } else {
      int share = R.id.share;
      menu.removeItem(share);
    }
    // refreshItem is cached here; startRefreshAnimation and stopRefreshAnimation work through it.
    if (this.needRefresh) {
      int refreshId = R.id.refresh;
      this.refreshItem = menu.findItem(refreshId);
      if (this.progressPending) {
        this.startRefreshAnimation();
      }
    } else {
      this.refreshItem = null;
      int refreshId = R.id.refresh;
      menu.removeItem(refreshId);
    }
    // Delegates to the superclass overload, passing false as its third argument.
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  /**
   * A running fetch is cancelled so its callback does not reach a destroyed screen.
   */
  @Override
  protected void onDestroy() {
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingItem = null;
    this.audioService = null;
    // The blink timer would otherwise tick on, and hold the screen, after it is gone.
    this.titleBlinker.stop();
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    int contentAdLayoutId = R.id.contentAdLayout;
    LinearLayout contentAdLayout = (LinearLayout) this.findViewById(contentAdLayoutId);
    AdManager.showContentAd(this, contentAdLayout);
  }

  /**
   * Coming back to an expandable playlist reloads it according to the manager's last recorded
   * status.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists refresh the ad on restart.
    if (this.playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus status = Audio61091_PlaylistManager.readStatus(this);
      // EXPANDED re-expands from resources; SAVED reloads the file with a one-day maximum age; any
      // other status does nothing.
      if (status == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long oneDayMillis = 86400000L;
        this.loadPlaylist(oneDayMillis);
      }
    }
  }

  /**
   * Request codes 1 to 3 come from setSoundWithPermission and AudioPermissionDialogListener; on a
   * grant the remembered track is set as that sound. The request is cleared whatever the answer.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // An empty result array, as from an interrupted request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setSoundFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared for every code, including ones passed to the superclass.
    this.pendingRequestCode = -1;
    this.pendingTrackIndex = -1;
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  /**
   * Saves the info window and fetch state, the refresh flags and the title under the keys onCreate
   * reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    // Only an unfinished fetch stores its item; onCreate then reads that key back.
    if (this.pendingItem != null) {
      String getting_track_info = "GettingTrackInfo";
      AudioItem pending_item = this.pendingItem;
      bundle.putParcelable(getting_track_info, pending_item);
    }
    String last_bad7_html = "LastBad7Html";
    bundle.putString(last_bad7_html, this.lastFailedUrl);
    String showing_track_info_key = "ShowingTrackInfo";
    bundle.putBoolean(showing_track_info_key, this.showingTrackInfo);
    // The scroll offset is read from the live window only while it is open; otherwise no offset is
    // written and onCreate restores 0.
    if (this.showingTrackInfo && this.trackInfoView != null) {
      View scrollview = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollview != null) {
        int scrollY = scrollview.getScrollY();
        this.trackInfoScrollY = scrollY;
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    String trackInfoTitle = "TrackInfoTitle";
    bundle.putString(trackInfoTitle, this.trackInfoTitle);
    String trackInfoAlbum = "TrackInfoAlbum";
    bundle.putString(trackInfoAlbum, this.trackInfoAlbum);
    String trackInfoArtist = "TrackInfoArtist";
    bundle.putString(trackInfoArtist, this.trackInfoArtist);
    String trackInfoYear = "TrackInfoYear";
    bundle.putString(trackInfoYear, this.trackInfoYear);
    String trackInfoShoutcast = "TrackInfoShoutcast";
    bundle.putString(trackInfoShoutcast, this.trackInfoShoutcast);
    String trackInfoDescription = "TrackInfoDescription";
    bundle.putString(trackInfoDescription, this.trackInfoDescription);
    String start_progress_when_action_ready = "StartProgressWhenActionReady";
    bundle.putBoolean(start_progress_when_action_ready, this.progressPending);
    String need_refresh_action = "NeedRefreshAction";
    bundle.putBoolean(need_refresh_action, this.needRefresh);
    String playlist_is_expandable = "PlaylistIsExpandable";
    bundle.putBoolean(playlist_is_expandable, this.playlistExpandable);
    String status_text = "StatusText";
    bundle.putString(status_text, this.statusText);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Marks that the activity is handing over a retained instance; onPause clears the flag again.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    this.retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Binds the player and cache services, registers the three receivers and refreshes the controls;
   * onStop undoes each step.
   */
  @Override
  protected void onStart() {
    super.onStart();
    // Read on each start, so a change in the podcast preferences applies the next time the screen
    // starts.
    this.playerType = PodcastPreferences.getPlayerType(this);
    // The START intent binds and creates the service if needed; playerConnection finishes the
    // setup when it connects.
    if (!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      String action = "com.mivorio.dev391844.app461738.audio.action.START";
      Intent startIntent = new Intent(action,null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
      this.bindService(startIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
    }
    // The cache service is bound while the screen is started, as the player service is.
    if (!this.cacheBound) {
      // cacheBound takes bindService's result, so a failed bind is retried on the next start.
      Intent cacheIntent = new Intent(this, AudioCacheService.class);
      this.cacheBound = this.bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Each receiver is registered only when not already held, and onStop unregisters and clears
    // it.
    if (this.audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.ERROR");
      String category_default = "android.intent.category.DEFAULT";
      intentFilter.addCategory(category_default);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.mivorio.dev391844.app461738.SetRingtoneService.ERROR");
      String category_default = "android.intent.category.DEFAULT";
      intentFilter.addCategory(category_default);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61091.PlaylistManager.broadcast.ERROR");
      String category_default = "android.intent.category.DEFAULT";
      intentFilter.addCategory(category_default);
      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
      }
    }
    // Runs before the service connects; that first pass shows the idle state until
    // onServiceConnected refreshes again.
    this.refreshPlaybackUi();
  }

  /**
   * Saves the playlist, stops the sync task, unbinds both services and drops the receivers and
   * cached views.
   */
  @Override
  protected void onStop() {
    super.onStop();
    // An expandable playlist is written out unless the manager is saving or expanding.
    if (this.playlistExpandable && !Audio61091_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }
    // Cancelling also stops the loop in doInBackground between tracks.
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // A bind still pending, or a connection lost, is unbound too, so onStart binds again.
    if (this.serviceBound || this.serviceBinding) {
      this.unbindService(this.playerConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheService = null;
    }
    // Unregistered, so player events no longer reach a stopped screen.
    if (this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }
    // The cached views are dropped and looked up again when the screen next updates them.
    this.titleView = null;
    this.seekBar = null;
    this.stopRefreshAnimation();
  }

  /**
   * defaultColor -1 means no swatch, and the controls keep their background. customColor goes to
   * applyToolbarColors, where -1 again means use the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int defaultColor, int customColor) {
    // The controls' background follows the toolbar colour.
    if (defaultColor != -1) {
      toolbarColor = defaultColor;
      int id = R.id.music_controls;
      View musicControlsView = this.findViewById(id);
      LinearLayout musicControls = (LinearLayout) musicControlsView;
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    this.applyToolbarColors(customColor);
  }

  /**
   * The superclass calls this to set the layout before onCreate looks up views.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Handles the write-settings dialog: positive opens the system write-settings screen for this
   * package; any other button drops the pending request.
   */
  private class AudioDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
      switch (which) {
        // The positive button opens the write-settings screen for this package, and the
        // result returns as request code 50.
        case DialogInterface.BUTTON_POSITIVE: {
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev391844.app461738"));
          Audio61091.this.startActivityForResult(intent, 50);
          break;
        }
        // The negative button and any other value clear the pending request, so a later settings
        // result does nothing.
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          Audio61091.this.pendingRequestCode = -1;
          Audio61091.this.pendingTrackIndex = -1;
          break;
      }
    }
  }

  /**
   * Dismissing the write-settings dialog, for example with back, drops the pending request as the
   * negative button does.
   */
  private class AudioOnCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialogInterface) {
      Audio61091.this.pendingRequestCode = -1;
      Audio61091.this.pendingTrackIndex = -1;
    }
  }

  /**
   * Dismissing the storage rationale dialog drops the pending request.
   */
  private class AudioPermissionCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public void onCancel(DialogInterface dialogInterface) {
      Audio61091.this.pendingRequestCode = -1;
      Audio61091.this.pendingTrackIndex = -1;
    }
  }

  /**
   * Positive asks the system for storage permission, with the pending sound type as the request
   * code. Any other button drops the request.
   */
  private class AudioPermissionDialogListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
      String writeExternalStoragePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
      switch (which) {
        case DialogInterface.BUTTON_POSITIVE: {
          String[] permissions = new String[]{writeExternalStoragePermission};
          // The answer comes back to onRequestPermissionsResult under this code, which maps 1, 2
          // and 3 to the sound types.
          int permissionRequestCode = Audio61091.this.pendingRequestCode;
          ActivityCompat.requestPermissions(Audio61091.this, permissions, permissionRequestCode);
          break;
        }
        case DialogInterface.BUTTON_NEGATIVE:
        default:
          int noPendingRequest = -1;
          Audio61091.this.pendingRequestCode = noPendingRequest;
          Audio61091.this.pendingTrackIndex = noPendingRequest;
          break;
      }
    }
  }
}
