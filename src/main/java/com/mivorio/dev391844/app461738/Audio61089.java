/*
 * Plays a list of audio tracks defined by resource arrays on a screen with transport controls,
 * while the actual playback runs in a bound AudioService and the download state is kept by a bound
 * AudioCacheService. onCreate either builds the playlist directly from the resources or asks the
 * playlist manager service to load or expand it; PlaylistManagerReceiver then adopts the result,
 * hands it to the audio service and installs it in the list. onStart binds both services and
 * registers the local broadcast receivers, and onStop saves the playlist, unbinds and unregisters
 * them. Controls act by sending action intents to the audio service, whose state broadcasts in
 * turn drive the seek bar, the title and the play/pause buttons. Shuffle and repeat modes live in
 * shared preferences and are copied into both the screen's playlist and the service's playlist.
 * The track context menu sets sounds after permission checks, shares a track, shows track info
 * fetched by async tasks, or manages cached downloads.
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
 * Row taps reach onItemClick and long-press menus reach onCreateItemContextMenu through the
 * PlaylistAdapter listener interfaces. The transport buttons and the mode indicators all share
 * onClick, which tells them apart by view id. Each control acts by sending an intent to the audio
 * service rather than calling playback methods, and the resulting UI state comes back through the
 * AudioServiceReceiver broadcasts.
 */
