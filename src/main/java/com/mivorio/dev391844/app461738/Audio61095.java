/*
 * Runs the audio playlist screen: it shows the tracks of one playlist in a RecyclerView, drives
 * playback through a bound AudioService, and keeps download records in line through a bound
 * AudioCacheService. The playlist comes either straight from resource arrays or, when it is
 * expandable, from Audio61095_PlaylistManager. The manager returns its result as local broadcasts
 * that PlaylistManagerReceiver turns into the shared playlist field. onStart binds both services
 * and registers the receivers, and onStop saves, unbinds and unregisters them, so these calls must
 * stay paired. Long presses open per-track actions: track info with metadata fetches, ringtone
 * setting behind permission checks, sharing and cache downloads.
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
 * The activity is its own click listener for the control buttons, and the PlaylistAdapter calls it
 * for row taps and for building each row's context menu.
 */
public class Audio61095 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio61095_activity_title);
    }

	@Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
    protected boolean isDetailActivity() {return false;}
	
	@Override
    protected boolean isToolbarEnabled() {return true;}
	
	@Override
    protected boolean getHandleCustomWindowColor() {return false;}
	
	/**
	 * The parent class names come from a string-array resource, not from code.
	 */
	@Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Every instance asks the one static parentChecker, passing the key "material" as given.
	 */
	@Override
    protected boolean isParentReachable() {
	    return parentChecker.isReachable(this, "material");
    }

	/**
	 * The app-name id for AppInfo.getAppName; -1 marks it as not yet loaded.
	 */
	int appNameId = -1;
	/**
	 * Holds the swatch colour from onToolbarSwatchReady, which also paints the controls bar with
	 * it.
	 */
	private int toolbarColor;

	/**
	 * Ids for the legacy showDialog and removeDialog calls. The progress dialog stays up while
	 * metadata is fetched, and the info dialog then shows what the fetch found.
	 */
	static final int DLG_TRACK_INFO = 2;
	static final int DLG_METADATA_PROGRESS = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	static final int REQ_PERMISSION_SETTINGS = 50;

	/**
	 * On connect the cache service is pointed at this shared file, and then the records from the
	 * screen's local file are merged into it.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	private static final String LOCAL_CACHE_FILE_NAME = "Audio61095_cache.dat";

	/**
	 * Preference keys in the getPrefs store. Values are saved with the enum's name() and read back
	 * with valueOf, so renaming an enum constant loses the stored choice.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	
	/**
	 * Action of the play intent wrapped in a PendingIntent for the cache service, so that a
	 * finished download can start playback.
	 */
	private static final String ACTION_PLAY = "com.mivorio.dev391844.app461738.audio.action.PLAY";
    
    /**
     * Both service references are set only in the connection callbacks and stay null until the
     * first bind completes. Every use checks for null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
	
	private LocalBroadcastManager broadcastManager;

    /**
     * A non-null receiver field means it is registered; onStart registers only null ones and
     * onStop unregisters and clears them.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Feature switches for the per-track context menu and the share action. Each one both adds its
     * menu entry and guards the handler.
     */
    private boolean alarmEnabled = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Set when the refresh animation is asked for before the options menu exists, so
     * onCreateOptionsMenu can start it once refreshItem is known.
     */
    private boolean progressPending;
    /**
     * Decides whether the refresh menu item survives onCreateOptionsMenu. It is true only when the
     * playlist is expandable from the manager.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    protected LinearLayoutManager layoutManager;
    
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Mirrors the text last passed to setTitle. It is saved with the instance state, and several
     * checks compare it with the no_track string.
     */
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onPrepareDialog applies it after
     * layout, and each newly fetched track resets it to zero.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched; non-null means a fetch is outstanding. It is
     * parcelled on save so a recreated screen reopens the progress dialog and fetches again.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, cancelled when the progress dialog is cancelled or the activity
     * is destroyed.
     */
    InfoTask infoTask;
    /**
     * The stream URL whose metadata query last failed; isNewUrl refuses it so the same stream is
     * not queried again. volatile makes a write from a callback thread visible to later reads on
     * the UI thread.
     */
    volatile String lastFailedUrl;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
	        View scrollView = trackInfoView.findViewById(R.id.scrollview);
	        if (scrollView != null) {
	        	trackInfoScrollY = scrollView.getScrollY();
	        	outState.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }
    
    /**
     * The playlist shown in the list. It is replaced by the service's own instance when both
     * describe the same playlist, and by the manager's result on load or expand.
     */
    private Playlist playlist;
	private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the list and the service are ready, but only if the
     * service is stopped or paused on another playlist. It is cleared after that one check.
     */
    private boolean pendingAutoPlay;
    protected RecyclerView recyclerView;
    /**
     * Display rotation recorded at creation, left at -1 when no default display is returned.
     */
    private int displayRotation = -1;

	private AudioCacheApi cacheTaskHolder;
	/**
	 * At most one sync task runs: each cache connection cancels the previous one, and onStop
	 * cancels and clears it.
	 */
	private CacheSyncTask cacheTask;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Audio61095_activity_title);

        // Inflates the music controls into the stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
        	controlsStub.setLayoutResource(R.layout.music_controls);
        	controlsStub.setInflatedId(View.NO_ID);
        	if (controlsStub.inflate() == null)
        		controlsStub.setVisibility(View.GONE);
        }

		// play and pause are cached in fields because updatePlayPauseButtons toggles them later;
		// the other buttons only need a listener.
		if (play == null)
			play = (ImageButton) findViewById(R.id.play);
		if (play != null)
			play.setOnClickListener(this);
		if (pause == null)
			pause = (ImageButton) findViewById(R.id.pause);
		if (pause != null)
			pause.setOnClickListener(this);
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);

		// The layout must contain the recycler, since it is used without a null check here and in
		// many handlers.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        // The app-name id is looked up at most once; later creations of the same instance keep the
        // loaded value.
        if (appNameId == -1)
        	appNameId = AppInfo.getAppNameId(this);
        
        Intent it = null;
        
        // This local copy is also set when a fetch was pending, while the field only reflects the
        // saved dialog flag. Both feed the choice of maximum playlist age below.
        boolean showingTrackInfo = false;
        
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	this.showingTrackInfo = showingTrackInfo;
	        lastFailedUrl = savedInstanceState.getString("LastBad7Html");
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	// A restored pending fetch counts as showing info: the progress dialog will come back,
        	// so the playlist is loaded with the shorter age.
        	if (pendingItem != null)
        		showingTrackInfo = true;
	        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	        trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	statusText = savedInstanceState.getString("StatusText");
        	if (statusText != null)
        		setTitle(statusText);
        	progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        it = getIntent();
        // Only a fresh start takes the request; a recreated screen would start the track again.
        if (it != null && savedInstanceState == null) {
        	autoPlayTrack = it.getIntExtra("AutoPlayTrack", -1);
        	it.getBooleanExtra("fromNotification", false);
        }
        
        pendingAutoPlay = false;
        
        // While the manager is still loading, a second load is not started; the LOADED broadcast
        // will deliver the playlist instead.
        if (!Audio61095_PlaylistManager.isLoading(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audio61095_track_types, R.array.Audio61095_track_files);
        	if (playlistExpandable) {
        		needRefreshAction = true;
        		// With no info dialog involved, the maximum age is 86,400,000 ms, which is 24
        		// hours. Otherwise 0 is passed. The result arrives as a PLAYLIST_LOADED or
        		// PLAYLIST_NOT_LOADED broadcast.
        		loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? 86400000L : 0L);
        	}
        	else {
	            // A fixed playlist is built in place from the four parallel resource arrays, using
	            // the stored shuffle and repeat modes. It is shown at once with no manager round
	            // trip.
	            Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
	            ex.name = "Audio61095/playlist_461738_391844_61095";
	            Playlist.PlaylistExpander loaded = ex.fromResources(this, R.array.Audio61095_track_files, R.array.Audio61095_track_titles, 
		        		R.array.Audio61095_track_descriptions, R.array.Audio61095_track_types);
	            loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
	            loaded.playbackOrder = getShuffleMode();
	            loaded.repeatMode = getRepeatMode();
	            loaded.ownerClassName = this.getClass().getName();
	        	playlist = loaded.build();
	            refreshList();
        	}
        }
        else {
            // After recreation the saved flags are kept. On a fresh start they are recomputed so
            // the refresh item matches the playlist.
            if (savedInstanceState == null)
            	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio61095_track_types, R.array.Audio61095_track_files);
            // The menu does not exist yet, so startRefreshAnimation only records progressPending
            // and onCreateOptionsMenu starts the animation later.
            if (Audio61095_PlaylistManager.isExpanding(this))
        		startRefreshAnimation();
        }
        
        // Volume keys on this screen adjust the music stream, whatever is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		    
        // Create an ad.
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyToolbarTheme to take its colours from the toolbar theme.
		applyToolbarTheme(-1);
	}

	@Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
		// Create an ad.
		AdManager.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
	/**
	 * Both start as the same colour; applyToolbarTheme replaces them from the theme or swatch
	 * before the indicators use them.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	
	/**
	 * Works out the active colour, either from the caller or, for -1, from the toolbar theme's
	 * primary text colour. It derives the inactive colour from the theme's secondary text colour
	 * and tints every control. -1 is also the int value of opaque white 0xFFFFFFFF, so passing
	 * that colour takes the theme path. If the theme attribute is missing, activeColor keeps its
	 * previous value.
	 */
	private void applyToolbarTheme(int color) {
        if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = color;
			}
        }
        else
        	activeColor = color;
        // Without a toolbar theme, inactive equals active, so the shuffle and repeat indicators
        // look the same whether on or off.
        inactiveColor = activeColor;
        
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

    	ImageView play = (ImageView)findViewById(R.id.play);
    	if (play != null)
    		play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    	ImageView pause = (ImageView)findViewById(R.id.pause);
    	if (pause != null)
    		pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    	TextView title = (TextView)findViewById(R.id.track_title);
    	if (title != null)
    		title.setTextColor(activeColor);

    	TextView time = (TextView)findViewById(R.id.time_current);
    	if (time != null)
    		time.setTextColor(activeColor);

    	ImageView prev = (ImageView)findViewById(R.id.prev);
    	if (prev != null)
    		prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    	ImageView next = (ImageView)findViewById(R.id.next);
    	if (next != null)
    		next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    	// Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
    	// updateRepeatIndicator set their real state once the service connects.
    	ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
    	if (shuffle != null)
    		shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    	ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
    	if (repeat != null)
    		repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    	TextView duration = (TextView)findViewById(R.id.time_total);
    	if (duration != null)
    		duration.setTextColor(activeColor);
	}
	
	/**
	 * bindRequested covers the time between bindService and the connection callback, so onStart
	 * does not bind twice and onStop still unbinds a pending bind.
	 */
	private boolean bindRequested = false;
	private boolean serviceBound = false;

    /**
     * Reconciles the service's playlist with the screen's. If the service holds the same non-empty
     * playlist, the screen adopts the service's instance so both share one current index and
     * state. If the service has none, it receives the screen's list. A different non-empty service
     * playlist is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
	    
    	@Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
	        // The binder is expected to be the app's ServiceBinder, which holds the service behind
	        // a get() call.
	        audioService = (AudioService) ((ServiceBinder) service).service.get();

	        serviceBound = true;
                
	        updatePlayerControls();
	        
            // A paused track of this playlist makes its time start blinking as soon as the screen
            // reconnects.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
            	startTimeBlink();
            
            if (playlist != null && audioService != null) {
            	Playlist serviceList = audioService.getPlaylist();
            	
            	// A null or empty service playlist counts as no playlist, so the screen's list is
            	// handed over with auto-play off.
            	if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
		            	playlist = serviceList;
		            	audioService.startPosition = 0;
		            	audioService.setAutoPlay(false);
				        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				        if (adapter != null)
				            adapter.setPlaylist(serviceList);
					}
            	}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
	            	audioService.setAutoPlay(false);
				}
				// An explicit AutoPlayTrack from the intent takes priority over pendingAutoPlay.
				// Both are cleared so the track starts only once. As in refreshList, it never
				// interrupts playback.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped()
							|| (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))
						playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
            }
            // The indicators are refreshed from the stored modes whether or not a playlist was
            // reconciled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
	        serviceBound = false;
	    }

    };

	private boolean cacheBound;
	
	/**
	 * On connect the cache service is pointed at the shared cache file, the local records are
	 * merged in, and a fresh CacheSyncTask is started against the current playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

    	@Override
	    public final void onServiceConnected(ComponentName name, IBinder service) {
	        audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();

	        cacheBound = true;
	        
	        audioCacheService.selectFile(CACHE_FILE_NAME);
	        audioCacheService.loadAndMerge(LOCAL_CACHE_FILE_NAME);

	        // brings the cache records in line with the files and the player
	        if (cacheTask != null)
	        	cacheTask.cancel(true);
	        cacheTask = new CacheSyncTask();
	        cacheTask.execute();
	    }

	    @Override
	    public final void onServiceDisconnected(ComponentName name) {
	        cacheBound = false;
	        cacheTaskHolder = null;
	    }

	};
	
	@Override
	protected void onStart() {
	    super.onStart();

	    playerType = PodcastPreferences.getPlayerType(this);

	    if (!serviceBound && !bindRequested) {
	        bindRequested = true;
            // The START action and a PLAYER_TYPE of 0 go with the bind intent; BIND_AUTO_CREATE
            // creates the service if needed.
            Intent startIntent = new Intent("com.mivorio.dev391844.app461738.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
	        bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
	    }

	    // the cache service stays bound while the activity is started
	    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        
	    if (audioServiceReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev391844.app461738.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev391844.app461738.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null)
	        	broadcastManager.registerReceiver(audioServiceReceiver, filter);
	    }
	    
	    if (setRingtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev391844.app461738.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null)
	        	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
	    }
	    
	    if (playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null)
	    		broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	    }

        // This runs before the connection callback, so it uses the reference kept from before
        // onStop, or shows the stopped state when there is none.
        updatePlayerControls();
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    savePlaybackState();
        configurationRetained = false;
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	private boolean configurationRetained;

	/**
	 * Set while a configuration change is retaining state; onPause clears it again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    this.configurationRetained = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onStop() {
	    super.onStop();
	    
		// On stop, an expandable playlist is saved unless the manager is saving or expanding.
		if (playlistExpandable && !Audio61095_PlaylistManager.isSaving(this))
    		savePlaylist();

	    if (cacheTask != null) {
	    	cacheTask.cancel(true);
	    	cacheTask = null;
	    }
	    
	    // A bind still pending, or a connection lost, is unbound too.
	    if (serviceBound || bindRequested) {
	        unbindService(audioConnection);
	        serviceBound = false;
	        bindRequested = false;
	    }
	    // The cache service is bound on every onStart, so it is unbound here without a check.
	    unbindService(cacheConnection);
	    cacheBound = false;
	    if (audioServiceReceiver != null) {
	        broadcastManager.unregisterReceiver(audioServiceReceiver);
	        audioServiceReceiver = null;
	    }
	    if (setRingtoneReceiver != null) {
	    	broadcastManager.unregisterReceiver(setRingtoneReceiver);
	    	setRingtoneReceiver = null;
	    }
	    if (playlistManagerReceiver != null) {
	    	broadcastManager.unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
	    }
	    // Clearing seekBar also stops progressUpdater at its next tick, since it returns when the
	    // bar is null.
	    titleView = null;
	    seekBar = null;
        stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
	    audioService = null;
	    // The blink timer would otherwise tick on, and hold the screen, after it is gone.
	    blinker.stop();
	    super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {}
	
	@Override
	protected void onRestart() {
	    super.onRestart();
	    if (playlistExpandable) {
		    AdManager.refresh();
			PlaylistStatus status = Audio61095_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
	    }
	}
		
	/**
	 * Re-reads the seek bar and shows either the service's live position or a reset state. It is
	 * live only when the service holds this playlist. Otherwise the bar is disabled, times read
	 * 0:00, the title shows no_track, the blink stops and the rows are redrawn.
	 */
	private void updatePlayerControls() {
		
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
			return;
			
		if (audioService != null && isPlayingThisPlaylist()) {
			seekBar.setEnabled(true);
	        // Duration and position are read only from a prepared player. A position of -1 shows
	        // 0:00 with the bar at 0, and a duration of -1 shows 0:00 as the total.
	        if (audioService.isPrepared()) {
	        	seekBar.setMax(audioService.getDuration());
	        	// The service's now-playing text replaces the title only when no title view is
	        	// cached yet or the current title is empty or no_track, so error and status texts
	        	// set earlier stay.
	        	if (this.titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
	        		setTitle(audioService.getNowPlayingText());
	            int pos = audioService.getCurrentPosition();
	            String timeText;
	            if (pos != -1) {
	            	seekBar.setProgress(pos);
	            	timeText = TimeFormat.format(pos);
	            }
	            else {
	            	seekBar.setProgress(0);
	            	timeText = "0:00";
	            }
                setCurrentTime(timeText);
	            pos = audioService.getDuration();
	            timeText = (pos != -1 ? TimeFormat.format(pos) : "0:00");
                setTotalTime(timeText);
                // progressUpdater is scheduled only while playing; it keeps rescheduling itself
                // every 1000 ms until playback stops.
                if (audioService.isPlaying())
                	seekBar.postDelayed(progressUpdater, 1000);
	        }
	        else {
	        	seekBar.setProgress(0);
	        }
	        // User drags update the time label at once, but seek the player only when the service
	        // still holds this playlist.
	        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }

	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }

	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	                if (fromUser) {
	                	if (audioService != null) {
		                	if (isPlayingThisPlaylist())
		                		audioService.seekTo(progress);
		                    String timeText = TimeFormat.format(progress);
                            setCurrentTime(timeText);
	                	}
	                }
	            }

	        });
	        updatePlayPauseButtons(audioService.isPlaying());
		}
		else {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
	        updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitle(getString(R.string.no_track));
	        stopTimeBlink();
            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
            if (adapter != null)
            	adapter.notifyDataSetChanged();
		}
	}
    
    /**
     * Exactly one of the two buttons is visible. Pause shows only when playback is running and the
     * service holds this playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean start) {
    	boolean playPauseVisible = start && isPlayingThisPlaylist();
		if (play == null)
			play = (ImageButton) findViewById(R.id.play);
		if (play != null) {
			if (playPauseVisible)
				play.setVisibility(View.GONE);
			else
				play.setVisibility(View.VISIBLE);
		}
		if (pause == null)
			pause = (ImageButton) findViewById(R.id.pause);
		if (pause != null) {
			if (playPauseVisible)
				pause.setVisibility(View.VISIBLE);
			else
				pause.setVisibility(View.GONE);
		}
	}

    @Override
    public final void onItemClick(int index) {
    	if (index < 0)
    		return;
    	playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, then asks the service to play that row. With no adapter item
     * or no service, only the index moves. After the play intent, the service is bound if needed;
     * otherwise the controls refresh at once.
     */
    private void playTrack(int index) {
    	if (playlist != null)
    		playlist.setCurrentIndex(index);
    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null && audioService != null) {
        	audioService.setPlaylist(playlist);
        	audioService.startPosition = 0;
        	audioService.setAutoPlay(false);
	        Intent it = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            it.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", index);
            startService(it);
            // Dropping the cached title view makes the next setTitle look the view up again.
            titleView = null;
			// bind to the service if not already bound
			if (!serviceBound) {
	            bindRequested = true;
				bindService(it, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlayerControls();
        }
    }
    
    @Override
	public void onClick(View v) {
		if (v == null)
			return;
		int id = v.getId();
		if (id == R.id.play) {
					if (audioService != null) {
						audioService.setPlaylist(playlist);
			        	audioService.startPosition = 0;
			            Intent it = new Intent(audioService.getPlayAction(), null, this , audioService.getClass());
			            it.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			            it.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
						startService(it);

			            getEventName();
			            getActivityTitleForAnalytics();
					}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
	            Intent it = new Intent(audioService.getPauseAction(), null, this , audioService.getClass());
				startService(it);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
	            Intent it = new Intent(audioService.getStopAction(), null, this , audioService.getClass());
				startService(it);
			}
		}
		else if (id == R.id.prev) {
			if (isPlayingThisPlaylist()) {
                Intent it = new Intent(audioService.getPreviousAction(), null, this , audioService.getClass());
				startService(it);
			}
			else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
                Intent it = new Intent(audioService.getNextAction(), null, this , audioService.getClass());
				startService(it);
			}
			else {
				if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.PlaybackOrder shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.PlaybackOrder.SEQUENTIAL)
				setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the service position into the bar and time label and reposts itself every 1000 ms
	 * while the service reports playing. It ends as soon as playback stops, the seek bar has been
	 * cleared, or the service is null.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar == null)
					return;
	            int pos = audioService.getCurrentPosition();
	            if (pos != -1) {
	            	seekBar.setProgress(pos);
	                String timeText = TimeFormat.format(pos);
	                setCurrentTime(timeText);
	            }
	            else {
	            	seekBar.setProgress(pos);
	                String timeText = "0:00";
		            setCurrentTime(timeText);
	            }
	            if (audioService.isPlaying())
	            	seekBar.postDelayed(progressUpdater, 1000);
			}
		}
		
	};
	
	/**
	 * Result path for live-stream metadata. The fetch state is cleared at once on the calling
	 * thread, and the dialog work is posted to the UI handler. With no or empty stream info only
	 * the item title is shown. Otherwise the song title goes under the item title and the server
	 * figures fill the shoutcast section. For example, item "Radio" and song "Tune" give "Radio",
	 * two line separators, then "Tune".
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		infoTask = null;
		pendingItem = null;
		if (handler != null)
			handler.post(new Runnable() {
	
				@Override
				public final void run() {
					removeDialog(DLG_METADATA_PROGRESS);
					
	        		String lineSep = System.getProperty("line.separator");
	        		
					// The identity comparison treats the shared StreamInfo.empty() value, which
					// the caller passes for a stream that already failed, the same as a missing
					// result.
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
	            		trackInfoTitle = item.title;
	            		trackInfoShoutcast = "";
					}
					else {
						String str = streamInfo.getSongTitle();
	            		trackInfoTitle = (str.length() > 0 ? (item.title + lineSep + lineSep + str) : item.title);
		        		
	            		str = "";
						
	            		// Any non-zero serverStatus counts as online.
	            		str += getString(streamInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
	            		// Each figure goes into its own formatted resource string on a new line.
	            		// The current-listeners line carries both the current and the unique
	            		// count.
	            		str += lineSep + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners);
	            		str += lineSep + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners);
	            		str += lineSep + getString(R.string.metadata_max_listeners, streamInfo.maxListeners);
						
	            		str += lineSep + getString(R.string.metadata_bitrate, streamInfo.bitrate);

	            		trackInfoShoutcast = str;
					}

		    		// Stream metadata has no artist, album or year, so those sections are hidden,
		    		// and the description comes from the playlist item.
		    		trackInfoArtist = "";
		    		trackInfoAlbum = "";
		    		trackInfoYear = "";
		    		trackInfoDescription = item.description;

	        		trackInfoScrollY = 0;
		    		showingTrackInfo = true;
		            showDialog(DLG_TRACK_INFO);
		            isNewUrl(item.uri);
				}
	
			});
	}

	/**
	 * The info helpers call this first: like showTrackInfo, it forgets the finished fetch, so a save
	 * in between does not restore it.
	 */
	static void resetTrackInfo(Audio61095 outer) {
		outer.infoTask = null;
		outer.pendingItem = null;
	}

	/**
	 * The info helpers call this once the fields hold the new track: an info view already built
	 * shows them, from its top.
	 */
	static void prepareTrackInfo(Audio61095 outer) {
		outer.trackInfoScrollY = 0;
		if (outer.trackInfoView != null) {
			TrackInfoDialog.fill(outer.trackInfoView, outer.trackInfoTitle, outer.trackInfoArtist, outer.trackInfoAlbum,
					outer.trackInfoYear, outer.trackInfoShoutcast, outer.trackInfoDescription);
			TrackInfoDialog.scrollToTop(outer.trackInfoView);
		}
	}

	/**
	 * Lets the static helper classes stop the paused-time blink, which is private to the activity.
	 */
	static void stopTitleBlink(Audio61095 outer) {
		outer.stopTimeBlink();
	}

    /**
     * One checker is shared by every instance of this screen.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	private static boolean standardMenu = true;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
	    	MenuItem share = menu.findItem(R.id.share);
	    	if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
        }
        else
        	menu.removeItem(R.id.share);
        
        if (needRefreshAction) {
        	refreshItem = menu.findItem(R.id.refresh);
        	// startRefreshAnimation now sees a non-null refreshItem, so it expands the item and
        	// clears progressPending.
        	if (progressPending)
        		startRefreshAnimation();
        }
        else {
        	refreshItem = null;
        	menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        
		case DLG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
    	        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
    	        if (titleText != null)
    	        	titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? 
    	        			trackInfoTitle : getString(R.string.track_has_no_title));

    	        View label = trackInfoView.findViewById(R.id.artist_heading);
    	        View line = trackInfoView.findViewById(R.id.artist_line);
    		    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
    	        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
    	        	if (label != null)
    	        		label.setVisibility(View.VISIBLE);
    	        	if (line != null)
    	        		line.setVisibility(View.VISIBLE);
    	        	if (text != null) {
	    		    	text.setText(trackInfoArtist);
        	        	text.setVisibility(View.VISIBLE);
    	        	}
    	        }
    	        else {
    	        	if (label != null)
    	        		label.setVisibility(View.GONE);
    	        	if (line != null)
    	        		line.setVisibility(View.GONE);
    	        	if (text != null)
        	        	text.setVisibility(View.GONE);
    	        }

    	        label = trackInfoView.findViewById(R.id.album_heading);
    	        line = trackInfoView.findViewById(R.id.album_line);
    		    text = (TextView)trackInfoView.findViewById(R.id.album_text);
    	        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
    	        	if (label != null)
    	        		label.setVisibility(View.VISIBLE);
    	        	if (line != null)
    	        		line.setVisibility(View.VISIBLE);
    	        	if (text != null) {
	    		    	text.setText(trackInfoAlbum);
        	        	text.setVisibility(View.VISIBLE);
    	        	}
    	        }
    	        else {
    	        	if (label != null)
    	        		label.setVisibility(View.GONE);
    	        	if (line != null)
    	        		line.setVisibility(View.GONE);
    	        	if (text != null)
        	        	text.setVisibility(View.GONE);
    	        }

    	        label = trackInfoView.findViewById(R.id.year_heading);
    	        line = trackInfoView.findViewById(R.id.year_line);
    		    text = (TextView)trackInfoView.findViewById(R.id.year_text);
    	        if (trackInfoYear != null && trackInfoYear.length() > 0) {
    	        	if (label != null)
    	        		label.setVisibility(View.VISIBLE);
    	        	if (line != null)
    	        		line.setVisibility(View.VISIBLE);
    	        	if (text != null) {
	    		    	text.setText(trackInfoYear);
        	        	text.setVisibility(View.VISIBLE);
    	        	}
    	        }
    	        else {
    	        	if (label != null)
    	        		label.setVisibility(View.GONE);
    	        	if (line != null)
    	        		line.setVisibility(View.GONE);
    	        	if (text != null)
        	        	text.setVisibility(View.GONE);
    	        }

    	        label = trackInfoView.findViewById(R.id.shoutcast_heading);
    	        line = trackInfoView.findViewById(R.id.shoutcast_line);
    		    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    	        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
    	        	if (label != null)
    	        		label.setVisibility(View.VISIBLE);
    	        	if (line != null)
    	        		line.setVisibility(View.VISIBLE);
    	        	if (text != null) {
	    		    	text.setText(trackInfoShoutcast);
        	        	text.setVisibility(View.VISIBLE);
    	        	}
    	        }
    	        else {
    	        	if (label != null)
    	        		label.setVisibility(View.GONE);
    	        	if (line != null)
    	        		line.setVisibility(View.GONE);
    	        	if (text != null)
        	        	text.setVisibility(View.GONE);
    	        }

    	        label = trackInfoView.findViewById(R.id.description_heading);
    	        line = trackInfoView.findViewById(R.id.description_line);
    		    text = (TextView)trackInfoView.findViewById(R.id.description_text);
    	        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
    	        	if (label != null)
    	        		label.setVisibility(View.VISIBLE);
    	        	if (line != null)
    	        		line.setVisibility(View.VISIBLE);
    	        	if (text != null) {
	    		    	text.setText(trackInfoDescription);
        	        	text.setVisibility(View.VISIBLE);
    	        		// The scroll is posted so it runs after the dialog is laid out; a scrollTo
    	        		// before layout has no content height to scroll into. The saved offset is
    	        		// only restored when a description is shown.
    	        		final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
    	    	        if (scrollView != null)
    	    		    	scrollView.post(new Runnable() {
    	    	        	    @Override
    	    	        	    public final void run() {
    	    						scrollView.scrollTo(0, trackInfoScrollY);
    	    	        	    }
    	    	        	});
    	        	}
    	        }
    	        else {
    	        	if (label != null)
    	        		label.setVisibility(View.GONE);
    	        	if (line != null)
    	        		line.setVisibility(View.GONE);
    	        	if (text != null)
        	        	text.setVisibility(View.GONE);
    	        }
            }
        	break;

		case DLG_METADATA_PROGRESS:
        	final AudioItem item = pendingItem;
        	// With nothing to fetch, the dialog is removed on a later pass instead of here, while
        	// it is still being prepared.
        	if (item == null) {
				if (handler != null)
					handler.post(new Runnable() {

						@Override
						public final void run() {
							removeDialog(DLG_METADATA_PROGRESS);
						}
						
					});
				return;
        	}
        	// Live streams go to StreamMetadataTask unless the URL failed before; a failed URL
        	// shows the plain item info through StreamInfo.empty().
        	if (item.type.isLiveStream()) {
        		if (isNewUrl(item.uri)) {
        			pendingItem = item;
            		
        			StreamMetadataTask.ResultListener l = new StreamMetadataTask.ResultListener() {
	
		        		@Override
		        		public void onResult(StreamInfo result) {
							showTrackInfo(item, result);
		        		}
	
		        		// The failure callback clears the fetch state at once; the toast and the
		        		// dialog removal are posted to the UI handler.
		        		@Override
		        		public void onError(String url, int code) {
		        			infoTask = null;
		        			pendingItem = null;
		        			// remember the stream that gave no metadata so it is not queried again
		        			lastFailedUrl = item.uri;
		        			if (handler != null) {
		        				handler.post(new Runnable() {
	
									@Override
									public final void run() {
										Toast.makeText(Audio61095.this, R.string.metadata_unable_to_display, Toast.LENGTH_LONG).show();
										removeDialog(DLG_METADATA_PROGRESS);
									}
		        					
		        				});
		        			}
		        		}
		        	};
	            	StreamMetadataTask metadataTask = new StreamMetadataTask(l);
		        	infoTask = metadataTask;
		        	metadataTask.execute(new String[] { item.uri });
        		}
        		else
					showTrackInfo(item, StreamInfo.empty());
        	}
        	else {
    			pendingItem = item;
            	// Used by both the asset and the HTTP task. A null result is handled as a failure,
            	// and a real result fills artist, album and year from the file's tags.
            	TrackInfoListener l = new TrackInfoListener() {
		        	
	        		@Override
	        		public void onTrackInfo(final TrackInfo result) {
	        			// null: the file could not be read
	        			if (result == null) {
	        				onTaskFailed(null);
	        				return;
	        			}
	        			infoTask = null;
	        			pendingItem = null;
	        			if (handler != null)
	        				handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(DLG_METADATA_PROGRESS);
									trackInfoTitle = item.title;
									trackInfoArtist = result.artist;
									trackInfoAlbum = result.album;
									trackInfoYear = result.year;
									trackInfoShoutcast = "";
									// The file's tags carry no description; the playlist item's is shown.
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(DLG_TRACK_INFO);
								}

	        				});
	        		}
	        		
	        		public void onTaskFailed(String errMsg) {
	        			infoTask = null;
	        			pendingItem = null;
	        			if (handler != null)
	        				handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(DLG_METADATA_PROGRESS);
									Toast.makeText(Audio61095.this, R.string.metadata_unable_to_display, Toast.LENGTH_LONG).show();
								}
	        					
	        				});
	        		}

	        	};
	        	
	        	// Bundled assets are opened as a file descriptor for AssetInfoTask; any other item
	        	// is fetched over HTTP by its URI.
	        	if (item.isAsset()) {

	            	AssetInfoTask assetInfoTask = new AssetInfoTask(l);
		    		infoTask = assetInfoTask;
		            try {
    					String path = item.uri;
	    				// A lookup restored with the screen starts before its playlist is
	    				// loaded again; the folder is then the key the screen gives its playlist.
	    				String assetFolder = playlist != null ? playlist.folder
	    						: "Audio61095/playlist_461738_391844_61095";
	    				// For example, folder "Audio61095/playlist_461738_391844_61095" and uri
	    				// "a.mp3" open "Audio61095/playlist_461738_391844_61095/a.mp3". A null or
	    				// empty folder leaves the uri unchanged.
	    				if (assetFolder != null && !"".equals(assetFolder))
	    					path = assetFolder + "/" + path;
		            	AssetFileDescriptor f = getAssets().openFd(path);
						assetInfoTask.execute(new AssetFileDescriptor[] { f });
		            }
		            catch (IOException e) {
		            	e.printStackTrace();
		    			infoTask = null;
		            	pendingItem = null;
	        			if (handler != null)
	        				handler.post(new Runnable() {

								@Override
								public final void run() {
									removeDialog(DLG_METADATA_PROGRESS);
									Toast.makeText(Audio61095.this, R.string.metadata_unable_to_display, Toast.LENGTH_LONG).show();
								}
	        					
	        				});
		            }
	        	}
	        	else {
	            	HttpMetadataTask metadataTask = new HttpMetadataTask(l);
		    		infoTask = metadataTask;
	            	metadataTask.execute(new String[] { item.uri });
	        	}
        	}
        	break;
        	
        default:
        	break;
        }
    }
	
	/**
	 * True while the info dialog is up. The dialog's OK button and cancel clear it, and it is
	 * saved so recreation reopens the dialog.
	 */
	boolean showingTrackInfo;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
	        SubMenu subMenu = item.getSubMenu();
	        if (subMenu != null) {
	            MenuItem subItem = subMenu.findItem(getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
	            if (subItem != null)
	            	subItem.setChecked(true);
	        }
        }
        
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
	        SubMenu subMenu = item.getSubMenu();
	        if (subMenu != null) {
	            Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
	            switch (repeatMode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				default:
					break;
	            }
				MenuItem subItem = subMenu.findItem(id);
	            if (subItem != null)
	            	subItem.setChecked(true);
	        }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
        LayoutInflater factory;

        switch (id) {
		
        case DLG_TRACK_INFO:
	        factory = LayoutInflater.from(this);
	        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			    	@Override
			    	public final void onClick(DialogInterface dialog, int which) {
	            		showingTrackInfo = false;
			    	}
			    })
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
			    	@Override
			    	public final void onCancel(DialogInterface dialog) {
	            		showingTrackInfo = false;
			    	}
			    })
	    		.create();
        	
        case DLG_METADATA_PROGRESS:
        	ProgressDialog progressDialog = new ProgressDialog(this); 
        	progressDialog.setMessage(getString(R.string.getting_track_info)); 
        	progressDialog.setIndeterminate(true);
        	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public final void onCancel(DialogInterface dialog) {
        			// Without a running task, cancelling only closes the dialog; pendingItem and
        			// the registered dialog stay.
        			if (infoTask != null) {
        				infoTask.cancel(true);
        				infoTask = null;
        				pendingItem = null;
        				removeDialog(DLG_METADATA_PROGRESS);
        			}
				}
				
        	});
        	return progressDialog;
        	
        default:
        	return super.onCreateDialog(id);
        }
	}

	private boolean isNewUrl(String s) {
		return (s != null && !s.equals(lastFailedUrl));
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent it;
    	boolean handled = false;
    	switch (item.getItemId()) {

    	case R.id.stop:
			if (audioService != null) {
	            it = new Intent(audioService.getStopAction(), null, this , audioService.getClass());
				startService(it);
			}
			handled = true;
    		break;
    		
	    	case R.id.goto_current_track:
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    		handled = true;
	    		break;
	    	
	    	// The shuffle entries apply the mode but leave handled false, so the superclass also
	    	// receives them.
	    	case R.id.shuffle_mode_on:
	    		setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
	    		handled = false;
	    		break;
	    	
	    	case R.id.shuffle_mode_off:
	    		setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
	    		handled = false;
	    		break;
	    	
	    	case R.id.repeat_mode_all:
	    		// Without a playlist the repeat entries change nothing and fall through to the
	    		// superclass.
	    		handled = playlist != null;
	    		if (handled)
	    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	    		break;
	    		
	    	case R.id.repeat_mode_off:
	    		handled = playlist != null;
	    		if (handled)
	    			setRepeatMode(Playlist.RepeatMode.OFF, null);
	    		break;
	    	
	    	case R.id.repeat_mode_single:
	    		handled = playlist != null;
	    		if (handled)
	    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	    		break;
	    		
	    	case R.id.share:
				String extraString = "";
	    		// A prepared service supplies the now-playing text, with the stream URI added for
	    		// web links. Otherwise the local current item is described. If both give nothing,
	    		// the text names the app.
	    		if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						extraString = getString(R.string.listening_to, title);
		            AudioItem audioItem = audioService.getCurrentItem();
		            if (audioItem != null) {
			            if (audioItem.isWebLink()) {
			            	if (extraString.length() > 0)
			            		extraString += " ";
			            	extraString += audioItem.uri;
			            }
		            }
	    		}
	    		else if (playlist != null && playlist.getCurrentIndex() != -1)
					extraString = describeNowPlaying(playlist.getCurrentItem());
	    		if (extraString.length() == 0)
	    			extraString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
	            it  = new Intent(Intent.ACTION_SEND);
	            it.setType("text/plain");
	            it.putExtra(Intent.EXTRA_TEXT, extraString);
	            startActivity(it);
				handled = true;
	            break;
	    	
	    	case R.id.refresh:
	    	    // The list position and playback state are saved before the expansion replaces the
	    	    // playlist.
	    	    savePlaybackState();
	    	    expandPlaylist();
	    	    getEventName();
	    	    getActivityTitleForAnalytics();
				handled = true;
	            break;

	    	default:
	    		break;
	    	}
    	
    	if (!handled)
    		if (super.onOptionsItemSelected(item))
    			return true;
    	
		return handled;
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_PERMISSION_SETTINGS) {
        	if (canWriteSettings()) {
        		if (permissionRequestCode != -1 && pendingTrackIndex != -1)
        			applySoundWithPermission(permissionRequestCode, pendingTrackIndex);
        	}
        	else {
        		permissionRequestCode = -1;
        		pendingTrackIndex = -1;
        	}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A String argument picks this overload over Activity.setTitle(CharSequence), because String
     * is the more specific type. It records statusText and writes to the track title view, not the
     * toolbar.
     */
    private void setTitle(String title) {
    	statusText = title;
        if (this.titleView == null)
        	this.titleView = (TextView)findViewById(R.id.track_title);
        if (this.titleView != null)
        	this.titleView.setText(title);
	}

	/**
	 * The time views are looked up once and cached; unlike titleView, they are not cleared in
	 * onStop.
	 */
	private void setCurrentTime(String time) {
        if (this.currentTimeView == null)
        	this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null)
        	this.currentTimeView.setText(time);
	}
    
	private void setTotalTime(String time) {
        if (totalTimeView == null)
        	totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
        	totalTimeView.setText(time);
	}

	/**
	 * Applies the order to the local list, shuffling it when turned on, and to the service's list.
	 * It updates the indicator and saves the mode's name with commit, which writes synchronously.
	 * A null or empty toast shows nothing.
	 */
	private void setShuffleMode(Playlist.PlaybackOrder mode, String toast) {
		if (playlist != null) {
			playlist.playbackOrder = mode;
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = (audioService != null ? audioService.getPlaylist() : null);
		if (serviceList != null) {
			serviceList.playbackOrder = mode;
			// The service list is reshuffled only when hasSameOrder says it does not share the
			// local list's order, which was just shuffled. Without a local list it is always
			// reshuffled.
			if (mode == Playlist.PlaybackOrder.SHUFFLE)
				if (playlist != null ? !serviceList.hasSameOrder(playlist) : true)
					serviceList.shuffle();
		}
        updateShuffleIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

    /**
     * Sequential resets the icon and uses the inactive tint; shuffle keeps the current icon and
     * uses the active tint.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder shuffleMode) {
        ImageButton img = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (img == null)
        	return;
        int filterColor;
        switch (shuffleMode) {
        case SEQUENTIAL:
            img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            filterColor = inactiveColor;
        	break;
        case SHUFFLE:
            filterColor = activeColor;
        	break;
        default:
            img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        	return;
        }
        img.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }
    
	/**
	 * Applies the mode to the service and the local list, updates the indicator and saves the
	 * mode's name in the same preferences as the shuffle order.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
        updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}
	
    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint set by the closing setColorFilter
     * call.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView)findViewById(R.id.indicator_repeat);
        if (img == null)
        	return;
        int filterColor;
        switch (repeatMode) {
        case OFF:
            img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            filterColor = inactiveColor;
        	break;
        case ONE_TRACK:
            img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            filterColor = activeColor;
        	break;
        case ALL_TRACKS:
            img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			img.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
            filterColor = activeColor;
        	break;
        default:
            img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        	return;
        }
        img.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item. With a title, any artist, album and year go in
     * parentheses in that order, comma-separated, and web links get their URI appended after a
     * space. Without a title the URI alone is used. For example, title "Song", artist "A", no
     * album and year "1999" give "Song (A, 1999)". The result is passed through the listening_to
     * string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
		String suffix = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean artistOrAlbumOrYear = (artist != null && artist.length() > 0);
				boolean albumOrYear = (album != null && album.length() > 0);
				boolean yearPresent = (year != null && year.length() > 0);
				if (artistOrAlbumOrYear || albumOrYear || yearPresent) {
					suffix = title + " (";
					if (artistOrAlbumOrYear) {
						suffix += artist;
						if (albumOrYear)
							suffix += ", " + album;
						if (yearPresent)
							suffix += ", " + year;
					}
					else if (albumOrYear) {
						suffix += album;
						if (yearPresent)
							suffix += ", " + year;
					}
					else if (yearPresent)
						suffix += year;
					suffix += ")";
				}
				else
					suffix = title;
				if (audioItem.isWebLink()) {
					if (suffix.length() > 0)
						suffix += " ";
					suffix += audioItem.uri;
				}
			}
			else {
				String path = audioItem.uri;
				if (path != null && path.length() > 0)
					suffix = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, suffix);
    }
    
	/**
	 * Reuses one Toast instance and only swaps its text, so repeated messages update that toast
	 * instead of creating new ones. Null or empty text shows nothing.
	 */
	private void showToast(String message) {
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
	 * True when the service's current playlist is the same playlist as the screen's, whether or
	 * not it is playing. It is false whenever either side is null.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false);
	}
	
	/**
	 * Below API 23 no runtime check exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
    	boolean canWrite = true;
    	if (Build.VERSION.SDK_INT >= 23)
    		canWrite = Settings.System.canWrite(this);
    	return canWrite;
	}
	
	/**
	 * Remember which sound type (1 to 3, matching the menu group ids) and which track wait for a
	 * permission answer; -1 means none. Every outcome path resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		Playlist list = this.playlist;
		if (list == null || !list.isValidIndex(index))
			return;
		AudioItem audioItem = list.getItem(index);
		// menu group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (ringtoneEnabled && isNonGsmPhone())
			menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int index = item.getItemId();
        if (index == -1)
        	return super.onContextItemSelected(item);
        
        int group = item.getGroupId();
        
        Intent it = null;

        switch (group) {
        
        case 1:
            if (ringtoneEnabled) {
            	if (canWriteSettings())
            		applySoundWithPermission(1, index);
            	else
            		requestWriteSettingsPermission(1, index);
				return true;
            }
            break;
        	
        case 2:
            if (notificationEnabled) {
            	if (canWriteSettings())
            		applySoundWithPermission(2, index);
            	else
            		requestWriteSettingsPermission(2, index);
				return true;
            }
        	break;

        case 3:
            if (alarmEnabled) {
            	if (canWriteSettings())
            		applySoundWithPermission(3, index);
            	else
            		requestWriteSettingsPermission(3, index);
				return true;
            }
        	break;

        case 4:
            if (shareEnabled) {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						String extraString = describeNowPlaying(audioItem);
			    		if (extraString.length() == 0)
			    			extraString = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			            it  = new Intent(Intent.ACTION_SEND);
			            it.setType("text/plain");
			            it.putExtra(Intent.EXTRA_TEXT, extraString);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	            if (it != null) {
	            	startActivity(it);
					return true;
	            }
			}
        	break;
        	
        case 6:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					// Setting pendingItem before showDialog is what makes onPrepareDialog start
					// the fetch for this item.
					pendingItem = audioItem;
					showDialog(DLG_METADATA_PROGRESS);
				}
			}
			return true;

        default:
        	switch (group) {
        	
	        	case 11:
	        		if (playlist != null) {
	        			AudioItem audioItem = playlist.getItem(index);
	        			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
	    	        		// Builds a play intent for the track carrying playlist id, manager
	    	        		// prefix, title and a pending reload intent for the playlist file. The
	    	        		// cache service gets it to fire after downloading. Fresh request codes
	    	        		// from IdGenerator keep these PendingIntents distinct, because equal
	    	        		// intents with equal codes would be merged into one.
	    	        		int requestCode = IdGenerator.next();
	    	        		Playlist list = this.playlist;
	    	                String title = audioItem.title;
	    	        		
	    		            it = new Intent(ACTION_PLAY, null, this, AudioService.class);
	    		            it.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", index);
	    		            it.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
	    		            if (list != null) {
	    		                it.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_ID", list.id);
	    		            }
	    		            it.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_MANAGER_PREFIX", Audio61095_PlaylistManager.getPrefix());
	    	                if (title != null && !title.isEmpty())
	    		            	it.putExtra("com.mivorio.dev391844.app461738.extra.TITLE", title);
	    		            Intent itm = Audio61095_PlaylistManager.createLoadIntent(this, "Audio61095_playlist.json");
	    			        it.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), itm, 0));
	    					PendingIntent playIntent = PendingIntent.getService(this, requestCode, it, 0);

	    					if (playIntent == null) {
	    						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
	    						return true;
	    					}
	    					// A bound cache service is called directly; otherwise a DOWNLOAD
	    					// intent carries the same URI and auto-play intent.
	    					if (audioCacheService != null) {
                            	audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
	    					}
	    					else {
	    		            	it = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
	    		            	it.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", audioItem.uri);
	    		            	it.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", true);
	    		            	it.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY_INTENT", playIntent);
	    			            startService(it);
	    					}
	    					// This break is the only route from group 11 to the analytics calls
	    					// after the inner switch; every other path returns true first.
	    					break;
	        			}
	        		}
	        		return true;
	        	
	        	case 12:
	        		if (playlist != null) {
	        			AudioItem audioItem = playlist.getItem(index);
	        			if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
					    	if (audioCacheService != null) {
					    		audioCacheService.downloadFile(audioItem.uri);
								return true;
					    	}
		    		    	it = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						    it.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", audioItem.uri);
						    it.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", false);
						    startService(it);
					    	return true;
	        			}
	        		}
	        		return true;
	        	
	        	case 13:
	        		if (playlist != null && audioCacheService != null) {
	        			AudioItem audioItem = playlist.getItem(index);
	        			if (audioItem != null) {
	        				audioCacheService.cancelDownload(audioItem.uri);
							return true;
	        			}
	        		}
	        		return true;
					
		        case 14:
		        case 15:
		        	playTrack(index);
		        	break;
					
		        case 16:
					// pause the track if it is the current track of the playing playlist
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	                	audioService.startPosition = 0;
	                	audioService.setAutoPlay(false);
	                	it = new Intent(audioService.getPauseAction(), null, this , audioService.getClass());
						startService(it);
						return true;
					}
					return true;
					
		        case 17:
		        	// stop the track if it is the current track of the playing playlist
		        	if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			        	audioService.startPosition = 0;
	                	audioService.setAutoPlay(false);
			            it = new Intent(audioService.getStopAction(), null, this , audioService.getClass());
						startService(it);
						return true;
					}
		        	return true;
		        	
		        case 18:
		        	// reset the saved progress of the track
		        	if (audioService != null && playlist != null) {
		        		boolean updated = false;
		        		if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
		    				audioService.startPosition = 0;
		                	audioService.setAutoPlay(false);
		    				audioService.seekTo(0);
		    				if (audioCacheService != null)
		    					audioCacheService.updateProgress(playlist.getTrackUri(index), 0);
		    				updated = true;
		        		}
	        			else if (audioCacheService != null) {
	    					audioCacheService.updateProgress(playlist.getTrackUri(index), 0);
	    					updated = true;
	        			}
			            if (updated) {
				            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
			            	if (adapter != null) {
				            	adapter.notifyDataSetChanged();
				            	return true;
			            	}
			            }
		        	}
		        	return true;

		        // Deletes the cached copy through the bound service, or through a DELETE intent
		        // when it is not bound.
		        case 19:
		        	if (playlist != null) {
		        		AudioItem audioItem = playlist.getItem(index);
		        		if (audioItem != null) {
		        			if (audioCacheService != null) {
		        				audioCacheService.deleteCachedFile(audioItem.uri);
								return true;
		        			}
			            	it = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
			            	it.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", audioItem.uri);
			            	startService(it);
			            	return true;
		        		}
		        	}
		        	return true;
					
	            default:
	            	return super.onContextItemSelected(item);
        	}
        	getEventName();
        	getActivityTitleForAnalytics();
        	return true;
        }

        // Reached when an enabled check or the share fails; the item still counts as consumed.
        return true;
    }

	/**
	 * Only the ringtone, notification and alarm types are valid; any other value throws, and every
	 * caller maps the codes 1 to 3 to these three types.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	    return getString(resId);
	}

	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case 1:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        	break;
        case 2:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
           	break;
        case 3:
        	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        		setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
           	break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
		pendingTrackIndex = -1;
    }

	/**
	 * Stores the request, then asks for confirmation. OK opens the system write-settings screen
	 * for this package, and onActivityResult resumes from there. Cancel, the other button or
	 * dismissing the dialog drops the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// This intent takes us directly to our app settings screen, gives user choice to enable
					Intent it = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				  	// The "package:" URI points the settings screen at this one app.
				  	it.setData(Uri.parse("package:com.mivorio.dev391844.app461738"));
					startActivityForResult(it, REQ_PERMISSION_SETTINGS);
					return;
				default:
					// the cancel button and others
					break;
				}
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}, new DialogInterface.OnCancelListener() {
			
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}

		});
	}

	/**
	 * Applies the sound once external-storage writing is granted. Without it, a rationale dialog
	 * or the system prompt asks first, under the same code, and onRequestPermissionsResult
	 * finishes the job. With it, code 1 sets the ringtone, 2 the notification sound and 3 the
	 * alarm sound, and the pending state is cleared.
	 */
	private void applySoundWithPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// just show the permission dialog
							ActivityCompat.requestPermissions(Audio61095.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					                permissionRequestCode);
							return;
						default:
							// the cancel button and others
							break;
						}
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}, new DialogInterface.OnCancelListener() {
					
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}

				});
				return;
			}
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
			return;
		}
		switch (requestCode) {
		case 1:
			setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * Both buttons share one listener, which tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener callBack, DialogInterface.OnCancelListener onCancel) {
		DialogInterface.OnClickListener listener = callBack;
		new AlertDialog.Builder(this).setMessage(message)
	    .setPositiveButton(android.R.string.ok, listener)
	    .setNegativeButton(android.R.string.cancel, listener)
	    .setOnCancelListener(onCancel)
	    .create()
	    .show();
	}

	/**
	 * Hands the track to SetRingtoneService only when external storage is mounted, the playlist
	 * exists and the index is valid. The item must not be a live stream, and a ringtone also needs
	 * isNonGsmPhone to be true. Each refusal shows its own toast. The playlist folder is sent too
	 * so the service can find the file.
	 */
	private void setRingtone(int itemIndex, int soundType) {
		String curExternalStorageState = Environment.getExternalStorageState(); 
		if (!Environment.MEDIA_MOUNTED.equals(curExternalStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}
		Playlist list = playlist;
		if (list == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = (list.isValidIndex(itemIndex) ? list.getItem(itemIndex) : null);
		if (audioItem != null) {
			if (audioItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
				return;
			}
			else if (!isNonGsmPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				return;
			}
			else {
			    Intent actionUri = new Intent(Audio61095.this, SetRingtoneService.class);
		        actionUri.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_ITEM", audioItem);
		        actionUri.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_FOLDER", list.folder);
		        actionUri.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_TYPE", soundType);
		        startService(actionUri);
			}
		}
		else 
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	}
    
	/**
	 * Writes the first fully visible row (0 when there is none), the player state name and the
	 * current track index to the activity's own preferences file. refreshList reads listIndex back
	 * from the same file.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					Playlist list = this.playlist;
					if (list != null) {
						editor.putString("playerState", list.playerState.name());
						editor.putInt("currentTrack", list.getCurrentIndex());
					}
					editor.commit(); 
				}
			}
		}
	}

	@Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    	if (swatchColor != -1) {
    		toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            layout.setBackgroundColor(toolbarColor);
    	}
    	applyToolbarTheme(textColor);
    }

	/**
	 * Every broadcast is ignored unless the service holds this playlist. State changes set the
	 * buttons, blink, progress and title, then redraw the rows. Position, now-playing text and
	 * error broadcasts update only their own views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
	    
		@Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;
	        
	        if ("com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED".equals(action)) {
	        	String state = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.STATE");
	        	intent.getIntExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant, since valueOf accepts nothing
                // else.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                    	if (audioService != null)
	            			setTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
	            		stopTimeBlink();
	            		if (seekBar != null)
	            			seekBar.setProgress(0);
	                	setCurrentTime("0:00");
                        break;
                    case Stopped:
                    	resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                    	// A stopped player blanks the title, unless it already reads no_track.
                    	if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    		setTitle("");
                        break;
                    case Playing:
                    	updatePlayerControls();
                        updatePlayPauseButtons(true);
                		stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                		startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
                if (adapter != null)
                	adapter.notifyDataSetChanged();
	        }
	        else if ("com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED".equals(action)) {
	        	if (seekBar != null) {
	        		int timeInMilliSecs = intent.getIntExtra("com.mivorio.dev391844.app461738.extra.SEEK_POSITION", 0);
	        		seekBar.setProgress(timeInMilliSecs);
	                String timeText = TimeFormat.format(timeInMilliSecs);
                    setCurrentTime(timeText);
	        	}
	        }
	        else if ("com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	        	String nowPlaying = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.NOW_PLAYING_TEXT");
	        	// Empty text shows no_track. Text that arrives after the player has stopped is
	        	// replaced with blank unless the title already reads no_track.
	        	if (nowPlaying == null || nowPlaying.length() == 0)
	        		nowPlaying = getString(R.string.no_track);
	        	else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null &&
	        			!statusText.equals(getString(R.string.no_track)))
	        		nowPlaying = "";
	    		setTitle(nowPlaying);
	        }
	        else if ("com.mivorio.dev391844.app461738.broadcast.ERROR".equals(action)) {
	            String errorMsg = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.ERROR_MESSAGE");
	            if (errorMsg != null)
		    		setTitle(errorMsg);
	        }
	    }

	}
    
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    
		@Override
	    public void onReceive(Context context, Intent intent) {
	    }

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
	    
		@Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        
	        if ("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_SET".equals(action)) {
	        }
	        else if ("com.mivorio.dev391844.app461738.SetRingtoneService.ERROR".equals(action)) {
	        }
	    }

	}

	/**
	 * Takes the manager's playlist on LOADED and EXPANDED. Before the swap it checks whether the
	 * service has no playlist or the same one, and only then hands the new list over. NOT_LOADED
	 * falls back to expanding from resources, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
	    
		@Override
	    public void onReceive(Context context, Intent intent) {
	        final String action = intent.getAction();
	        
	        if ("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	        	// Computed before playlist is replaced, because it compares the service's list
	        	// with the old screen list.
	        	boolean isPlaying = (audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false);
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist list = Audio61095_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					// The stored modes win over whatever the loaded file carries.
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					applyPlaylistState(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded list is saved back through the manager.
					savePlaylist();
					if (isPlaying) {
		        		audioService.setPlaylist(playlist);
		        		audioService.startPosition = 0;
					}
		        	updatePlayerControls();
				    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused)
		            	startTimeBlink();
				}
	        }
	        else if ("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
	        	expandPlaylist();
	        }
	        else if ("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
	        	boolean isPlaying = (audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) : false);
	        	Playlist.RepeatMode repeatMode = getRepeatMode();
	        	Playlist.PlaybackOrder shuffleMode = getShuffleMode();
				Playlist list = Audio61095_PlaylistManager.getCurrentPlaylist();
				if (list != null) {
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.playbackOrder = shuffleMode;
					applyPlaylistState(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlaying) {
		        		audioService.setPlaylist(playlist);
		        		audioService.startPosition = 0;
					}
				}
		        stopRefreshAnimation();
	        }
	        else if ("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.broadcast.ERROR".equals(action)) {
		        String status = intent.getStringExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS");
		        if (status != null) {
		        	switch (PlaylistStatus.valueOf(status)) {
		        	
		        	case ERROR_LOADING:
		        	case ERROR_SAVING:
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
     * Creates the adapter on first use, or swaps in the current playlist, then scrolls to the
     * saved position. With a service and a list, a requested AutoPlayTrack starts only if the
     * service is stopped or paused on another playlist, and is cleared either way. For example,
     * track 3 with the service paused on this same playlist is skipped and forgotten.
     */
    private void refreshList() {
    	if (recyclerView == null)
    		return;
    	boolean newAdapter = (recyclerView.getAdapter() == null);
		if (newAdapter) {
    		PlaylistAdapter itemAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio61095);
	        recyclerView.setAdapter(itemAdapter);
		}
		else {
	        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
	        if (adapter != null)
		        adapter.setPlaylist(playlist);
		}
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            	layoutManager.scrollToPosition(pos);
        }
        if (playlist != null && audioService != null) {
        	if (autoPlayTrack >= 0) {
	        	boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
		    		playTrack(autoPlayTrack);
				autoPlayTrack = -1;
        	}
        	else {
        		// Without a request nothing is cleared and the method ends here.
        		if (!pendingAutoPlay)
        			return;
	        	boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
		        if (audioService.isStopped() || (audioService.isPaused() && !isPlaying))
		    		playTrack(0);
        	}
        	pendingAutoPlay = false;
        }
	}

	/**
	 * Puts an empty playlist shell with name, modes and owner class into the manager's static
	 * slot. It then asks the manager to fill it from the four resource arrays and save the result
	 * to the JSON file. The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the
	 * refresh animation runs until then.
	 */
	private void expandPlaylist() {
		Intent actionUri = new Intent("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio61095_PlaylistManager.class);
		Playlist.PlaylistExpander ex = new Playlist.PlaylistExpander(this);
		ex.name = "Audio61095/playlist_461738_391844_61095";
		ex.expandMode = Playlist.ExpandMode.AUTOMATIC;
		ex.playbackOrder = getShuffleMode();
		ex.repeatMode = getRepeatMode();
		ex.ownerClassName = this.getClass().getName();
	    Audio61095_PlaylistManager.setCurrentPlaylist(ex.build());
        actionUri.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61095_track_files);
        actionUri.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61095_track_titles);
        actionUri.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61095_track_descriptions);
        actionUri.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61095_track_types);
        actionUri.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61095_playlist.json");
        actionUri.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionUri);
        startRefreshAnimation();
	}
	
	/**
	 * Asks the manager to read the JSON playlist if it is no older than the given age; the answer
	 * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMilliSecs) {
		Intent actionUri = new Intent("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.action.LOAD", null, this , Audio61095_PlaylistManager.class);
        actionUri.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61095_playlist.json");
        actionUri.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliSecs);
        startService(actionUri);
	}
	
	/**
	 * The SAVE intent carries only the file name, so the playlist has to be in the manager's
	 * static slot before the service starts.
	 */
	private void savePlaylist() {
		Intent actionUri = new Intent("com.mivorio.dev391844.app461738.Audio61095.PlaylistManager.action.SAVE", null, this , Audio61095_PlaylistManager.class);
        actionUri.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61095_playlist.json");
        Audio61095_PlaylistManager.setCurrentPlaylist(playlist);
        startService(actionUri);
	}
	
	// carries the playing position over from the service's playlist and hands the new list to the service
	private void applyPlaylistState(Playlist list) {
		if (audioService == null || list == null)
			return;
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null) {
			Playlist.checkState();
			// An equal list only gets the player state. A list for another playlist is not handed
			// over.
			if (!serviceList.isEqualTo(playlist)) {
				if (!serviceList.isSamePlaylist(list))
					return;
				int index = serviceList.getCurrentIndex();
				// If the service's index does not point at the item the player holds, the item is
				// searched for in the new list, first as an item and then by URI. For example, a
				// track at index 4 in the old list and at 6 in the new one ends with current index
				// 6.
				if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						index = list.indexOf(currentItem);
						if (index == -1)
							index = list.indexOfUri(currentItem.uri);
					}
					else
						index = -1;
				}
				if (list.isValidIndex(index))
					list.setCurrentIndex(index);
			}
			list.playerState = audioService.getState();
		}
		audioService.setPlaylist(list);
		audioService.startPosition = 0;
	}

	/**
	 * False without a bound cache service or with a null or empty path; otherwise checks the file
	 * at the path the service maps the name to.
	 */
	private boolean cacheFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}
    
	private void stopRefreshAnimation() {
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		progressPending = false;
	}

	/**
	 * With no refresh item yet, the request is kept in progressPending; with one, it expands and
	 * any pending request is cleared.
	 */
	private void startRefreshAnimation() {
		progressPending = (refreshItem != null ? false : true);
		if (refreshItem != null)
			MenuItemCompat.expandActionView(refreshItem);
	}

	private int autoPlayTrack = -1;
    
    private ImageButton play;
    private ImageButton pause;
    private TextView currentTimeView;
    private TextView totalTimeView;
	private SeekBar seekBar;
	private TextView titleView;

	private Toast toast = null;

	/**
	 * True when there is no TelephonyManager or the phone type is anything but PHONE_TYPE_NONE, so
	 * only devices reporting no phone radio get false.
	 */
	private boolean isNonGsmPhone() {
		TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	/**
	 * Each timer tick flips the time view's visibility. visible starts false, so the first tick
	 * hides the time and the second shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    	
		// toggles the current time view while playback is paused
		private boolean visible;

		@Override
		public final void run() {
	        if (currentTimeView != null) {
	        	currentTimeView.setVisibility((visible ? View.VISIBLE : View.INVISIBLE));
            	visible = !visible;
	        }
		}
		
	});

	private void startTimeBlink() {
		if (blinker != null)
			blinker.start();
	}
	
	/**
	 * Also forces the time view visible, so a blink stopped while the view is hidden does not
	 * leave the time blank. Before the view has been looked up, the timer is left running.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
        	currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created with no Looper argument on the thread that builds the activity, so posted runnables
	 * run there and can touch views.
	 */
	private final Handler handler = new Handler();

	/**
	 * valueOf never returns null, so the fallback chain runs only when no preferences object is
	 * returned. A missing key gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.PlaybackOrder getShuffleMode() {
		Playlist.PlaybackOrder mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
			mode = Playlist.PlaybackOrder.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name()));
		if (mode == null) {
			if (playlist != null)
				mode = playlist.playbackOrder;
			else if (audioService != null)
				mode = audioService.getPlaybackOrder();
			else
				mode = Playlist.PlaybackOrder.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * A named store shared by this screen's shuffle and repeat choices, separate from the
	 * per-activity file used by savePlaybackState.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev391844.app461738.AudioActivity", MODE_PRIVATE);
	}
    
    /**
     * Off the UI thread, compares each tracked record of the playlist with the files on disk and,
     * when a service exists, with the player. It returns whether any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		@Override
		protected Boolean doInBackground(Object[] params) {

			boolean updated = false;
			if (playlist == null || audioCacheService == null)
				return updated;
			boolean storageAvailable = CachePolicy.isStorageAvailable();
			boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
        	// Without a service only file state is checked. A finished record whose file is gone
        	// becomes unfinished. A DOWNLOADED record becomes finished if its file exists and NONE
        	// otherwise.
        	if (audioService == null) {
            	int playlistLength = playlist.size();
				for (int i = 0; i < playlistLength; i++) {
					if (isCancelled())
						break;
					AudioItem audioItem = playlist.getItem(i);
					if (audioItem == null)
						continue;
		        	String fromUri = audioItem.uri;
					if (audioCacheService.isTracked(fromUri)) {
						CacheItem cic = audioCacheService.getCacheItem(fromUri);
			        	if (cic.finished) {
				            boolean fileExists = storageAvailable && cacheFileExists(cic.fileName);
		            		if (fileExists)
		            			continue;
		            		audioCacheService.setFinished(fromUri, false);
			            }
			            else {
			            	if (cic.status != CacheItem.CacheStatus.DOWNLOADED)
			            		continue;
				            boolean fileExists = storageAvailable && cacheFileExists(cic.fileName);
			        		if (fileExists)
			        			audioCacheService.setFinished(fromUri, true);
			        		else
			        			audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
			            }
		            	updated = true;
					}
				}
        	}
        	else {
            	boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            	// When the service holds another playlist, a placeholder stands in for the current
            	// item.
            	AudioItem currentItem = (isPlaying ? audioService.getCurrentItem() : AudioItem.empty());
	            int playlistLen = playlist.size();
				for (int i = 0; i < playlistLen; i++) {
					if (isCancelled())
						break;
					AudioItem item = playlist.getItem(i);
					if (item == null)
						continue;
			        String audioUri = item.uri;
			        boolean isCurrentItem = item.isSameAs(currentItem);

					if (audioCacheService.isTracked(audioUri)) {
						CacheItem cic = audioCacheService.getCacheItem(audioUri);
			        	if (cic.finished) {
				            boolean fileExists = storageAvailable && cacheFileExists(cic.fileName);
		            		if (!fileExists) {
		            			audioCacheService.setFinished(audioUri, false);
		            			updated = true;
		            		}
			            }
			            else {
			            	if (cic.status == CacheItem.CacheStatus.DOWNLOADED) {
					            boolean fileExists = storageAvailable && cacheFileExists(cic.fileName);
				        		if (fileExists)
				        			audioCacheService.setFinished(audioUri, true);
				        		else
				        			audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.NONE);
				            	updated = true;
			            	}
			            }
			        	CacheItem.CacheStatus downloadStatus = cic.status; 
			        	// With auto-download on, queued cacheable non-stream tracks start
			        	// downloading. A record still marked PLAYING or STREAMING is set to
			        	// STOPPED unless it is the current item of this playlist.
			        	if (autoDownload && downloadStatus == CacheItem.CacheStatus.QUEUED) {
			        		if (item.isCacheable() && !item.type.isLiveStream())
			        			audioCacheService.downloadFile(item.uri);
			        	}
			        	else if (downloadStatus == CacheItem.CacheStatus.PLAYING || downloadStatus == CacheItem.CacheStatus.STREAMING) {
			        		if (!isPlaying || !isCurrentItem) {
			        			audioCacheService.setStatus(audioUri, CacheItem.CacheStatus.STOPPED);
			        			updated = true;
			        		}
			        	}
					}
			        
			        if (isPlaying && isCurrentItem) {
			        	// The current item's status follows the player: STREAMING or PLAYING while
			        	// playing, PAUSED while paused, and unchanged otherwise.
			        	CacheItem.CacheStatus downloadStatus = (audioService.isPlaying() ? (audioService.isStreaming() ?
			        			CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING) : (audioService.isPaused() ? CacheItem.CacheStatus.PAUSED : null));
			        	if (downloadStatus != null) {
			        		audioCacheService.setStatus(audioUri, downloadStatus);
		        			updated = true;
			        	}
					}
				}
        	}
			
			return updated;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task does not redraw, so a task replaced on reconnect leaves the list
			// alone.
			if (isCancelled())
				return;
			boolean updated = result.booleanValue();
			if (updated && recyclerView != null) {
	            RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
	            if (adapter != null)
	            	adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {}
		
	}
    

    /**
     * Static, so its only reference to the activity is the outer field. It shows the info dialog
     * with just the item's title and description.
     */
    static final class ShowTrackInfoRunnable implements Runnable {
        final Audio61095 outer;
        final AudioItem item;

        ShowTrackInfoRunnable(Audio61095 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(DLG_METADATA_PROGRESS);
            Audio61095.resetTrackInfo(outer);
            Audio61095.stopTitleBlink(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio61095.prepareTrackInfo(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(DLG_TRACK_INFO);
        }
    }

    /**
     * Unlike the listener in onPrepareDialog, a null trackInfo here does not report failure; the
     * dialog shows with empty artist, album and year.
     */
    static final class TrackInfoLoadedListener implements TrackInfoListener {
        final Audio61095 outer;
        final AudioItem item;

        TrackInfoLoadedListener(Audio61095 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            outer.removeDialog(DLG_METADATA_PROGRESS);
            Audio61095.resetTrackInfo(outer);
            outer.trackInfoTitle = item.title;
            if (null != trackInfo) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio61095.prepareTrackInfo(outer);
            outer.showingTrackInfo = true;
            Audio61095.stopTitleBlink(outer);
            outer.showDialog(DLG_TRACK_INFO);
        }
    }
}
