/*
 * Drives one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and sends play, pause, stop and skip requests to AudioService as started intents, while holding
 * a bound reference for status reads and direct seeks. Loading and expansion run in
 * Audio61092_PlaylistManager, which hands the playlist back through its static current-playlist
 * slot and local broadcasts that PlaylistManagerReceiver turns into list and service updates.
 * AudioServiceReceiver keeps the seek bar, time labels, title and play/pause buttons in step, but
 * only while the service holds the same playlist as the screen. Shuffle and repeat modes live in a
 * private preferences file, and services and receivers are attached in onStart and released in
 * onStop.
 */
package com.mivorio.dev391844.app461738;

import android.Manifest;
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control bar and as both the row click and the row context
 * menu listener for PlaylistAdapter, which is why refreshList passes this three times when it
 * creates the adapter.
 */
public class Audio61092 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Set in audioConnection.onServiceConnected from the binder and cleared in onDestroy; most
   * actions test it for null because it stays absent until the first bind completes.
   */
  private AudioService audioService;
  /**
   * Bound in onStart and set to null in onStop; when it is null, the cache actions fall back to
   * starting AudioCacheService with an action intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private AudioCacheApi cacheBinding;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The list the screen shows. It is replaced when the manager broadcasts a loaded or expanded
   * playlist, and by the service's own instance when both are the same playlist, so the screen and
   * the service can end up editing one object.
   */
  private Playlist playlist;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  private CacheSyncTask cacheSyncTask;
  private MenuItem refreshItem;
  /**
   * When false, onCreateOptionsMenu removes the refresh item; it is set for expandable playlists
   * and carried across recreation as NeedRefreshAction.
   */
  private boolean needRefreshAction;
  /**
   * Chooses the list's source: true sends it through Audio61092_PlaylistManager (load, expand,
   * save on stop, rerun on restart), false builds it directly from the string arrays in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * When true, refreshList or the service connection plays track 0 once both the list and the
   * service are present, then clears the flag.
   */
  private boolean pendingAutoPlay;
  /**
   * Track index from the AutoPlayTrack intent extra, -1 for none; whichever of refreshList and
   * onServiceConnected first finds both list and service present consumes it and resets it to -1,
   * so it fires at most once.
   */
  private int autoPlayTrack = -1;
  /**
   * True while a refresh spinner was asked for but the menu item did not exist yet; see
   * updateRefreshItem.
   */
  private boolean progressRunning;
  private boolean retainedInstance;
  private SeekBar seekBar;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private TextView totalTimeView;
  private TextView currentTimeView;
  private TextView titleView;
  /**
   * Last text handed to setTitle, kept even when the title view is missing. It is saved as
   * StatusText, and comparisons against the no_track string decide whether later updates may
   * replace the title.
   */
  private String statusText;
  /**
   * Bottom control bar background taken from the toolbar swatch in onToolbarSwatchReady.
   */
  private int toolbarColor;
  /**
   * Resource id of the app name used in fallback share text; -1 until onCreate looks it up through
   * AppInfo.
   */
  int appNameId = -1;
  private int pendingPermissionCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  private static boolean enabled = true;
  /**
   * Shared by all instances of the screen; isParentReachable asks it with the "material" key.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  /**
   * Reused by showToast, so a new shuffle or repeat message replaces the text of the same toast
   * object instead of making a new one each tap.
   */
  private Toast toast = null;

  /**
   * These switches decide which row context menu entries are added and honoured; shareMenuEnabled
   * instead controls the toolbar share item. All start true.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Flipped by each blinkController tick to alternate the current time label between visible and
   * invisible.
   */
  private boolean blinkState = false;

  /**
   * A Handler built without a Looper attaches to the constructing thread, the main thread for an
   * activity, so runnables posted from metadata callbacks touch dialogs and fields there.
   */
  private final Handler handler = new Handler();

  /**
   * The trackInfo fields hold the text of dialog 2. showTrackInfo, TrackInfoLoadedListener or the
   * asset failure path fill them, onPrepareDialog reads them, and onSaveInstanceState stores them
   * all so a recreated screen shows the same text.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * Track whose info is being fetched. It is non-null while progress dialog 3 works and is saved
   * as GettingTrackInfo, so a recreated screen restarts the lookup and forces a fresh playlist
   * load.
   */
  AudioItem pendingTrack;
  private View trackInfoView;
  /**
   * The running lookup; it is cancelled when the progress dialog is cancelled, when
   * cancelTrackInfoLoad runs on a result, and in onDestroy.
   */
  InfoTask metadataTask;

  @Override
  public String[] getParentClassNamesArray() {
    // Hands MivorioActivity the activity_000_classes string array for its parent checks.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Maps a RingtoneManager type to its user-facing name for toast messages. Any other value
   * throws, so setRingtone must only be called with TYPE_ALARM, TYPE_NOTIFICATION or
   * TYPE_RINGTONE.
   */
  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      default :
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }

  /**
   * Before API 23 the write-settings permission is granted at install time, so only API 23 and
   * later ask Settings.System.canWrite; older devices always report true.
   */
  private boolean canWriteSettings() {
    if (Build.VERSION.SDK_INT >= 23) {
      return Settings.System.canWrite(this);
    } else {
      return true;
    }
  }

  /**
   * type is 1 for ringtone, 2 for notification and 3 for alarm, and it doubles as the permission
   * request code that onRequestPermissionsResult maps back. While a dialog or request is
   * outstanding, pendingPermissionCode keeps the type and pendingTrackIndex keeps the list
   * position. Both return to -1 once it ends.
   */
  private void checkPermissionThenSet(int type, final int position) {
    // Stored before any branch, because the dialog callbacks and onRequestPermissionsResult read
    // them after this method has returned.
    pendingPermissionCode = type;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE)
      != PackageManager.PERMISSION_GRANTED) {

      // The rationale dialog appears only when the system reports that an explanation should be
      // shown; the actual request then waits for the OK button.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation before requesting the permission
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // showConfirmDialog puts this one listener on both buttons, so which tells OK from
              // Cancel; anything but OK drops the pending request.
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  pendingPermissionCode = -1;
                  pendingTrackIndex = -1;
                  break;
                case DialogInterface.BUTTON_POSITIVE:
                  // Request the permission once the explanation has been shown
                  ActivityCompat.requestPermissions(Audio61092.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingPermissionCode);
                  break;
                default:
                  pendingPermissionCode = -1;
                  pendingTrackIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;
            }
          });
      } else {
        // No explanation needed, we can request the permission
        ActivityCompat.requestPermissions(this,
          new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
          type);
      }
    } else {
      // Storage is already granted here, so the type is mapped to its RingtoneManager constant at
      // once; an unknown type does nothing but still clears the pending pair below.
      switch(type) {
        case 1:
          setRingtone(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setRingtone(position, RingtoneManager.TYPE_ALARM);
          break;
        default :
          break;
      }

      // Reset the pending request
      pendingPermissionCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Used when Settings.System.canWrite is false. OK on the explanation opens the system
   * write-settings screen with request code 50, and onActivityResult later resumes through
   * checkPermissionThenSet with the stored type and position; Cancel or dismissal drops the
   * request.
   */
  private void checkWriteSettingsThenSet(int type, final int position) {
    pendingPermissionCode = type;
    pendingTrackIndex = position;
    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_NEGATIVE :
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE :
              // Open the system settings once the explanation has been shown
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              // The package URI opens the settings screen on this app's own toggle instead of the
              // full list.
              intent.setData(Uri.parse("package:com.mivorio.dev391844.app461738"));
              startActivityForResult(intent, 50);
              break;
            default :
              pendingPermissionCode = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionCode = -1;
          pendingTrackIndex = -1;
        }
      });
  }

  /**
   * Builds an OK/Cancel dialog with the same click listener on both buttons and a separate cancel
   * listener for back-press or outside-touch dismissal, so every way out reaches one of the two.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener).create().show();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch(requestCode) {
      // 50 is the code checkWriteSettingsThenSet passes to startActivityForResult. resultCode is
      // not consulted; the grant is read again through canWriteSettings.
      case 50 :
        // Check if user granted permission
        if (canWriteSettings()) {
          // Both pending values must still be set; if they were cleared meanwhile nothing is
          // resumed. Resuming goes through the storage permission check, a second gate before
          // setRingtone.
          if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
            checkPermissionThenSet(pendingPermissionCode, pendingTrackIndex);
          }
        } else {
          // Request dismissed so reset
          pendingPermissionCode = -1;
          pendingTrackIndex = -1;
        }
        break;
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Sets the ringtone for the selected item
   * @param position Index of item to get for ringtone
   * @param type The type of ringtone to set
   */
  private void setRingtone(int position, int type) {
    // Check for external storage
    String state = Environment.getExternalStorageState();
    // Without mounted external storage nothing is started; the toast names the ringtone type
    // through getRingtoneTypeName.
    if (!Environment.MEDIA_MOUNTED.equals(state)) {
      String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    // An index the playlist rejects leaves audioItem null and ends in the could-not-get toast
    // rather than an exception.
    AudioItem audioItem = null;
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        audioItem = playlist.getItem(position);
      }
      if (audioItem != null) {
        // Check for live streams
        if (audioItem.type.isLiveStream()) {
          String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
          Toast.makeText(this, message, Toast.LENGTH_LONG).show();
          return;
        }
        // Devices reporting no phone radio cannot take a ringtone, but notification and alarm
        // sounds are still allowed on them.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          return;
        }
        // The work runs in SetRingtoneService, which receives the item, the playlist folder and
        // the type; SetRingtoneReceiver is registered for that service's RINGTONE_SET and ERROR
        // actions.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
      } else {
        Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
        toast.show();
      }
    } else {
      Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
      toast.show();
    }
  }

  /**
   * Formats the title with a parenthesised, comma-separated list of whichever of album, artist and
   * year are non-empty, in that order, then wraps it in listening_to. Example: title T, artist R,
   * year Y gives "T (R, Y)"; title alone gives "T". With no title the URI alone is used; with
   * neither, or a null item, listening_to gets an empty argument.
   */
  private String buildShareText(AudioItem item) {
    String trackInfo = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += album;
            if (hasArtist) {
              title += ", " + artist;
            }
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasArtist) {
            title += artist;
            if (hasYear) {
              title += ", " + year;
            }
          } else if (hasYear) {
            title += year;
          }
          title += ")";
        }
        trackInfo = title;
        // Web links also append their URI after a space; the length check keeps a leading space
        // out if the text were empty.
        if (item.isWebLink()) {
          if (trackInfo.length() > 0) {
            trackInfo += " ";
          }
          trackInfo += item.uri;
        }
      } else {
        String file = item.uri;
        if (file != null && file.length() > 0) {
          trackInfo = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackInfo);
  }

  @Override
  public void onItemClick(int index) {
    // Negative indexes are ignored; any other index goes to playTrackAt, which looks the item up
    // through the adapter.
    if (index < 0) {
      return;
    }

    playTrackAt(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Each entry's group id names the action and its item id carries the row index, which
    // onContextItemSelected reads back through getGroupId and getItemId.
    if (playlist == null) {
      return;
    }
    if (!playlist.isValidIndex(index)) {
      return;
    }

    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Track info (group 6) is offered only when the row resolves to an item; the other entries
      // are added even when it does not.
      menu.add(6, index, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs telephony, the same test setRingtone applies again before
    // starting the service.
    if (ringtoneEnabled && hasTelephony()) {
      menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the row index set in onCreateItemContextMenu and the group id picks the
    // action. Branches that find nothing to act on break out and still return true, so only id -1
    // and unknown groups reach the superclass.
    int index = item.getItemId();
    if (index == -1) {
      // No item selected
      return super.onContextItemSelected(item);
    }
    Intent intent;
    boolean refresh;
    switch (item.getGroupId()) {
      // Groups 1 to 3 share one path: with write-settings access the storage permission is checked
      // next, otherwise the settings screen is requested first. The group number doubles as the
      // type and request code.
      case 1 : // Set ringtone
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            checkPermissionThenSet(1, index);
          } else {
            checkWriteSettingsThenSet(1, index);
          }
          return true;
        }
        break;
      case 2 : // Set notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            checkPermissionThenSet(2, index);
          } else {
            checkWriteSettingsThenSet(2, index);
          }
          return true;
        }
        break;
      case 3 : // Set alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            checkPermissionThenSet(3, index);
          } else {
            checkWriteSettingsThenSet(3, index);
          }
          return true;
        }
        break;
      case 4 : // Share song
        // Builds a plain-text ACTION_SEND from buildShareText, falling back to the app name if the
        // text is empty; a missing playlist or item shows a toast and starts nothing.
        if (shareEnabled) {
          intent = null;
          if (playlist != null) {
            AudioItem audioItem;
            audioItem = playlist.getItem(index);
            if (audioItem != null) {
              String trackInfo = buildShareText(audioItem);
              if (trackInfo.length() == 0) {
                String appName = AppInfo.getAppName(this, appNameId);
                trackInfo = getString(R.string.listening_to, appName);
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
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
      case 6 : // Track info
        // Stores the item and shows progress dialog 3; its onPrepareDialog starts the metadata
        // lookup for pendingTrack.
        if (playlist != null) {
          AudioItem audioItem;
          audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioItem.type.isLiveStream();
            pendingTrack = audioItem;
            showDialog(3);
          }
        }
        return true;
      case 12 : // Cache track
        // Only cacheable, non-live items are queued. With the cache service bound the call is
        // direct; otherwise a DOWNLOAD intent starts the service with autoplay off.
        if (playlist != null) {
          AudioItem audioItem;
          audioItem = playlist.getItem(index);
          if (audioItem != null) {
            String uriStr = audioItem.uri;
            if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(uriStr);
              } else {
                intent = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", false);
                startService(intent);
              }
              return true;
            }
          }
        }
        break;
      case 13 :
        // Cancelling needs the bound cache service; unlike download and delete there is no intent
        // fallback.
        if (playlist != null && audioCacheService != null) {
          AudioItem audioItem;
          audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
            return true;
          }
        }
        break;
      case 11 : // Download and play
        // Download and play: a PLAY intent for this index, player type 0, playlist id, manager
        // prefix and optional title is wrapped in a PendingIntent, along with a PendingIntent that
        // loads Audio61092_playlist.json, and handed to the cache service with autoplay set.
        if (playlist != null) {
          AudioItem audioItem;
          audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Fresh request codes from IdGenerator keep these PendingIntents apart, since
            // getService with an intent that matches apart from extras and the same code would
            // return the existing PendingIntent.
            int requestCode = IdGenerator.next();
            Playlist cachePlaylist = playlist;
            String title = audioItem.title;
            intent = new Intent("com.mivorio.dev391844.app461738.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", index);
            intent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
            if (cachePlaylist != null) {
              intent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_ID", cachePlaylist.id);
            }
            String prefix = Audio61092_PlaylistManager.getActionPrefix();
            intent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_MANAGER_PREFIX", prefix);
            if (title != null && !title.isEmpty()) {
              intent.putExtra("com.mivorio.dev391844.app461738.extra.TITLE", title);
            }
            String filename = "Audio61092_playlist.json";
            Intent loadIntent = Audio61092_PlaylistManager.createLoadIntent(this, filename);
            intent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
            // A null PendingIntent means no service intent could be made, so the unable-to-start
            // toast is shown and no download is requested.
            if (autoPlayIntent != null) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
              } else {
                intent = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", true);
                intent.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            return true;
          }
        }
        break;
      case 14 : // Play
      case 15 :
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
        return true;
      case 16 : // Pause
        // Pause and stop act only when the service holds this playlist and the row is its current
        // track; startPosition goes to 0 and auto play off before the intent is sent.
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;
      case 17 : // Stop
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);

          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return true;
        }
        break;
      case 18 : // Rewind
        // Rewind resets the stored cache progress to 0 for any row but seeks the player only when
        // the row is the one playing. The list is redrawn so the row's progress display updates.
        if (audioService != null && playlist != null) {
          refresh = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            audioService.seekTo(0);
            if (audioCacheService != null) {
              audioCacheService.updateProgress(playlist.getTrackUri(index), 0);
            }
            refresh = true;
          } else if (audioCacheService != null) {
            audioCacheService.updateProgress(playlist.getTrackUri(index), 0);
            refresh = true;
          }
          if (refresh) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
              return true;
            }
          }
        }
        break;
      case 19 : // Delete cached file
        // Deletes the cached file through the bound service or, when unbound, through a DELETE
        // intent to AudioCacheService.
        if (playlist != null) {
          AudioItem audioItem;
          audioItem = playlist.getItem(index);
          if (audioItem != null) {
            String uriStr = audioItem.uri;
            if (audioCacheService != null) {
              audioCacheService.deleteCachedFile(uriStr);
            } else {
              intent = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", uriStr);
              startService(intent);
            }
            return true;
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**
   * Marks the index current on the screen's playlist, then plays only if the adapter has an item
   * there and the service is bound: the service gets this playlist and a PLAY intent carrying the
   * index. An index the adapter rejects still moves the current index but plays nothing.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem audioItem = null;
    if (adapter != null) {
      audioItem = ((PlaylistAdapter) adapter).getItem(index);
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", index);

      startService(intent);

      // Dropping the cached view makes setTitle look it up again, and updatePlayerUi treats a null
      // titleView as a reason to refresh the title with the new track's text.
      titleView = null;

      // serviceBinding marks the bind as in progress so onStart does not bind a second time;
      // onServiceConnected refreshes the controls once it arrives.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updatePlayerUi();
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // The share item is pinned to the toolbar when enabled and removed otherwise.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item survives only for expandable playlists. If a spinner was requested before
    // the menu existed (progressRunning), updateRefreshItem runs again now that the item can be
    // found.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        updateRefreshItem();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    // Each handled case sets handled true; anything left false goes to
    // super.onOptionsItemSelected.
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.refresh:
        // Refresh saves the list position first, then asks the manager to expand the playlist
        // again and shows the spinner.
        savePosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.repeat_mode_all:
        // Repeat choices need a screen playlist; without one the item is passed to the superclass.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        } else {
          handled = false;
        }
        break;
      case R.id.share:
        String trackInfo = "";
        // Prefers the service's now-playing text when the player is prepared and the text is not
        // the no_track placeholder, adding the URI for web links. Otherwise the screen's current
        // item feeds buildShareText, and an empty result becomes the app-name message.
        if (audioService != null && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0
            && !nowPlaying.equals(getString(R.string.no_track))) {
            trackInfo = getString(R.string.listening_to, nowPlaying);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isWebLink()) {
            if (trackInfo.length() > 0) {
              trackInfo += " ";
            }
            trackInfo += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          trackInfo = buildShareText(playlist.getCurrentItem());
        }
        if (trackInfo.length() == 0) {
          trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
        startActivity(intent);
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
        handled = false;
        break;
      case R.id.stop:
        // Stop is sent only if the service is bound, but the item counts as handled either way.
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;
      default:
        handled = false;
        break;
    }
    if (!handled) {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries matching the modes stored in preferences each time the menu is
    // prepared, so the checked states follow changes made from the control bar as well.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu subMenu = shuffleMenu.getSubMenu();
      if (subMenu != null) {
        MenuItem menuItem;
        if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
          menuItem = subMenu.findItem(R.id.shuffle_mode_off);
        } else {
          menuItem = subMenu.findItem(R.id.shuffle_mode_on);
        }
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu subMenu = repeatMenu.getSubMenu();
      if (subMenu != null) {
        MenuItem menuItem;
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch (repeatMode) {
          case ONE_TRACK:
            menuItem = subMenu.findItem(R.id.repeat_mode_single);
            break;
          case ALL_TRACKS:
            menuItem = subMenu.findItem(R.id.repeat_mode_all);
            break;
          case OFF:
          default:
            menuItem = subMenu.findItem(R.id.repeat_mode_off);
            break;
        }
        if (menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Preferences take precedence: the stored name, OFF by default, is parsed with valueOf, which
   * throws on an unknown name and never returns null. The playlist, then service, fallbacks are
   * reached only when getPrefs returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.RepeatMode repeatMode = null;
    if (prefs != null) {
      String repeatModeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Applies the mode to the service and the screen playlist, redraws the indicator, and stores the
   * name with commit, which writes to disk before returning. Menu paths pass a null message and
   * stay silent; the control bar passes text for a toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("REPEAT_MODE", repeatMode.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * ONE_TRACK and ALL_TRACKS end with primaryColor and OFF with secondaryColor, so the indicator
   * shows an active repeat in the primary tint.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      Drawable drawable;
      int color;
      switch (repeatMode) {
        case ONE_TRACK :
          drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
          imageView.setImageDrawable(drawable);
          color = primaryColor;
          break;
        case ALL_TRACKS :
          drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(drawable);
          color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
          imageView.setColorFilter(color);
          color = primaryColor;
          break;
        case OFF :
          drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(drawable);
          color = secondaryColor;
          break;
        default :
          drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
          imageView.setImageDrawable(drawable);
          color = secondaryColor;
          imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
   */
  private Playlist.PlaybackOrder getShuffleMode() {
    SharedPreferences prefs = getPrefs();
    Playlist.PlaybackOrder playbackOrder = null;
    if (prefs != null) {
      String orderStr = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
      playbackOrder = Playlist.PlaybackOrder.valueOf(orderStr);
    }
    if (playbackOrder == null) {
      if (playlist != null) {
        playbackOrder = playlist.playbackOrder;
      } else if (audioService != null) {
        playbackOrder = audioService.getPlaybackOrder();
      } else {
        playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
      }
    }
    return playbackOrder;
  }

  /**
   * The screen's list is reshuffled first. The service's list is reshuffled only when there is no
   * screen list or hasSameOrder reports a difference, so an already shared order is kept.
   */
  private void setShuffleMode(Playlist.PlaybackOrder playbackOrder, String message) {
    if (playlist != null) {
      playlist.playbackOrder = playbackOrder;
      if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.playbackOrder = playbackOrder;
      if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
        if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIcon(playbackOrder);
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor edit = prefs.edit();
      if (edit != null) {
        edit.putString("PLAYLIST_MODE", playbackOrder.name());
        edit.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE tints the current drawable with primaryColor; SEQUENTIAL sets the shuffle drawable and
   * tints it with secondaryColor.
   */
  private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      Drawable drawable;
      int color;
      switch (playbackOrder) {
        case SHUFFLE :
          color = primaryColor;
          break;
        case SEQUENTIAL :
          drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          button.setImageDrawable(drawable);
          color = secondaryColor;
          break;
        default :
          drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
          button.setImageDrawable(drawable);
          color = secondaryColor;
          button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  private void showToast(String message) {
    // Null or empty messages are ignored; the toast is created lazily once and then only its text
    // changes.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A named file, separate from the getPreferences file that savePosition and refreshList use for
   * the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.mivorio.dev391844.app461738.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Expands the playlist
   */
  private void expandPlaylist() {
    // Start the service to expand
    Intent intent = new Intent("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio61092_PlaylistManager.class);
    // The expander describes the playlist shell (name, modes, owner) and is built and placed in
    // the manager's static slot before the service starts, because the intent carries only
    // resource ids and flags.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio61092/playlist_461738_391844_61092";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.playbackOrder = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio61092_PlaylistManager.setCurrentPlaylist(expander.build());
    // The four string arrays list the tracks; the manager is asked to save the expanded list to
    // Audio61092_playlist.json, the same file loadPlaylist reads.
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61092_track_files);
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61092_track_titles);
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61092_track_descriptions);
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61092_track_types);
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61092_playlist.json");
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Shows the spinner, or marks it pending if the menu is not built yet; hideRefresh ends it on
    // PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
    updateRefreshItem();
  }

  private void savePlaylist() {
    // The playlist travels through the manager's static current-playlist slot, not the intent, so
    // it is set before startService.
    Intent intent = new Intent("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.action.SAVE", null, this, Audio61092_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61092_playlist.json");
    Audio61092_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void loadPlaylist(long maxAge) {
    // maxAge is in milliseconds; onCreate and onRestart pass 86400000, which is 24 hours, and
    // onCreate passes 0 when track info is showing or pending. PLAYLIST_NOT_LOADED answers are
    // turned into expandPlaylist by PlaylistManagerReceiver.
    Intent intent = new Intent("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.action.LOAD", null, this, Audio61092_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61092_playlist.json");
    intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePosition() {
    if (layoutManager != null) {
      // Stores the first fully visible row, or 0 when none is fully visible, plus player state and
      // current track when a playlist exists; refreshList scrolls back to listIndex.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          edit.putInt("listIndex", listIndex);
          if (playlist != null) {
            edit.putString("playerState", playlist.playerState.name());
            edit.putInt("currentTrack", playlist.getCurrentIndex());
          }
          edit.commit();
        }
      }
    }
  }

  /**
   * Refreshes the items in the list after the adapter is updated with a new playlist
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once and afterwards only handed the new playlist, so its three
    // listeners stay bound to this activity.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
        playlist, R.layout.audio_list_row_audio61092));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Restore position in list if available
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
    // Check for auto play
    if (playlist != null) {
      if (audioService != null) {
        // The requested track starts only if the service is stopped, or paused on another
        // playlist; paused on this same list, it stays paused. The request is cleared either way.
        if (autoPlayTrack >= 0) {
          // Try to start playing the requested track
          boolean useCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !useCurrentPlaylist)) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          // Try to start playing the first track
          boolean useCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !useCurrentPlaylist)) {
            playTrackAt(0);
          }
          pendingAutoPlay = false;
        }
      }
    }
  }

  /**
   * Stops the blinking of the current time
   */
  private void stopProgressUpdates() {
    if (blinkController != null && currentTimeView != null) {
      // The label is forced visible because the blinker may stop while it is hidden.
      blinkController.stop();
      // Make sure it is visible
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Update the play and pause buttons
   *
   * @param mode {@code true} for playing
   */
  private void updatePlayPauseButtons(boolean mode) {
    // Buttons show the playing state only when the service plays this screen's playlist; if
    // another playlist is playing, this screen shows the play button.
    boolean playing = mode && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTitle(String title) {
    // statusText is recorded even when the view is missing, so the text still reaches
    // onSaveInstanceState.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  private void setCurrentTime(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTotalTime(String timeText) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  /**
   * Reads the service position once a second while playing, reposting itself on the seek bar. It
   * stops by itself once isPlaying is false, and updatePlayerUi schedules it again; a position of
   * -1 shows 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(pos);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Each tick flips the current time label between visible and invisible. It is started when this
   * playlist pauses and stopped by stopProgressUpdates and onDestroy.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });

  private boolean hasTelephony() {
    // PHONE_TYPE_NONE marks devices without voice telephony; if the manager is unavailable the
    // device is treated as having it.
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    if (tm != null) {
      return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } else {
      return true;
    }
  }

  /**
   * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions and
   * unregistered in onStop.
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
   * Hands the loaded playlist to the audio service, keeping the track the service is on
   */
  private void copyToService(Playlist loadedPlaylist) {
    if (audioService != null && loadedPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.checkState();
        // When the service's list differs in content from the screen's but is the same playlist as
        // the loaded one, the service's current track is carried into the loaded list. A service
        // on a different playlist is left untouched, since the method returns before setPlaylist.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
            return;
          }
          // Get the current track
          int index = servicePlaylist.getCurrentIndex();

          // The service's index is trusted only if it still points at the item being played.
          // Example: index 3 with a different item now at 3 triggers a search by item, then by
          // URI, giving -1 if neither matches.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              index = loadedPlaylist.indexOf(currentTrack);
              if (index == -1) {
                index = loadedPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              index = -1;
            }
          }
          // Make sure this is set in the loaded list
          if (loadedPlaylist.isValidIndex(index)) {
            loadedPlaylist.setCurrentIndex(index);
          }
        }
        // The loaded list takes over the service's player state before it is handed over.
        loadedPlaylist.playerState = audioService.getState();
      }
      // Reached also when the service has no playlist, which then simply receives the loaded one.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startPosition = 0;
    }
  }

  /**
   * Turns manager broadcasts into screen state. LOADED and EXPANDED take the manager's static
   * current playlist, reapply the stored modes, sync the service and redraw; NOT_LOADED starts an
   * expansion; an ERROR with ERROR_EXPANDING status ends the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final boolean useCurrentPlaylist;
      final Playlist.RepeatMode repeatMode;
      final Playlist.PlaybackOrder playbackOrder;
      final String action = intent.getAction();
      if ("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Only pass the new playlist on if the service is not using another playlist
        useCurrentPlaylist = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        // useCurrentPlaylist was computed above against the old screen playlist, before playlist
        // is replaced, so it records whether the service was following this screen.
        repeatMode = getRepeatMode();
        playbackOrder = getShuffleMode();
        Playlist loadedPlaylist = Audio61092_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          copyToService(playlist);

          // Update the view
          refreshList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          // Loaded lists are saved again here; expansion instead asks the manager to save through
          // SAVE_AFTER_EXPANDING.
          savePlaylist();

          if (useCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
          updatePlayerUi();
          // If the service holds this playlist paused, the time label starts blinking, as
          // AudioServiceReceiver does for the Paused state.
          if (audioService != null && isPlayingThisPlaylist()
            && audioService.getState() == AudioService.PlayerState.Paused) {
            if (blinkController != null) {
              blinkController.start();
            }
          }
        }
      } else if ("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Only pass the new playlist on if the service is not using another playlist
        useCurrentPlaylist = audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        repeatMode = getRepeatMode();
        playbackOrder = getShuffleMode();
        Playlist loadedPlaylist = Audio61092_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playbackOrder = playbackOrder;
          copyToService(playlist);

          // Update the view
          refreshList();

          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (useCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }
        hideRefresh();
      } else if ("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.broadcast.ERROR".equals(action)) {
        final String statusStr =
          intent.getStringExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws if the status name is not a PlaylistStatus constant.
          final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING :
              hideRefresh();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
          }
        }
      }
    }
  }

  /**
   * With a refresh item present, MenuItemCompat.expandActionView is applied to it and
   * progressRunning is cleared. With no item yet, progressRunning stays true, so onCreateOptionsMenu calls this again once the
   * item exists. The flag is saved across restarts as StartProgressWhenActionReady.
   */
  private void updateRefreshItem() {
    boolean creatingNew = false;
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
    } else {
      creatingNew = true;
    }
    progressRunning = creatingNew;
  }

  private void hideRefresh() {
    // Collapses the spinner if the item exists and always clears progressRunning, so a later
    // onCreateOptionsMenu does not start it again.
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressRunning = false;
  }

  /**
   * Handles messages received from the AudioService
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Only act on messages from the AudioService using this playlist
      if (!isPlayingThisPlaylist()) {
        return;
      }
      if ("com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED".equals(action)) {
        String newStateName = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.STATE");
        intent.getIntExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
        // valueOf throws if STATE is missing or not a PlayerState name.
        AudioService.PlayerState newState = AudioService.PlayerState.valueOf(newStateName);
        switch (newState) {
          // Preparing shows the now-playing text and the pause button at once and resets progress
          // to 0:00 while the track loads.
          case Preparing:
            if (audioService != null) {
              setTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopProgressUpdates();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          // updatePlayerUi sets the seek bar range and schedules progressUpdater; any blink left
          // from a pause is stopped.
          case Playing :
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopProgressUpdates();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;
          // The seek bar field may have been cleared in onStop, so it is looked up again. The
          // title is blanked unless it already reads no_track.
          case Stopped :
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopProgressUpdates();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitle("");
            }
            break;
        }
        // Rows are redrawn on every state change so their play status follows the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED".equals(action)) {
        // Moves the seek bar and time label to the broadcast position, 0 when the extra is absent;
        // nothing happens before updatePlayerUi has found the seek bar.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.dev391844.app461738.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormat.format(pos));
        }
      } else if ("com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText =
          intent.getStringExtra("com.mivorio.dev391844.app461738.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. When the service is stopped, non-empty text is blanked unless
        // the title already reads no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          // Check the state
          if (audioService != null) {
            AudioService.PlayerState newState = audioService.getState();
            if (newState == AudioService.PlayerState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                nowPlayingText = "";
              }
            }
          }
        }
        setTitle(nowPlayingText);
      } else if ("com.mivorio.dev391844.app461738.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev391844.app461738.broadcast.ERROR".equals(action)) {
        String errorText =
          intent.getStringExtra("com.mivorio.dev391844.app461738.extra.ERROR_MESSAGE");
        // Errors replace the title text; a missing message leaves the title as it was.
        if (errorText != null) {
          setTitle(errorText);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Background pass that reconciles each playlist row's cache record with the files on disk and
   * with what the audio service is playing. It returns whether any record changed, so
   * onPostExecute can redraw the list, and checks isCancelled between rows because onStop cancels
   * it.
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute; doInBackground dereferences it without a check.
     */
    Audio61092 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changed = false;

      // Make sure we have an active playlist and cache service
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Without storage, every cached record counts as missing its file, so its cached
        // flag is cleared.
        boolean cache = CachePolicy.isStorageAvailable();
        // With auto-download on, rows still QUEUED are handed to downloadFile again.
        boolean clearQueued = CachePolicy.isAutoDownloadEnabled();

        if (activity.audioService != null) {
          Playlist servicePlaylist = activity.audioService.getPlaylist();
          // Rows can count as the current track only when the service plays this same playlist;
          // otherwise the comparison item is AudioItem.empty().
          boolean usingView = activity.playlist.isSamePlaylist(servicePlaylist);
          AudioItem currentItem = usingView ?
            activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null) {
              String uri = item.uri;

              boolean samePlaylist = usingView;
              boolean sameItem = item.isSameAs(currentItem);

              // Sync status with cache
              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                // A finished record whose file is gone, or whose storage is unavailable, loses its
                // finished flag.
                if (cacheItem.finished) {
                  boolean exists = cache && activity.audioCacheService != null
                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (!exists) {
                    activity.audioCacheService.setFinished(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean exists = cache && activity.audioCacheService != null
                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (exists) {
                    activity.audioCacheService.setFinished(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheStatus itemStatus = cacheItem.status;
                if (clearQueued && itemStatus == CacheItem.CacheStatus.QUEUED) {
                  if (item.isCacheable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                } else if ((itemStatus == CacheItem.CacheStatus.PLAYING || itemStatus == CacheItem.CacheStatus.STREAMING)
                  && (!samePlaylist || !sameItem)) {
                  // This item is no longer playing
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }
              // Update playing cache status if this is the current track
              if (samePlaylist && sameItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the file checks run; the play states are left
          // alone.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              if (activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.finished) {
                  boolean exists = cache && activity.audioCacheService != null
                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (!exists) {
                    activity.audioCacheService.setFinished(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean exists = cache && activity.audioCacheService != null
                    && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                    && new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                  if (exists) {
                    activity.audioCacheService.setFinished(uri, true);
                  } else {
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      // Runs on the main thread; the list is redrawn only for a pass that finished uncancelled and
      // changed something.
      Boolean changed = (Boolean) result;
      if (!isCancelled() && changed) {
        // Notify the list adapters
        if (activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onToolbarSwatchReady(int swatchRgb, int textRgb) {
    // Use the swatch for the bottom bar
    if (swatchRgb != -1) {
      toolbarColor = swatchRgb;
      // Apply the color
      LinearLayout bottomBar =
        (LinearLayout) findViewById(R.id.music_controls);
      if (bottomBar != null) {
        bottomBar.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(textRgb);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio61092_activity_title);
  }

  private static String getEventName() {
    // Always evaluates to "audio_event".
    return "Audio".toLowerCase() + "_" + "event";
  }

  /**
   * Control tints used until applyToolbarColors, which onCreate calls with -1, replaces them from
   * the toolbar theme.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int secondaryColor = 0xDFFFFFFF;

  private void applyToolbarColors(int textRgb) {
    // textRgb -1 takes the toolbar theme's primary text color. secondaryColor is derived from the
    // theme with primaryColor as input, or equals primaryColor when no theme attribute is set.
    // Play, pause, skip and the text views get the primary tint; the shuffle and repeat indicators
    // get the secondary one.
    if (textRgb == -1) {
      // Use the primary text color of the toolbar theme
      int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (theme != 0) {
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
      }
    } else {
      primaryColor = textRgb;
    }
    secondaryColor = primaryColor;
    int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (theme != 0) {
      secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
    }

    // Tint the controls
    ImageView image = (ImageView) findViewById(R.id.play);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.pause);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
    image = (ImageView) findViewById(R.id.prev);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.next);
    if (image != null) {
      image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.indicator_shuffle);
    if (image != null) {
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    image = (ImageView) findViewById(R.id.indicator_repeat);
    if (image != null) {
      image.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(primaryColor);
    }
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    // Set title in toolbar
    setToolbarTitle(R.string.Audio61092_activity_title);

    // Display the controls
    ViewStub musicControls =
      (ViewStub) findViewById(R.id.music_controls);
    // The control bar comes from a ViewStub; setInflatedId(NO_ID) leaves the inflated view with
    // the id set in the music_controls layout.
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View inflated = musicControls.inflate();
      if (inflated == null) {
        musicControls.setVisibility(View.GONE);
      }
    }

    // Get the buttons
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton skipButton = (ImageButton) findViewById(R.id.prev);
    if (skipButton != null) {
      skipButton.setOnClickListener(this);
    }
    skipButton = (ImageButton) findViewById(R.id.next);
    if (skipButton != null) {
      skipButton.setOnClickListener(this);
    }
    skipButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (skipButton != null) {
      skipButton.setOnClickListener(this);
    }
    skipButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (skipButton != null) {
      skipButton.setOnClickListener(this);
    }

    // Set up the recyclerview for the list
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells RecyclerView that adapter changes do not change the list view's own
    // size.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }

    boolean needInfo = false;
    // Restores the track info dialog state and the refresh flags; a saved GettingTrackInfo item
    // means a lookup was under way, which sets needInfo and forces a fresh playlist load below.
    if (savedInstanceState != null) {
      // Check for track info
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        needInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitle(statusText);
      }

      progressRunning =
        savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction =
        savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable =
        savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Check for any parameters from the intent
    Intent intent = getIntent();
    // Only a fresh start takes the request; a recreated screen would start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      intent.getBooleanExtra("fromNotification", false);
    }

    pendingAutoPlay = false;

    // Check for an expandable playlist
    final boolean loading =
      Audio61092_PlaylistManager.isLoadingOrExpanding(this);
    // If the manager is already loading or expanding, no new request is made; on a fresh start
    // only the expandable flags are computed.
    if (!loading) {
      playlistExpandable = Playlist.isExpandable(this,
        R.array.Audio61092_track_types, R.array.Audio61092_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours.
        long maxAge = 86400000L;
        // Force a reload of the playlist if we're showing track info
        if (showingTrackInfo || needInfo) {
          maxAge = 0;
        }
        loadPlaylist(maxAge);
      } else {
        // Non-expandable lists are built synchronously from the four string arrays with the stored
        // modes and shown at once through refreshList.
        Playlist.PlaylistExpander builder =
          new Playlist.PlaylistExpander(this);
        builder.name = "Audio61092/playlist_461738_391844_61092";
        builder = builder.fromResources(this, R.array.Audio61092_track_files,
          R.array.Audio61092_track_titles,
          R.array.Audio61092_track_descriptions,
          R.array.Audio61092_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        playlist = builder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio61092_track_types, R.array.Audio61092_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Check for an update
      if (Audio61092_PlaylistManager.isExpanding(this)) {
        // If the manager is mid-expansion the spinner is shown again, or marked pending until the
        // menu exists.
        updateRefreshItem();
      }
    }

    // Set stream control
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Show the ad
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showContentAd(this, adLayout);

    // Keep track of the initial rotation
    Display display =
      ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Apply the default control colors
    applyToolbarColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    // Load the ad
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.showContentAd(this, adLayout);
  }

  // Used to prevent multiple bindings
  private boolean serviceBound = false;
  /**
   * serviceBinding covers the gap between bindService and onServiceConnected; onStop clears it
   * together with serviceBound.
   */
  private boolean serviceBinding = false;
  /**
   * Set from bindService's return value in onStart and again by onServiceConnected; onStop unbinds
   * only when it is set.
   */
  private boolean cacheBound;

  private int displayRotation = -1;

  /**
   * Updates the player views
   */
  private void updatePlayerUi() {
    // Looked up on each call because onStop clears the field.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // With the service on this playlist, controls are enabled; otherwise every control is reset
      // to 0:00, disabled, titled no_track and the rows redrawn.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          // The bar's max is the service duration, the same scale getCurrentPosition uses. The
          // title is then refreshed only if the view was dropped or the text is null or no_track,
          // so an error text set by AudioServiceReceiver is not overwritten.
          seekBar.setMax(audioService.getDuration());
          // Check for title as this may have changed
          if (titleView == null || statusText == null
            || statusText.equals(getString(R.string.no_track))) {
            setTitle(audioService.getNowPlayingText());
          }
          int pos = audioService.getCurrentPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setCurrentTime(TimeFormat.format(pos));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          if (duration != -1) {
            setTotalTime(TimeFormat.format(duration));
          } else {
            setTotalTime("0:00");
          }
          // progressUpdater is scheduled only while playing; a paused track keeps the position
          // shown once.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // A new listener is set on every call. Only user drags seek, and only while the service
        // still plays this playlist, though the time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar,
                                        int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormat.format(progress));
            }
          }
          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
          }
          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        // Uses isPlaying rather than the state, so a prepared but paused track shows the play
        // button.
        updatePlayPauseButtons(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTitle(getString(R.string.no_track));
        stopProgressUpdates();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * On connect, takes the service from the binder, refreshes the controls and blink state, then
   * reconciles playlists: a service already holding the same non-empty playlist lends its instance
   * to the screen, and a service with none or an empty one receives the screen's list. Pending
   * auto play runs next, then both indicators are redrawn from the stored modes.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioService =
        (AudioService) ((ServiceBinder) service).service.get();
      serviceBound = true;

      // Try updating the player
      updatePlayerUi();

      if (audioService != null && isPlayingThisPlaylist()) {
        if (audioService.getState() == AudioService.PlayerState.Paused) {
          if (blinkController != null) {
            blinkController.start();
          }
        }
      }

      Playlist servicePlaylist;
      if (playlist != null && audioService != null) {
        servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          boolean useCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
          if (useCurrentPlaylist) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Update the list
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }
        // Start playing the selected track if pending; as in refreshList, auto play never
        // interrupts playback.
        if (autoPlayTrack >= 0) {
          if (audioService.isStopped()
            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          pendingAutoPlay = false;
        } else if (pendingAutoPlay) {
          playTrackAt(0);
          pendingAutoPlay = false;
        }
      }
      // This ensures the correct icon is drawn and the mode is correctly set
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy.
      serviceBound = false;
    }
  };

  /**
   * Points the cache service at its record files through selectFile and loadAndMerge with the two
   * cache file names, then starts a CacheSyncTask so row cache states are checked against the
   * disk.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService =
        (AudioCacheService) ((ServiceBinder) service).service.get();
      cacheBound = true;

      // Call methods in the service
      audioCacheService.selectFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio61092_cache.dat");
      // Bring the rows' cache records in line now that the service is at hand
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio61092.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      cacheBinding = null;
    }
  };

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Play hands the service this playlist and starts its current index with player type 0; with
      // no playlist, index 0 is sent.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;

          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null) {
            trackIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);

          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // When the service plays this playlist, skip requests go to it; otherwise only the
        // screen's current row moves and the list is redrawn.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }
        }
      } else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        } else {
          if (playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
          }
        }
      } else if (id == R.id.indicator_shuffle) {
        // Shuffle toggles between the two orders, each change announced with a toast.
        Playlist.PlaybackOrder currentOrder = getShuffleMode();
        if (currentOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
          setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode currentMode = getRepeatMode();
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step announced with a
        // toast.
        switch (currentMode) {
          case OFF :
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK :
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS :
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 is the info sheet from audio_track_info, whose view is kept in trackInfoView for
    // onPrepareDialog and onSaveInstanceState. Dialog 3 is an indeterminate progress dialog whose
    // cancel stops a running lookup and removes the dialog.
    switch(id) {
      case 2: // Track info
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).
          setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Either way out clears showingTrackInfo, which onPrepareDialog and
            // onSaveInstanceState read.
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            showingTrackInfo = false;
          }
        }).create();
      case 3: // Track progress indicator
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
        });
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch(id) {
      case 2: // Track info
        // Each section (artist, album, year, trackInfoShoutcast, description) shows its heading,
        // divider and text only when the value is non-empty, and hides all three otherwise; the
        // title falls back to track_has_no_title.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String title = trackInfoTitle;
            if (title == null || title.length() <= 0) {
              title = getString(R.string.track_has_no_title);
            }
            textView.setText(title);
          }

          View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
          View artistLineView = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.VISIBLE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeadingView != null) {
              artistHeadingView.setVisibility(View.GONE);
            }
            if (artistLineView != null) {
              artistLineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
          View albumLineView = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.VISIBLE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeadingView != null) {
              albumHeadingView.setVisibility(View.GONE);
            }
            if (albumLineView != null) {
              albumLineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
          View yearLineView = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.VISIBLE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeadingView != null) {
              yearHeadingView.setVisibility(View.GONE);
            }
            if (yearLineView != null) {
              yearLineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.VISIBLE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeadingView != null) {
              shoutcastHeadingView.setVisibility(View.GONE);
            }
            if (shoutcastLineView != null) {
              shoutcastLineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }

          View descriptionHeadingView =
            trackInfoView.findViewById(R.id.description_heading);
          View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.VISIBLE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // Scroll to where we were before
              final ScrollView scrollView =
                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              // The scroll is posted so it runs after layout, when the ScrollView knows its
              // content height; trackInfoScrollY comes from the saved state or is 0 for fresh
              // info.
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
            if (descriptionHeadingView != null) {
              descriptionHeadingView.setVisibility(View.GONE);
            }
            if (descriptionLineView != null) {
              descriptionLineView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;
      case 3: // Track progress indicator
        // With no pending track there is nothing to fetch; removal is posted so it runs after this
        // preparation returns.
        if (pendingTrack == null) {
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
              }
            });
          }
          break;
        }
        // localTrack pins the item for the callbacks, because pendingTrack can be cleared by
        // cancelTrackInfoLoad or onDestroy while the lookup runs.
        final AudioItem localTrack = pendingTrack;
        // Live streams fetch station metadata only when the URI differs from lastFailedUrl;
        // otherwise empty info is shown at once.
        if (localTrack.type.isLiveStream()) {
          if (isNewUrl(localTrack.uri)) {
            pendingTrack = localTrack;
            StreamMetadataTask.ResultListener listener = new StreamMetadataTask.ResultListener() {
              @Override
              public void onResult(StreamInfo info) {
                showTrackInfo(localTrack, info);
              }

              @Override
              public void onError(String url, int code) {
                // ERROR_FORMAT and ERROR_FETCH keep the failed URI, so isNewUrl skips it next time.
                if (code == StreamMetadataTask.ERROR_FORMAT || code == StreamMetadataTask.ERROR_FETCH) {
                  lastFailedUrl = url;
                }
              }
            };

            // Kept in metadataTask so cancelling the progress dialog or destroying the screen can
            // stop it.
            StreamMetadataTask streamTask = new StreamMetadataTask(listener);
            metadataTask = streamTask;
            streamTask.execute(localTrack.uri);
          } else {
            showTrackInfo(localTrack, StreamInfo.empty());
          }
          break;
        }
        pendingTrack = localTrack;
        // Shared by the asset and the remote file lookups
        TrackInfoListener listener = new TrackInfoListener() {
          @Override
          public void onTrackInfo(TrackInfo info) {
            // The file's tags fill artist, album and year; an unreadable file (null) leaves them
            // empty.
            new TrackInfoLoadedListener(Audio61092.this, localTrack).onTrackInfo(info);
          }
        };
        // Assets are opened under the playlist folder when it is non-empty; for example folder F
        // and uri a.mp3 open F/a.mp3. If openFd fails, the dialog still shows the item's own title
        // and description with empty tags.
        if (localTrack.isAsset()) {
          AssetInfoTask assetTask = new AssetInfoTask(listener);
          metadataTask = assetTask;
          try {
            String path = localTrack.uri;
            // A lookup restored with the screen starts before its playlist is loaded again; the
            // folder is then the key the screen gives its playlist.
            String fileRoot = playlist != null ? playlist.folder
              : "Audio61092/playlist_461738_391844_61092";
            if (fileRoot != null && !"".equals(fileRoot)) {
              path = fileRoot + "/" + localTrack.uri;
            }
            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
            assetTask.execute(assetFileDescriptor);
          } catch (IOException e) {
            e.printStackTrace();
            metadataTask = null;
            pendingTrack = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                  // Show the info anyway
                  trackInfoTitle = localTrack.title;
                  trackInfoShoutcast = "";
                  trackInfoArtist = "";
                  trackInfoAlbum = "";
                  trackInfoYear = "";
                  trackInfoDescription = localTrack.description;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
          }
          break;
        }
        // Every other track is looked up over its URI by HttpMetadataTask with the same listener.
        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
        metadataTask = httpTask;
        httpTask.execute(localTrack.uri);
        break;
    }
  }

  /**
   * The UI work is posted to handler, so it runs on the main thread whichever thread calls in.
   * With no info, or the StreamInfo.empty() instance, only the title and description fill the
   * dialog; otherwise the song title goes under the item title after a blank line, and status,
   * listener, peak, max and bitrate lines fill trackInfoShoutcast.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    pendingTrack = null;
    metadataTask = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String info = "";
          if (streamInfo == null || streamInfo == StreamInfo.empty()) {
            trackInfoTitle = item.title;
          } else {
            String eol = System.getProperty("line.separator");
            // Station info
            String stationName = streamInfo.getSongTitle();
            if (stationName.length() <= 0) {
              stationName = item.title;
            } else {
              stationName = item.title + eol +
                eol + stationName;
            }

            trackInfoTitle = stationName;
            // serverStatus 0 reads offline; any other value reads online.
            info += getString(streamInfo.serverStatus != 0 ? R.string.metadata_status_online :
              R.string.metadata_status_offline) + eol;
            info += getString(R.string.metadata_current_listeners,
              streamInfo.currentListeners, streamInfo.uniqueListeners) + eol;
            info += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol;
            info += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol;
            info += getString(R.string.metadata_bitrate, streamInfo.bitrate);
          }
          trackInfoShoutcast = info;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewUrl(item.uri);
        }
      });
    }
  }

  /**
   * Saved and restored under the LastBad7Html key; isNewUrl compares stream URIs against it.
   */
  private volatile String lastFailedUrl;

  /**
   * The argument is a stream URI. It returns true when the URI is non-null and differs from
   * lastFailedUrl.
   */
  private boolean isNewUrl(String url) {
    boolean result = false;

    if (url != null && !url.equals(lastFailedUrl)) {
      result = true;
    }

    return result;
  }

  /**
   * Cancels a lookup still running and drops the pending track, before the info helpers fill the
   * fields.
   */
  static void cancelTrackInfoLoad(Audio61092 owner) {
    if (owner.metadataTask != null) {
      owner.metadataTask.cancel(true);
      owner.metadataTask = null;
    }
    owner.pendingTrack = null;
  }

  /**
   * Starts the info dialog's text at the top, as showTrackInfo does.
   */
  static void beforeShowTrackInfo(Audio61092 owner) {
    owner.trackInfoScrollY = 0;
  }

  /**
   * Drops the info dialog, so the next showDialog(2) builds its views afresh.
   */
  static void refreshTrackInfoViews(Audio61092 owner) {
    owner.removeDialog(2);
  }

  /**
   * Binds the audio service with a START action unless already bound or binding, binds the cache
   * service, registers each of the three local receivers once, and redraws the controls. onStop
   * undoes every step, so each start gets fresh receivers.
   */
  @Override
  protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      // The bind intent carries the START action and player type 0; playback itself is requested
      // by separate PLAY intents.
      Intent intent = new Intent("com.mivorio.dev391844.app461738.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    // The cache service is bound while the screen is started, as the audio service is.
    if (!cacheBound) {
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(
          audioReceiver, intentFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction(
        "com.mivorio.dev391844.app461738.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter intentFilter =
        new IntentFilter("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61092.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }
    updatePlayerUi();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The scroll position is saved on every pause, and refreshList scrolls back to it.
    savePosition();

    retainedInstance = false;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist
    if (playlistExpandable
      && !Audio61092_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // The sync task uses the cache service that is unbound just below, so it is cancelled first.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind still pending, or a connection lost, is unbound too; serviceBinding is cleared along
    // with serviceBound, so the next onStart binds again.
    if (serviceBound || serviceBinding) {
      // Unbind from the service
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      audioCacheService = null;
    }

    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so the next start finds them again.
    titleView = null;
    seekBar = null;

    // The spinner is collapsed here; onRestart may start a new expansion, which shows it again.
    hideRefresh();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Codes 1 to 3 are the ringtone types from checkPermissionThenSet, and a grant runs
    // setRingtone with the stored row. Whatever the outcome, including other codes, the pending
    // pair is cleared afterwards.
    switch (requestCode) {
      case 1:
      case 2:
      case 3:
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          switch(requestCode) {
            case 1:
              setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
              break;
            case 2:
              setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
              break;
            case 3:
              setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
              break;
          }
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Reset the pending request
    pendingPermissionCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Returning to an expandable playlist reruns the manager's last step: an EXPANDED status
    // expands again and SAVED reloads with the 24-hour age; other statuses do nothing.
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio61092_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        long maxAge = 86400000L;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Saves the in-flight track, the failed stream URL, the dialog texts, the refresh flags and
    // the title for onCreate to restore; the scroll offset is read live from the dialog's
    // ScrollView only while it is showing.
    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrack != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
    }

    savedInstanceState.putString("LastBad7Html", lastFailedUrl);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady",
      progressRunning);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  private boolean isPlayingThisPlaylist() {
    // The screen counts as playing only when both the service and the list exist and
    // isSamePlaylist matches the list with the service's.
    return audioService != null && playlist != null
      && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void onDestroy() {
    // The lookup is cancelled and pendingTrack dropped before teardown, and audioService is
    // released.
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingTrack = null;

    audioService = null;
    // The blink timer would otherwise tick on, and hold the screen, after it is gone.
    blinkController.stop();

    super.onDestroy();
  }

  /**
   * Closes progress dialog 3 and shows the unable_to_get_track_info toast, both of which must run
   * on the main thread.
   */
  static final class TrackInfoErrorRunnable implements Runnable {
      private final Audio61092 owner;

      TrackInfoErrorRunnable(Audio61092 owner) {
          this.owner = owner;
      }

      @Override
      public final void run() {
          owner.removeDialog(3);
          Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
  }

  /**
   * Fills the dialog from file tags: closes progress dialog 3, cancels any lookup still
   * referenced, takes title and description from the item and artist, album and year from the
   * result, or empty strings when it is null. It then resets the scroll and removes dialog 2
   * before showing it, so the new text goes into fresh views.
   */
  static final class TrackInfoLoadedListener implements TrackInfoListener {
      private final AudioItem item;
      private final Audio61092 owner;

      TrackInfoLoadedListener(Audio61092 owner, AudioItem item) {
          this.owner = owner;
          this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo result) {
          owner.removeDialog(3);
          Audio61092.cancelTrackInfoLoad(owner);
          owner.trackInfoTitle = item.title;
          if(result != null) {
              owner.trackInfoArtist = result.artist;
              owner.trackInfoAlbum = result.album;
              owner.trackInfoYear = result.year;
          } else {
              owner.trackInfoArtist = "";
              owner.trackInfoAlbum = "";
              owner.trackInfoYear = "";
          }
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = item.description;
          Audio61092.beforeShowTrackInfo(owner);
          owner.showingTrackInfo = true;
          Audio61092.refreshTrackInfoViews(owner);
          owner.showDialog(2);
      }
  }

  /**
   * Forwards stream results to showTrackInfo; its onError keeps failed URLs the same way as the
   * inline listener in onPrepareDialog.
   */
  static final class TrackInfoResultListener implements StreamMetadataTask.ResultListener {
      private final AudioItem item;
      private final Audio61092 owner;

      TrackInfoResultListener(Audio61092 owner, AudioItem item) {
          this.owner = owner;
          this.item = item;
      }

      @Override
      public final void onResult(StreamInfo result) {
          owner.showTrackInfo(item, result);
      }

      @Override
      public final void onError(String url, int errCode) {
          // Only ERROR_FORMAT and ERROR_FETCH keep the URL on the owner. Every other code is ignored.
          switch(errCode) {
          case StreamMetadataTask.ERROR_FORMAT:
          case StreamMetadataTask.ERROR_FETCH:
              owner.lastFailedUrl = url;
          default:
          }
      }
  }
}