public class Audio61089 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


	/**
	 * Shared by setupList, which scrolls to the row saved under "listIndex", and by
	 * savePlaybackState, which records the first fully visible row under the same key.
	 */
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private static boolean enabledFlag = true;
	/**
	 * Static, so every instance shares one helper; isParentReachable queries it with the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();
	protected RecyclerView recyclerView;
	/**
	 * -1 means not resolved yet. onCreate fills it from AppInfo.getAppNameId, and both share paths
	 * pass it to AppInfo.getAppName to build the fallback "listening to" text.
	 */
	int appId = -1;
	/**
	 * One Toast is created lazily and reused, so a new message replaces the text already on screen
	 * instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Both colours are replaced in applyThemeColors before any control is tinted. Active shuffle
	 * and repeat states use primaryColor; inactive ones use secondaryColor.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set from the binder in onServiceConnected and set back to null only in onDestroy, so it can
	 * still point at the service after onServiceDisconnected. Each use checks it for null first.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private SeekBar seekBar;
	/**
	 * serviceBound becomes true on connection, while bindRequested is set as soon as bindService
	 * is called. onStart binds only when both are false, and onStop unbinds when either is true,
	 * so a bind that has not connected yet is still released.
	 */
	private boolean serviceBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * Hold the sound action waiting on a permission answer (1 ringtone, 2 notification, 3 alarm)
	 * and the track index it applies to. Both are -1 when nothing is pending, and each dialog path
	 * that gives up resets the pair.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Feature switches for the track context menu and the share action. onCreateItemContextMenu
	 * and onContextItemSelected both test them, so an entry that is switched off is neither
	 * offered nor acted on.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * True while dialog 2 (track info) is meant to be open. The dialog's OK and cancel listeners
	 * clear it, and onSaveInstanceState stores it so a recreated screen can refill the dialog.
	 */
	boolean showingTrackInfo;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Phase of the paused blink. Each tick of blinkController shows the elapsed time when this is
	 * true and hides it otherwise, then flips the flag.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Texts for dialog 2, filled by fillStreamTrackInfo for streams or by the TrackInfoListener
	 * for files. A null or empty value hides that section in onPrepareDialog. trackInfoScrollY is
	 * reset to 0 for new text and is saved across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	/**
	 * The track whose info is being looked up while progress dialog 3 is open. It is saved as a
	 * parcelable, and onCreate treats its presence as a track-info lookup in progress.
	 */
	AudioItem pendingItem;
	/**
	 * The stream URL whose metadata lookup last reported an error, so isNewUrl skips a second
	 * lookup of that same URL. volatile makes a write by the task's error callback visible to
	 * other threads.
	 */
	volatile String lastFailedUrl;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Tells whether the track resources describe a playlist that the playlist manager must load or
	 * expand. It decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	private int displayRotation = -1;
	/**
	 * startProgressWhenReady is set when startRefreshAnimation runs before the refresh menu item
	 * exists, and onCreateOptionsMenu then starts the animation. needRefreshAction decides whether
	 * the refresh item is kept in the menu at all.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	/**
	 * Started on each cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	private AudioCacheApi loadTask;
	/**
	 * Last text passed to setTrackTitleText, kept even when the title view is missing. Several
	 * paths compare it with the no_track string to tell whether a real title is on screen.
	 */
	private String statusText;
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1. It waits until both the playlist and
	 * the service exist, and is then consumed by setupList or onServiceConnected, whichever sees
	 * both first.
	 */
	private int pendingAutoPlayTrack = -1;
	/**
	 * The running metadata lookup. Cancelling progress dialog 3 or destroying the screen cancels
	 * it, and showTrackInfo and the result listener drop it when a result arrives.
	 */
	InfoTask infoTask;
	/**
	 * Each receiver is registered in onStart only while its field is null, and unregistered and
	 * set to null in onStop, so no receiver is registered twice.
	 */
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private int toolbarColor;
	/**
	 * Re-read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Serves both the START bind made in onStart and the bind that playTrack makes with a play
	 * intent.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Relies on the audio service returning a ServiceBinder. Its service reference is read
			// once and stored, and later steps still test audioService for null.
			ServiceBinder binder = (ServiceBinder) service;
			Audio61089.this.audioService = (AudioService) binder.service.get();
			Audio61089.this.serviceBound = true;
			// Runs before the playlist hand-over below, so it compares the service's playlist with
			// the screen's playlist as it was. A service paused on that same playlist makes the
			// elapsed time blink.
			Audio61089.this.refreshPlayerUi();
			if (Audio61089.this.audioService != null && Audio61089.this.isPlayingThisPlaylist()
					&& Audio61089.this.audioService.getState() == AudioService.PlayerState.Paused) {
				Audio61089.this.startBlinking();
			}

			// The hand-over has three cases. If the service holds this same playlist, the screen
			// adopts the service's instance so both share one current index and state. If the
			// service holds no tracks, it receives the screen's playlist. If it holds another
			// non-empty playlist, that playlist is left alone so its playback is not disturbed.
			if (Audio61089.this.playlist != null && Audio61089.this.audioService != null) {
				Playlist servicePlaylist = Audio61089.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (Audio61089.this.playlist.isSamePlaylist(servicePlaylist)) {
						Audio61089.this.playlist = servicePlaylist;
						// As at every hand-over in this class, startPosition is reset to 0 and auto
						// play is turned off. Playback starts only through the play intents this
						// class sends.
						Audio61089.this.audioService.startPosition = 0;
						Audio61089.this.audioService.setAutoPlay(false);
						// The adapter switches to the adopted instance so the row highlight
						// follows the service's current track.
						PlaylistAdapter adapter = (PlaylistAdapter) Audio61089.this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					Audio61089.this.audioService.setPlaylist(Audio61089.this.playlist);
					Audio61089.this.audioService.startPosition = 0;
					Audio61089.this.audioService.setAutoPlay(false);
				}
				// A track requested through the AutoPlayTrack extra wins over the plain auto play
				// flag; as in setupList, it does not interrupt a playing service, or one paused on
				// this playlist. Both are cleared so a later reconnect does not start playback
				// again. Without a playlist both stay pending for setupList.
				if (Audio61089.this.pendingAutoPlayTrack >= 0) {
					boolean samePlaylist = Audio61089.this.playlist.isSamePlaylist(
							Audio61089.this.audioService.getPlaylist());
					if (Audio61089.this.audioService.isStopped()
							|| (Audio61089.this.audioService.isPaused() && !samePlaylist)) {
						Audio61089.this.playTrack(Audio61089.this.pendingAutoPlayTrack);
					}
					Audio61089.this.pendingAutoPlayTrack = -1;
					Audio61089.this.autoPlayPending = false;
				} else if (Audio61089.this.autoPlayPending) {
					Audio61089.this.playTrack(0);
					Audio61089.this.autoPlayPending = false;
				}
			}
			// The mode icons are redrawn now that the service can act as a fallback source for the
			// modes.
			Audio61089.this.updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			Audio61089.this.serviceBound = false;
		}
	};

	/**
	 * On connection the service is pointed at the shared cache file, the screen's own cache file
	 * is merged into it, and a new CacheSyncTask reconciles each track's cache record in the
	 * background.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			Audio61089.this.audioCacheService = (AudioCacheService) binder.service.get();
			Audio61089.this.cacheBound = true;
			Audio61089.this.audioCacheService.selectFile("audio_cache.dat");
			Audio61089.this.audioCacheService.loadAndMerge("Audio61089_cache.dat");
			Audio61089.this.cacheTask = new CacheSyncTask();
			Audio61089.this.cacheTask.activity = Audio61089.this;
			Audio61089.this.cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// The load task is dropped together with the binding.
			Audio61089.this.cacheBound = false;
			Audio61089.this.loadTask = null;
		}
	};

	// Toggles the elapsed time on and off while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// The view is found lazily by setCurrentTimeText, so ticks that come before that
			// lookup do nothing.
			if (Audio61089.this.currentTimeView != null) {
				TextView view;
				int visibility;
				if (Audio61089.this.blinkVisible) {
					view = Audio61089.this.currentTimeView;
					// 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the text's space,
					// so the neighbouring controls do not shift while it blinks.
					visibility = 0;
				} else {
					view = Audio61089.this.currentTimeView;
					visibility = 4;
				}
				view.setVisibility(visibility);
				Audio61089.this.blinkVisible = !Audio61089.this.blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays. It reposts itself only while isPlaying is
	 * true, so after a pause or a stop the chain ends and refreshPlayerUi has to start it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (Audio61089.this.audioService != null) {
				if (Audio61089.this.seekBar != null) {
					int pos = Audio61089.this.audioService.getCurrentPosition();
					// A position of -1 means unknown. The seek bar clamps the negative value to 0
					// and the label shows 0:00.
					if (pos != -1) {
						Audio61089.this.seekBar.setProgress(pos);
						Audio61089.this.setCurrentTimeText(TimeFormat.format(pos));
					} else {
						Audio61089.this.seekBar.setProgress(pos);
						Audio61089.this.setCurrentTimeText("0:00");
					}
					if (Audio61089.this.audioService.isPlaying()) {
						Audio61089.this.seekBar.postDelayed(Audio61089.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Null or empty strings show nothing.
	 */
	private void showToast(String str) {
		if (str != null && str.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(str);
				this.toast.show();
			}
		}
	}


	/**
	 * With preferences available, the result is the stored "PLAYLIST_MODE" name, or SEQUENTIAL
	 * when none was stored. The playlist and the service are asked only when getPrefs returns
	 * null. valueOf throws IllegalArgumentException if the stored text names no PlaybackOrder
	 * constant.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.PlaybackOrder mode;
		if (prefs != null) {
			mode = Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE",
					Playlist.PlaybackOrder.SEQUENTIAL.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.playbackOrder;
			}
			if (this.audioService != null) {
				return this.audioService.getPlaybackOrder();
			}
			mode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * When both buttons exist, exactly one of them ends up visible. A player that is playing
	 * another playlist counts as not playing here, so this screen still offers play.
	 */
	private void updatePlayPauseButtons(boolean playerPlaying) {
		boolean playing = playerPlaying && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE keeps whatever drawable the button already has and only tints it with primaryColor.
	 * SEQUENTIAL restores the shuffle drawable and tints it with secondaryColor.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder mode) {
		ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = this.secondaryColor;
					break;
				case SHUFFLE:
					color = this.primaryColor;
					break;
				default:
					shuffleBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleBtn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleBtn.setColorFilter(color , PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Updates the screen's playlist first, then the service's, then the icon and the stored
	 * preference, and finally shows the optional toast. Switching to SHUFFLE reshuffles the order;
	 * switching to SEQUENTIAL only sets the field.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String str) {
		Playlist p;
		SharedPreferences.Editor editor;
		if (this.playlist != null) {
			this.playlist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		if (this.audioService != null) {
			p = this.audioService.getPlaylist();
		} else {
			p = null;
		}
		if (p != null) {
			p.playbackOrder = mode;
			// This step is skipped when p.hasSameOrder(this.playlist), for example when both
			// fields hold the instance adopted in onServiceConnected, which was already shuffled
			// above.
			if (mode == Playlist.PlaybackOrder.SHUFFLE && (this.playlist == null || !p.hasSameOrder(this.playlist))) {
				p.shuffle();
			}
		}
		updateShuffleIcon(mode);
		// commit writes synchronously, so getShuffleMode returns the new mode at once.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (str != null && str.length() > 0) {
			showToast(str);
		}
	}

	/**
	 * Same pattern as getShuffleMode, using "REPEAT_MODE" with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		} else {
			mode = null;
		}
		if (mode == null) {
			if (this.playlist != null) {
				return this.playlist.repeatMode;
			}
			if (this.audioService != null) {
				return this.audioService.getRepeatMode();
			}
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Each constant picks a drawable and a tint: OFF uses the plain icon in secondaryColor,
	 * ONE_TRACK the repeat-one icon in primaryColor, and ALL_TRACKS the plain icon in
	 * primaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
			int color;
			switch (mode) {
				case OFF:
					repeatBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					color = this.secondaryColor;
					break;
				case ONE_TRACK:
					repeatBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = this.primaryColor;
					break;
				case ALL_TRACKS:
					repeatBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = this.primaryColor;
					break;
				default:
					repeatBtn.setImageDrawable(getResources()
							.getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatBtn.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatBtn.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service gets the mode through setRepeatMode, while the screen's playlist field is set
	 * directly. The preference is then written, so the next getRepeatMode read agrees with both.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String str) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (str != null && str.length() > 0) {
			showToast(str);
		}
	}

	/**
	 * Both icons are recomputed from preferences, with the playlist and the service as fallbacks.
	 */
	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * statusText is stored before the view lookup, so the text survives a missing view and is
	 * still saved in onSaveInstanceState.
	 */
	private void setTrackTitleText(String title) {
		this.statusText = title;
		if (this.titleView == null) {
			this.titleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleView != null) {
			this.titleView.setText(title);
		}
	}

	/**
	 * onStop drops titleView and seekBar but not this view, and it is looked up only while still
	 * null.
	 */
	private void setCurrentTimeText(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String formattedText) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(formattedText);
		}
	}

	/**
	 * Called for the Stopped state. The seek bar goes to 0 and the elapsed label to 0:00, while
	 * the total time is left as it was.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * The first call creates the adapter with this screen as the item, context-menu and listener
	 * callback; later calls only swap the playlist in. The list then scrolls to the row saved
	 * under "listIndex" by savePlaybackState, defaulting to 0.
	 */
	private void setupList() {
		if (this.recyclerView != null) {
			if (this.recyclerView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_audio61089);
				this.recyclerView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				int index = prefs.getInt("listIndex", 0);
				if (this.layoutManager != null) {
					this.layoutManager.scrollToPosition(index);
				}
			}
			// Auto play starts only while the service is stopped, or when it is paused on
			// another playlist. A service that is playing, or paused on this playlist, is not
			// interrupted. A pending track index is dropped either way. Without a service or
			// playlist, both requests stay pending for onServiceConnected.
			if (this.playlist != null && this.audioService != null) {
				if (this.pendingAutoPlayTrack >= 0) {
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
						playTrack(this.pendingAutoPlayTrack);
					}
					this.pendingAutoPlayTrack = -1;
				} else if (this.autoPlayPending) {
					boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
					if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
						playTrack(0);
					}
				} else {
					// No request is pending, so there is nothing more to do.
					return;
				}
				// Cleared even when the service was busy and nothing started.
				this.autoPlayPending = false;
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The result comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and NOT_LOADED makes the receiver expand the playlist from the resources.
	 */
	private void loadPlaylist(long maxAge) {
		Intent serviceIntent = new Intent("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.action.LOAD", null, this,
				Audio61089_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61089_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	/**
	 * The item comes from the adapter, so nothing happens before setupList has installed one or
	 * while the service is unknown. The service receives this playlist with startPosition 0 and
	 * auto play off, and the PLAY intent carries the index. Example: tapping row 3 sets the
	 * current index to 3 and sends TRACK_INDEX 3.
	 */
	private void playTrack(int index) {
		AudioItem item;
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		} else {
			item = null;
		}
		if (!(item == null || this.audioService == null)) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startPosition = 0;
			this.audioService.setAutoPlay(false);
			Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
					null, this, this.audioService.getClass());
			serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", index);
			startService(serviceIntent);
			// refreshPlayerUi fetches the now-playing text only when titleView is null, so
			// dropping the view forces the title to be refreshed.
			this.titleView = null;
			// audioService can still be set while serviceBound is false after a disconnect. In
			// that case the screen binds again with the same play intent, and refreshPlayerUi runs
			// from onServiceConnected.
			if (!this.serviceBound) {
				this.bindRequested = true;
				bindService(serviceIntent, this.audioConnection, 1);
            } else {
                refreshPlayerUi();
            }
		}
	}

	/**
	 * There are two outcomes. When the service plays this playlist, the seek bar is enabled,
	 * loaded from the service and given a listener. Otherwise every control is reset to the
	 * no_track state, blinking stops and the list is redrawn. The seek bar is looked up again on
	 * each call because onStop drops it.
	 */
	private void refreshPlayerUi() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService != null && isPlayingThisPlaylist()) {
				int pos;
				this.seekBar.setEnabled(true);
				if (this.audioService.isPrepared()) {
					// The max is set to the current track's duration before the position is
					// applied, so the position is measured against that track's length.
					this.seekBar.setMax(this.audioService.getDuration());
					// The title is replaced only when none is known yet or the placeholder is
					// showing, so a title set by a broadcast is not overwritten.
					if (this.titleView == null || this.statusText == null
							|| this.statusText.equals(getString(R.string.no_track))) {
						String title = this.audioService.getNowPlayingText();
						setTrackTitleText(title);
					}
					pos = this.audioService.getCurrentPosition();
					// A value of -1 from getCurrentPosition or getDuration means unknown and is shown as
					// 0:00.
					if (pos != -1) {
						this.seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormat.format(pos));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormat.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					// Only a playing service starts the once-a-second updater; a paused one keeps
					// its position frozen.
					if (this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				} else {
					// Before the player is prepared only the progress is reset; the max from an
					// earlier track stays.
					this.seekBar.setProgress(0);
				}
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags act. The service seeks only when it plays this playlist,
						// but the elapsed label follows the thumb in both cases.
						if (fromUser && Audio61089.this.audioService != null) {
							if (Audio61089.this.isPlayingThisPlaylist()) {
								Audio61089.this.audioService.seekTo(progress);
							}
							String format = TimeFormat.format(progress);
							Audio61089.this.setCurrentTimeText(format);
						}
					}
				});
				updatePlayPauseButtons(this.audioService.isPlaying());
                return;
			} else {
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * permCode doubles as the request code of the storage permission request, which is how
	 * onRequestPermissionsResult knows which sound type to set. With the permission already
	 * granted, the sound is set at once and the pending pair is cleared. Otherwise a rationale
	 * dialog or the system request keeps the pair until the answer arrives.
	 */
	private void setSoundWithPermission(int permCode, int index) {
		this.pendingPermissionCode = permCode;
		this.pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			switch (permCode) {
				case 1:
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			this.pendingPermissionCode = -1;
			this.pendingTrackIndex = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				"android.permission.WRITE_EXTERNAL_STORAGE")) {
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only OK asks for the permission; anything else drops the pending request.
					switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							Audio61089.this.pendingPermissionCode = -1;
							Audio61089.this.pendingTrackIndex = -1;
							return;
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio61089.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
									Audio61089.this.pendingPermissionCode);
							return;
						default:
							Audio61089.this.pendingPermissionCode = -1;
							Audio61089.this.pendingTrackIndex = -1;

					}
				}
			};
			DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					Audio61089.this.pendingPermissionCode = -1;
					Audio61089.this.pendingTrackIndex = -1;
				}
			};
			// Only the positive button asks the system, and onRequestPermissionsResult then
			// finishes the job.
			showConfirmDialog(getString(R.string.file_save_permission_request),
					onClickListener, cancelListener);
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permCode);
		}
	}

	/**
	 * The same listener serves both buttons and tells them apart by the which value.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	/**
	 * False whenever the service or the playlist is missing, so callers that pass this test can
	 * use audioService.
	 */
	private boolean isPlayingThisPlaylist() {
		return (this.audioService == null || this.playlist == null
				|| !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) ?
				false : true;
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			switch (id) {
				// Each click moves to the next mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
				// and ALL_TRACKS back to OFF, with a toast naming the new mode.
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					return;
				case R.id.indicator_shuffle:
					if (getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
						setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						return;
					} else {
						setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
						return;
					}
				// Hands the screen's playlist to the service and resumes at the playlist's current
				// index, or at 0 when there is no playlist. Nothing happens before the service
				// connects.
				case R.id.play:
					if (this.audioService != null) {
						this.audioService.setPlaylist(this.playlist);
						this.audioService.startPosition = 0;
						Intent serviceIntent = new Intent(this.audioService.getPlayAction(),
								null, this, this.audioService.getClass());
						int category = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
						serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", category);
						serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
						startService(serviceIntent);
						getEventName();
						getActivityTitleForAnalytics();
						return;
					}
					return;
				case R.id.pause:
					if (this.audioService != null) {
						Intent serviceIntent = new Intent(this.audioService.getPauseAction(),
								null, this, this.audioService.getClass());
						startService(serviceIntent);
						return;
					}
					return;
				// When the service plays this playlist, the action goes to the service. Otherwise
				// only the screen's own current index moves and the list is redrawn, so the
				// highlight changes without starting playback.
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent serviceIntent = new Intent(this.audioService.getPreviousAction(),
								null, this, this.audioService.getClass());
						startService(serviceIntent);
						return;
					} else if (this.playlist != null) {
						this.playlist.previous();
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				case R.id.next:
					if (isPlayingThisPlaylist()) {
						Intent serviceIntent = new Intent(this.audioService.getNextAction(),
								null, this, this.audioService.getClass());
						startService(serviceIntent);
						return;
					} else if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						return;
					}
				case R.id.stop:
					if (this.audioService != null) {
						Intent serviceIntent = new Intent(this.audioService.getStopAction(),
								null, this, this.audioService.getClass());
						startService(serviceIntent);
						return;
					}
					return;
				default:
					return;
			}
		}
	}

	/**
	 * Runs from onPause and before a refresh. A list with no fully visible row reports -1, which
	 * is stored as 0. "playerState" and "currentTrack" are written only when a playlist exists,
	 * and nothing is written without a layout manager.
	 */
	private void savePlaybackState() {
		LinearLayoutManager layoutMan;
		int position;
		SharedPreferences prefs;
		SharedPreferences.Editor editor;
		layoutMan = this.layoutManager;
		if (layoutMan != null) {
			position = layoutMan.findFirstCompletelyVisibleItemPosition();
			if (position == -1) {
				position = 0;
			}
			prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Dialog 2 shows track info in a freshly inflated layout; its OK and cancel both clear
	 * showingTrackInfo so the dialog is not reopened after recreation. Dialog 3 is the
	 * indeterminate wait while a lookup runs; cancelling it cancels the task and removes the
	 * dialog, so the next showDialog(3) builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog progress;
		switch (id) {
			case 2:
				this.trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Audio61089.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
								Audio61089.this.showingTrackInfo = false;
							}
						})
						.create();
			case 3:
				progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio61089.this.infoTask != null) {
							Audio61089.this.infoTask.cancel(true);
							Audio61089.this.infoTask = null;
							Audio61089.this.pendingItem = null;
							Audio61089.this.removeDialog(3);
						}
					}
				});
				return progress;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Each optional field shows its heading, divider and text only when non-empty. A
		// missing title shows track_has_no_title.
		if (id == 2) {
			// Dialog 2 is refilled only while showingTrackInfo is true; otherwise the managed
			// dialog keeps its old content.
			if (this.showingTrackInfo && this.trackInfoView != null) {
				TextView trackView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (trackView != null) {
					if (this.trackInfoTitle == null
							|| this.trackInfoTitle.length() <= 0) {
						trackView.setText(getString(R.string.track_has_no_title));
					} else {
						trackView.setText(this.trackInfoTitle);
					}
				}
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (!(this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (!(this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (!(this.trackInfoYear == null || this.trackInfoYear.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (!(this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (!(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0)) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(this.trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the description is laid out,
						// restoring the offset saved in onSaveInstanceState.
						final ScrollView scrollView = (ScrollView) this.trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Audio61089.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Preparing dialog 3 is what starts the lookup, so each showDialog(3) with a
			// pendingItem begins a fetch. Live streams use StreamMetadataTask, assets use
			// AssetInfoTask and other items use HttpMetadataTask. Each ends in showTrackInfo or in
			// the listener below, both of which replace dialog 3 with dialog 2.
			final AudioItem item = this.pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A stream whose URL failed last time is not queried again, and its dialog
					// shows only the item's own title and description.
					if (isNewUrl(item.uri)) {
						this.pendingItem = item;
						StreamMetadataTask.ResultListener streamHandler
								= new StreamMetadataTask.ResultListener() {

							@Override
							public void onError(String url, int code) {
								Audio61089.this.lastFailedUrl = item.uri;
							}

							@Override
							public void onResult(StreamInfo result) {
								Audio61089.this.showTrackInfo(item, result);
							}
						};
						StreamMetadataTask streamTask = new StreamMetadataTask(streamHandler);
						this.infoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				this.pendingItem = item;
				TrackInfoListener mediaHandler
						= new TrackInfoListener() {

					@Override
					public void onTrackInfo(final TrackInfo info) {
						// A null result is treated like an empty stream result: the title and
						// description come from the item and the other sections are hidden.
						if (info == null) {
							Audio61089.this.showTrackInfo(item, StreamInfo.empty());
							return;
						}
						// The result is posted to the handler created with the screen, so the
						// dialog switch runs on that handler's thread.
						Audio61089.this.handler.post(new Runnable() {
							@Override
							public void run() {
								Audio61089.this.removeDialog(3);
								Audio61089.this.infoTask = null;
								Audio61089.this.pendingItem = null;
								// Example: for a file whose tags hold no title, the playlist title
								// is shown instead. The empty shoutcast text hides that section.
								Audio61089.this.trackInfoTitle = info.title != null && info.title.length() > 0
										? info.title : item.title;
								Audio61089.this.trackInfoArtist = info.artist;
								Audio61089.this.trackInfoAlbum = info.album;
								Audio61089.this.trackInfoYear = info.year;
								Audio61089.this.trackInfoShoutcast = "";
								Audio61089.this.trackInfoDescription = item.description;
								Audio61089.this.trackInfoScrollY = 0;
								Audio61089.this.showingTrackInfo = true;
								Audio61089.this.showDialog(2);
							}
						});
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(mediaHandler);
					this.infoTask = assetTask;
					try {
						String fileName = item.uri;
						// A lookup restored with the screen starts before its playlist is loaded
						// again; the folder is then the key the screen gives its playlist.
						String folder = this.playlist != null ? this.playlist.folder
								: "Audio61089/playlist_461738_391844_61089";
						// Example: folder "sounds" and uri "intro.mp3" give "sounds/intro.mp3". A
						// null or empty folder leaves "intro.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException ioex) {
						// If the asset cannot be opened, the lookup ends at once with the item's
						// own details.
						ioex.printStackTrace();
						this.infoTask = null;
						this.pendingItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public void run() {
									Audio61089.this.showTrackInfo(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				HttpMetadataTask httpTask = new HttpMetadataTask(mediaHandler);
				this.infoTask = httpTask;
				httpTask.execute(new String[]{item.uri});
				return;
			}
			// Without a pending item there is nothing to look up, so the wait dialog is removed on
			// the handler's next pass.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public void run() {
						Audio61089.this.removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Example: after "a" failed, isNewUrl("a") is false and isNewUrl("b") is true. A null URL is
	 * never new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(this.lastFailedUrl);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The empty marker is compared by reference, so only the shared StreamInfo.empty() instance
	 * counts as no data. Example: item "Radio" with song "Song" gives the title "Radio", a blank
	 * line, then "Song". The shoutcast section lists status, current and unique listeners, peak,
	 * maximum and bitrate on separate lines. Artist, album and year are cleared so their sections
	 * hide.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String description;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			String newLine = System.getProperty("line.separator");
			if (streamInfo.getSongTitle().length() > 0) {
				this.trackInfoTitle = item.title + newLine + newLine + streamInfo.getSongTitle();
			} else {
				this.trackInfoTitle = item.title;
			}
			String statusText;
			// Any non-zero server status counts as online.
			if (streamInfo.serverStatus != 0) {
				statusText = getString(R.string.metadata_status_online);
			} else {
				statusText = getString(R.string.metadata_status_offline);
			}
			String listeners = getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners));
			String peak = getString(R.string.metadata_peak_listeners,
					Integer.valueOf(streamInfo.peakListeners));
			String maxListeners = getString(R.string.metadata_max_listeners,
					Integer.valueOf(streamInfo.maxListeners));
			String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
			description = statusText + newLine + listeners + newLine + peak + newLine + maxListeners
					+ newLine + bitrate;
		} else {
			this.trackInfoTitle = item.title;
			description = "";
		}
		this.trackInfoShoutcast = description;
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	/**
	 * The task and the item are dropped at once, while the dialog work is posted. Dialog 3 is
	 * removed before dialog 2 is shown, so the wait dialog does not stay over the result.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		this.infoTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public void run() {
					Audio61089.this.removeDialog(3);
					Audio61089.this.fillStreamTrackInfo(item, streamInfo);
					Audio61089.this.trackInfoScrollY = 0;
					Audio61089.this.showingTrackInfo = true;
					Audio61089.this.showDialog(2);
					Audio61089.this.isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished metadata fetch and its item, as showTrackInfo does before the dialog
	 * switch.
	 */
	void resetTrackState() {
		this.infoTask = null;
		this.pendingItem = null;
	}

	/**
	 * New track info text is shown from the top of the dialog's scroll view.
	 */
	void refreshTrackInfoText() {
		this.trackInfoScrollY = 0;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Item ids carry the track index and group ids the action, as set up in onCreateItemContextMenu: 1
	 * ringtone, 2 notification, 3 alarm, 4 share, 6 track info. Groups 11 to 19 cover download and
	 * play, download, cancel a download, play, pause, stop, rewind to 0 and delete the cached
	 * file. Every handled group returns true even when nothing could be done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		AudioItem item;
		int id = menuItem.getItemId();
		// An id of -1 is passed to the base class unhandled.
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			// Groups 1 to 3 need two grants. Writing system settings is checked first, and only
			// then does setSoundWithPermission check the storage permission. Each stage remembers
			// the action code and track index while the user decides.
			case 1:
				if (this.ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}
				}
				return true;
			case 2:
				if (this.notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}
				}
				return true;
			case 3:
				if (this.alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}
				}
				return true;
			case 4:
				if (this.shareMenuEnabled) {
					Intent shareIntent = null;
					if (this.playlist != null) {
						item = this.playlist.getItem(id);
						if (item != null) {
							String msg = buildTrackLabel(item);
							// When the label comes out empty, the fallback text names the app
							// instead.
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", msg);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
									.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			// Setting pendingItem and showing dialog 3 starts the lookup in onPrepareDialog.
			case 6:
				if (this.playlist != null) {
					item = this.playlist.getItem(id);
					if (item != null) {
						item.type.isLiveStream();
						this.pendingItem = item;
						showDialog(3);
					}
				}
				return true;
			// Download and play. The PLAY intent for the audio service is wrapped in a
			// PendingIntent that the cache service fires once the download is done. Each
			// PendingIntent gets a fresh IdGenerator request code, because PendingIntents that
			// differ only in their extras would otherwise be matched as one.
			case 11:
				if (this.playlist != null) {
					item = this.playlist.getItem(id);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = this.playlist;
						String trackTitle = item.title;
						Intent serviceIntent = new Intent(
								"com.mivorio.dev391844.app461738.audio.action.PLAY", null,
								this, AudioService.class);
						serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", id);
						serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_ID",
									currentPlaylist.id);
						}
						serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_MANAGER_PREFIX",
								Audio61089_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty()) {
							serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.TITLE", trackTitle);
						}
						// Lets the audio service reload this playlist when it starts playing the download.
						Intent loadIntent = Audio61089_PlaylistManager.createLoadIntent(this,
								"Audio61089_playlist.json");
						serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent intent = PendingIntent.getService(this, requestCode,
								serviceIntent, 0);
						// With the cache service bound, the download starts directly. Otherwise
						// the same request goes out as a DOWNLOAD intent that carries the autoplay
						// PendingIntent.
						if (intent != null) {
							if (this.audioCacheService != null) {
								this.audioCacheService.startDownload(item.uri, false, true, intent);
							} else {
								Intent loadIntentCache = new Intent(
										"com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								loadIntentCache.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI",
										item.uri);
								loadIntentCache.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", true);
								loadIntentCache.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY_INTENT",
										intent);
								startService(loadIntentCache);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this,
								R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			// Download only. This takes the same route as above, but without a PendingIntent and
			// with AUTOPLAY false. Live streams and non-cacheable items are skipped.
			case 12:
				if (this.playlist != null) {
					item = this.playlist.getItem(id);
					if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(item.uri);
							return true;
						}
						Intent downloadIntent = new Intent(
								"com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI",
								item.uri);
						downloadIntent.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				return true;
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13:
				if (this.playlist != null && this.audioCacheService != null) {
					item = this.playlist.getItem(id);
					if (item != null) {
						this.audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				return true;
			// Both play groups go through playTrack with the chosen index.
			case 14:
			case 15:
				playTrack(id);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only when the service is on this playlist and the chosen
				// index is its current track.
				if (this.audioService != null
						&& this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(id)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getPauseAction(),
							null, this, this.audioService.getClass()));
					return true;
				}
				return true;
			case 17:
				if (this.audioService != null
						&& this.playlist != null
						&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(id)) {
					this.audioService.startPosition = 0;
					this.audioService.setAutoPlay(false);
					startService(new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass()));
					return true;
				}
				return true;
			// Rewind. On the current track of this playlist, the player seeks to 0 and the stored
			// progress is reset. On any other track, only the stored progress in the cache service
			// is reset. The list is redrawn only when something was reset.
			case 18:
				if (this.audioService != null && this.playlist != null) {
					boolean updatedCache = false;
					if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(id)) {
						this.audioService.startPosition = 0;
						this.audioService.setAutoPlay(false);
						this.audioService.seekTo(0);
						if (this.audioCacheService != null) {
							this.audioCacheService.updateProgress(this.playlist.getTrackUri(id), 0);
						}
						updatedCache = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.updateProgress(this.playlist.getTrackUri(id), 0);
						updatedCache = true;
					}
					if (updatedCache) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				return true;
			// Deletion goes straight to a bound cache service or, without one, through a DELETE
			// intent.
			case 19:
				if (this.playlist != null) {
					item = this.playlist.getItem(id);
					if (item != null) {
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteCachedFile(item.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI",
								item.uri);
						startService(deleteIntent);
						return true;
					}
				}
				return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
	}

	@Override
	protected void onDestroy() {
		// Without this, a running lookup would deliver its result to a destroyed screen.
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingItem = null;
		this.audioService = null;
		// The blink timer would otherwise tick on, and hold the screen, after it is gone.
		this.blinkController.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Saves the scroll position and current track each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		this.retainingInstance = false;
	}

	/**
	 * The keys written here are read back in onCreate. The scroll offset is taken from the live
	 * dialog only while it is shown; otherwise no offset is saved and onCreate defaults it to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Builds the share text. Example: title "Intro", artist "Band" and album "Live" give "Intro
	 * (Band, Live)". Missing parts drop out with their comma, and the parentheses vanish when all
	 * three are empty. With isWebLink the URL follows after a space. Without a title only the URL is
	 * used. The result is wrapped in listening_to.
	 */
	private String buildTrackLabel(AudioItem item) {
		String s = "";

		if (item != null) {
			String titleStr = item.title;
			if (titleStr != null && titleStr.length() > 0) {
				String artistStr = item.artist;
				String albumStr = item.album;
				String yearStr = item.year;
				boolean hasArtist = artistStr != null && artistStr.length() > 0;
				boolean hasAlbum = albumStr != null && albumStr.length() > 0;
				boolean hasYear = yearStr != null && yearStr.length() > 0;

				// Example with an album only: "Intro" and "Live" give "Intro (Live)".
				if (hasArtist || hasAlbum || hasYear) {
					titleStr += " (";
					if (hasArtist) {
						titleStr += artistStr;
						if (hasAlbum) {
							titleStr += ", " + albumStr;
						}
						if (hasYear) {
							titleStr += ", " + yearStr;
						}
					} else if (hasAlbum) {
						titleStr += albumStr;
						if (hasYear) {
							titleStr += ", " + yearStr;
						}
					} else if (hasYear) {
						titleStr += yearStr;
					}
					titleStr += ")";
				}
				s = titleStr;
				if (item.isWebLink()) {
					if (s.length() > 0) {
						s += " ";
					}
					s += item.uri;
				}
			} else {
				String urlStr = item.uri;
				if (urlStr != null && urlStr.length() > 0) {
					s = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, new Object[]{s});
	}

	/**
	 * With sharing on, the share item sits in the app bar (2 is SHOW_AS_ACTION_ALWAYS) with the
	 * share icon; otherwise it is removed. The refresh item is kept only when needRefreshAction is
	 * set, and a deferred animation starts now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(2);
				if (mi != null) {
					mi.setShowAsAction(2);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Only handled items return true. The shuffle entries update the mode but report false, so the
	 * base class sees them as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
			// Answers with the no_current_track toast in every case.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so setupList can restore it when
				// PLAYLIST_EXPANDED installs the expanded list.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// With a prepared player, the label comes from the service's now-playing text plus the
			// web link, if any; otherwise it comes from the playlist's current item. Example: now
			// playing "Intro" gives listening_to("Intro"). An empty result falls back to the app
			// name.
			case R.id.share:
				String label = "";
				if (this.audioService == null || !this.audioService.isPrepared()) {
					if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
						label = buildTrackLabel(this.playlist.getCurrentItem());
					}
				} else {
					String titleStr = this.audioService.getNowPlayingText();
					if (titleStr != null && titleStr.length() > 0
							&& !titleStr.equals(getString(R.string.no_track))) {
						label = getString(R.string.listening_to, new Object[]{titleStr});
					}
					AudioItem item = this.audioService.getCurrentItem();
					if (item != null && item.isWebLink()) {
						if (label.length() > 0) {
							label += " ";
						}
						label += item.uri;
					}
				}
				if (label.length() == 0) {
					label = getString(R.string.listening_to, AppInfo.getAppName(this, this.appId));
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", label);
				startActivity(shareIntent);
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
				if (this.audioService != null) {
					Intent serviceIntent = new Intent(this.audioService.getStopAction(),
							null, this, this.audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu
	 * reflects changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mi;
		SubMenu sub;
		MenuItem item;
		int id;
		MenuItem subItem;
		mi = menu.findItem(R.id.shuffle_mode);
		if (mi != null) {
			sub = mi.getSubMenu();
			if (sub != null) {
				item = sub
						.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		mi = menu.findItem(R.id.repeat_mode);
		if (mi != null) {
			sub = mi.getSubMenu();
			if (sub != null) {
				id = R.id.repeat_mode_off;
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
				subItem = sub.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Expands the refresh item's action view. Before the menu exists, the request is kept in
	 * startProgressWhenReady and carried out by onCreateOptionsMenu.
	 */
	void startRefreshAnimation() {
		boolean pending;
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
			pending = false;
		} else {
			pending = true;
		}
		this.startProgressWhenReady = pending;
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * The manager expands the playlist from the track resource arrays and saves the result to the
	 * playlist JSON. The outcome arrives as PLAYLIST_EXPANDED, which also stops the animation. The
	 * descriptor set as the current playlist carries the name, the modes and the owner class.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio61089_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio61089/playlist_461738_391844_61089";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.playbackOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio61089_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio61089_track_files);
		expandIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio61089_track_titles);
		expandIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio61089_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio61089_track_types);
		expandIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61089_playlist.json");
		expandIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * A missing TelephonyManager counts as telephony, and a phone type of 0 (PHONE_TYPE_NONE)
	 * means none. Without telephony the ringtone entry is hidden and setting a ringtone is
	 * refused.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		return tm == null || tm.getPhoneType() != 0;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, and
	 * onActivityResult continues once the user returns. Declining or cancelling clears the pending
	 * pair.
	 */
	private void requestWriteSettingsPermission(int permCode, int posn) {
		this.pendingPermissionCode = permCode;
		this.pendingTrackIndex = posn;
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Audio61089.this.pendingPermissionCode = -1;
				Audio61089.this.pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						Audio61089.this.pendingPermissionCode = -1;
						Audio61089.this.pendingTrackIndex = -1;
						return;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(
								"android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse(
								"package:com.mivorio.dev391844.app461738"));
						Audio61089.this.startActivityForResult(intent, 50);
						return;
					default:
						Audio61089.this.pendingPermissionCode = -1;
						Audio61089.this.pendingTrackIndex = -1;

				}
			}
		}, cancelListener);
	}

	/**
	 * Returning from the settings screen with the grant moves on to the storage-permission stage
	 * for the remembered action and track. Without the grant the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (!(this.pendingPermissionCode == -1 || this.pendingTrackIndex == -1)) {
					setSoundWithPermission(this.pendingPermissionCode, this.pendingTrackIndex);
				}
			} else {
				this.pendingPermissionCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void startBlinking() {
		if (this.blinkController != null) {
			this.blinkController.start();
		}
	}

	/**
	 * The view is forced visible so a stop during the hidden phase does not leave the elapsed time
	 * blank. Without the view, nothing is stopped.
	 */
	private void stopBlinking() {
		if (this.blinkController != null && this.currentTimeView != null) {
			this.blinkController.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Runs on CacheSyncTask's background thread. Returns false without the cache service or a file
	 * name.
	 */
	private boolean isCachedFile(String filePath) {
		return this.audioCacheService != null && filePath != null && filePath.length() > 0
				&& new File(this.audioCacheService.getFilePath(filePath)).exists();
	}

	/**
	 * -1 asks for the toolbar theme's primary text colour; any other value is used as given. The
	 * secondary colour comes from the same theme and falls back to the primary one when the theme
	 * attribute is missing. Transport controls, title and times take the primary colour, and the
	 * mode indicators take the secondary one until updateModeIcons retints them.
	 */
	private void applyThemeColors(int primaryColor) {
		int toolbarTheme;
		// If the theme attribute resolves to 0, the primary colour stays as it was.
		if (primaryColor == -1) {
			toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.primaryColor = primaryColor;
			}
		} else {
			this.primaryColor = primaryColor;
		}
		this.secondaryColor = this.primaryColor;
		toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					this.primaryColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.primaryColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.primaryColor);
		}
		ImageView iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.primaryColor);
		}
	}

	/**
	 * The order matters. The controls stub is inflated before the buttons are looked up, the
	 * recycler and layout manager exist before setupList can run, and saved state is restored
	 * before the playlist source is chosen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio61089_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own id.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.appId == -1) {
			this.appId = AppInfo.getAppNameId(this);
		}
		// Marks a lookup that was running when the screen was saved.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				gettingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitleText(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent i = getIntent();
		// Only a fresh start takes the request; a recreated screen would start the track again.
		if (i != null && savedInstanceState == null) {
			this.pendingAutoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}
		// The launch extra read above is the only auto play request made from here.
		this.autoPlayPending = false;
		// While the manager is busy, no new load starts. A fresh start computes the expandable
		// flags, while a recreated screen keeps the saved ones. An expansion in progress shows the
		// refresh animation.
		if (Audio61089_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio61089_track_types, R.array.Audio61089_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Audio61089_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio61089_track_types, R.array.Audio61089_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours; 0 is passed instead while track info is showing or
				// being fetched.
				long maxLoadAge = 86400000L;
				if (this.showingTrackInfo || gettingTrackInfo) {
					maxLoadAge = 0L;
				}
				loadPlaylist(maxLoadAge);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio61089/playlist_461738_391844_61089";
				Playlist.PlaylistExpander trackBuilder = builder.fromResources(this, R.array.Audio61089_track_files,
						R.array.Audio61089_track_titles, R.array.Audio61089_track_descriptions,
						R.array.Audio61089_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.playbackOrder = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				this.playlist = trackBuilder.build();
				setupList();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
		setVolumeControlStream(3);
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies others.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * A background of -1 leaves the controls' background untouched. The foreground is passed on,
	 * where -1 again means theme colours.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	/**
	 * The checks run in order, each failure with its own toast: external storage mounted, a
	 * playlist, a valid index, not a live stream, and telephony when the type is ringtone.
	 * SetRingtoneService makes the actual change and receives the item, the playlist folder and
	 * the RingtoneManager type.
	 */
	private void setAsSound(int position, int type) {
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
				AudioItem item;
				if (this.playlist.isValidIndex(position)) {
					item = this.playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										new Object[]{getSoundTypeName(type)}),
								Toast.LENGTH_LONG).show();
						return;
					} else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
						intent.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
						return;
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound are accepted; any other type throws.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Shuffle and repeat modes live in this named file, which is separate from the
	 * getPreferences(Context.MODE_PRIVATE) file used for scroll and track.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev391844.app461738.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Also clears a deferred start, so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.startProgressWhenReady = false;
	}

	/**
	 * Request codes 1 to 3 are the permCode values from setSoundWithPermission, applied to the
	 * remembered track index. The pending pair is cleared for every code, including the ones
	 * handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.pendingPermissionCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The playlist is published through the manager's static current playlist before the SAVE
	 * intent is sent, since the intent carries only the file name. PLAYLIST_SAVED is received but
	 * causes no action.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.action.SAVE", null,
				this, Audio61089_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61089_playlist.json");
		Audio61089_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	// Hands the freshly loaded playlist to the audio service, keeping its current track and state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.checkState();
				if (!current.isEqualTo(this.playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's own index is trusted only while its item is still the one
					// playing; otherwise the item is searched by identity, then by URI. An index
					// that is not valid in the new list is not applied.
					if (index == -1 || !AudioItem.areSame(current.getItem(index),
							this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied so the new instance matches the service.
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startPosition = 0;
		}
	}

	/**
	 * Only expandable playlists react. An EXPANDED status means an expansion finished earlier, so
	 * it runs again. SAVED reloads from the JSON with a 24-hour age, and other statuses do
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio61089_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding.
		if (this.playlistExpandable && !Audio61089_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// A sync still running is cancelled; its loops check isCancelled between items.
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}
		// A bind still pending, or a connection lost, is unbound too. Unbinding also clears
		// bindRequested, so onStart binds again. Receivers are unregistered so no broadcast
		// reaches the stopped UI, and cached views are dropped to be found again later.
		if (this.serviceBound || this.bindRequested) {
			unbindService(this.audioConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		// Unbound on every stop because onStart binds it on every start.
		unbindService(this.cacheConnection);
		this.cacheBound = false;
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		this.titleView = null;
		this.seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The audio service is bound only when neither a connection nor a pending bind exists, using
	 * its START action with PLAYER_TYPE 0. The final refreshPlayerUi shows the no-track state
	 * until onServiceConnected refreshes it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev391844.app461738.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
			bindService(intent, this.audioConnection, 1);
		}
		bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev391844.app461738.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev391844.app461738.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter
					= new IntentFilter("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		refreshPlayerUi();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist and overwrite its modes with
	 * the stored preferences, and LOADED also saves it back. NOT_LOADED starts an expansion. For
	 * ERROR, only ERROR_EXPANDING acts, by stopping the animation, and an unknown status name
	 * throws from valueOf.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean samePlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.PlaybackOrder playbackOrder;
			Playlist loaded;
			if ("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the field is replaced. It is true when the service exists and
				// holds either no playlist or this screen's old playlist, and false without a
				// service or when the service plays another playlist. Only when it is true is the
				// new playlist forced onto the service.
				samePlaylist = Audio61089.this.audioService == null
						|| (Audio61089.this.audioService.getPlaylist() != null
								&& !Audio61089.this.audioService.getPlaylist()
						.isSamePlaylist(Audio61089.this.playlist)) ? false : true;
				repeatMode = Audio61089.this.getRepeatMode();
				playbackOrder = Audio61089.this.getShuffleMode();
				loaded = Audio61089_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio61089.this.playlist = loaded;
					Audio61089.this.playlist.repeatMode = repeatMode;
					Audio61089.this.playlist.playbackOrder = playbackOrder;
					Audio61089.this.syncServicePlaylist(Audio61089.this.playlist);
					Audio61089.this.setupList();
					Audio61089.this.updateModeIcons();
					// Writes the adopted playlist, now carrying the stored modes, back to the
					// playlist JSON.
					Audio61089.this.savePlaylist();
					if (samePlaylist) {
						Audio61089.this.audioService.setPlaylist(Audio61089.this.playlist);
						Audio61089.this.audioService.startPosition = 0;
					}
					// Refreshed after the hand-over, so the controls show whether the service now
					// plays this playlist, and a paused service starts the blink.
					Audio61089.this.refreshPlayerUi();
					if (Audio61089.this.audioService != null
							&& Audio61089.this.isPlayingThisPlaylist()
							&& Audio61089.this.audioService.getState() == AudioService.PlayerState.Paused) {
						Audio61089.this.startBlinking();
					}
				}
			} else if ("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				Audio61089.this.expandPlaylist();
			} else if ("com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				samePlaylist = Audio61089.this.audioService == null
						|| (Audio61089.this.audioService.getPlaylist() != null
						&& !Audio61089.this.audioService.getPlaylist()
						.isSamePlaylist(Audio61089.this.playlist)) ? false : true;
				repeatMode = Audio61089.this.getRepeatMode();
				playbackOrder = Audio61089.this.getShuffleMode();
				loaded = Audio61089_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio61089.this.playlist = loaded;
					Audio61089.this.playlist.repeatMode = repeatMode;
					Audio61089.this.playlist.playbackOrder = playbackOrder;
					Audio61089.this.syncServicePlaylist(Audio61089.this.playlist);
					Audio61089.this.setupList();
					Audio61089.this.updateModeIcons();
					if (samePlaylist) {
						Audio61089.this.audioService.setPlaylist(Audio61089.this.playlist);
						Audio61089.this.audioService.startPosition = 0;
					}
				}
				// Stopped even when the manager had no playlist.
				Audio61089.this.stopRefreshAnimation();
			} else if (!"com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev391844.app461738.Audio61089.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					switch (PlaylistStatus.valueOf(statusString)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio61089.this.stopRefreshAnimation();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	/**
	 * Broadcasts are ignored unless the service plays this screen's playlist, so a service playing
	 * another playlist never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String message;
			int pos;
			if (!Audio61089.this.isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.STATE");
				intent.getIntExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(state)) {
					// Preparing already shows the pause button and the new title, with the
					// progress at 0:00.
					case Preparing:
						if (Audio61089.this.audioService != null) {
							message = Audio61089.this.audioService.getNowPlayingText();
							Audio61089.this.setTrackTitleText(message);
						}
						Audio61089.this.updatePlayPauseButtons(true);
						Audio61089.this.stopBlinking();
						if (Audio61089.this.seekBar != null) {
							Audio61089.this.seekBar.setProgress(0);
						}
						Audio61089.this.setCurrentTimeText("0:00");
						break;
					// Stopped blanks a real title but leaves the no_track placeholder.
					case Stopped:
						Audio61089.this.resetProgress();
						Audio61089.this.updatePlayPauseButtons(false);
						Audio61089.this.stopBlinking();
						if (Audio61089.this.statusText != null && !Audio61089.this.statusText.equals(
								Audio61089.this.getString(R.string.no_track))) {
							Audio61089.this.setTrackTitleText("");
						}
						break;
					// Playing goes through refreshPlayerUi, which reloads the duration and
					// position and restarts progressUpdater.
					case Playing:
						Audio61089.this.refreshPlayerUi();
						Audio61089.this.updatePlayPauseButtons(true);
						Audio61089.this.stopBlinking();
						break;
					case Paused:
						Audio61089.this.updatePlayPauseButtons(false);
						Audio61089.this.startBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn after each state change so the row marks follow.
				RecyclerView.Adapter adapter = Audio61089.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED".equals(action)) {
				if (Audio61089.this.seekBar != null) {
					pos = intent.getIntExtra("com.mivorio.dev391844.app461738.extra.SEEK_POSITION", 0);
					Audio61089.this.seekBar.setProgress(pos);
					message = TimeFormat.format(pos);
					Audio61089.this.setCurrentTimeText(message);
				}
				return;
			} else if ("com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				message = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.NOW_PLAYING_TEXT");
				// Empty text shows the placeholder. Example: with the player Stopped and "Intro"
				// on screen, the new text is replaced by "", so a stopped player shows no title.
				if (message == null || message.length() == 0) {
					message = Audio61089.this.getString(R.string.no_track);
				} else if (!(Audio61089.this.audioService == null
						|| Audio61089.this.audioService.getState() != AudioService.PlayerState.Stopped
						|| Audio61089.this.statusText == null
						|| Audio61089.this.statusText.equals(
				Audio61089.this.getString(R.string.no_track)))) {
					message = "";
				}
				Audio61089.this.setTrackTitleText(message);
				return;
			} else if (!"com.mivorio.dev391844.app461738.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev391844.app461738.broadcast.ERROR".equals(action)) {
				// The error text takes the title's place. TRACK_CHANGED is received but not acted
				// on.
				message = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.ERROR_MESSAGE");
				if (message != null) {
					Audio61089.this.setTrackTitleText(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev391844.app461738.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
    /**
     * Reconciles the cache record of each playlist item with the files on disk and the player's
     * state off the main thread, and redraws the list only when a record changed. It reads the
     * activity's fields directly, so it depends on the playlist and both services that the
     * connections set.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio61089 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // keepFiles decides whether finished files are trusted; resumeQueued restarts
                // queued downloads.
                boolean keepFiles = CachePolicy.isStorageAvailable();
                boolean resumeQueued = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // isCurrent matters only when playing is true, so with the service on another
                    // playlist no item is treated as current.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record marked finished becomes unfinished when keepFiles is
                                // false or its file is missing. A DOWNLOADED record that is not
                                // yet finished becomes finished when keepFiles holds and the file
                                // exists, and otherwise drops back to NONE.
                                if (cacheItem.finished) {
                                    if (!(keepFiles && activity.isCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setFinished(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (keepFiles && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFinished(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued item is downloaded again when auto download is on. A
                                // record still marked PLAYING or STREAMING that is not the current
                                // item becomes STOPPED.
                                if (resumeQueued && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playing || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's record mirrors the player: STREAMING or PLAYING
                            // while playing and PAUSED while paused. Any other player state leaves
                            // the record unchanged.
                            if (playing && isCurrent) {
                                CacheItem.CacheStatus newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run, and playback statuses
                    // are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.finished) {
                                    if (keepFiles && activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFinished(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepFiles && activity.isCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setFinished(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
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
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when some record changed and onStop did not cancel the
            // task.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
	 * Negative positions such as -1 are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}


	/**
	 * Item ids carry the track index and group ids the action, as onContextItemSelected expects.
	 * Nothing is added for an invalid index. The track-info entry needs an item, and the ringtone
	 * entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		AudioItem item;
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			item = this.playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationMenuEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmMenuEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareMenuEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Returns the localized activity title.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio61089_activity_title);
	}
}
