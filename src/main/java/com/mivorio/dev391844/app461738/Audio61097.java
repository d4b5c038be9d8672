/*
 * Lists a playlist of audio tracks and drives playback through a bound AudioService, with a
 * control bar of transport buttons, shuffle and repeat indicators, a seek bar, times and a title.
 * The playlist is built at once from resource arrays or, when those need expanding, loaded or
 * expanded by Audio61097_PlaylistManager, whose answers return as local broadcasts. onStart binds
 * the audio and cache services and registers three receivers, and onStop undoes this and saves the
 * playlist. Service broadcasts keep the bar in step, a background task reconciles cache entries,
 * and row menus offer track details, sharing, caching and setting a track as a system sound.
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
import android.content.res.Resources;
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

public class Audio61097 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sDefaultEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * for the "material" key can be reached.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle. It is saved and restored with the instance state so a
     * recreated screen repaints the same title, and several handlers compare it with the no_track
     * string to tell a real title from the idle one.
     */
    private String statusText;

    /**
     * Filled in by playerConnection.onServiceConnected from the binder and cleared in onDestroy.
     * It stays null until the first bind completes, so the control paths check it before use;
     * onServiceDisconnected does not clear it.
     */
    private AudioService audioService;
    /**
     * The three receivers below are non-null only between onStart and onStop. onStart creates and
     * registers one only when its field is null, and onStop unregisters and nulls each, so a
     * receiver is never registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate, before onStart registers or onStop unregisters any receiver through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Created on every cache-service connection and cancelled in onStop, so a reconciliation pass
     * does not run on past the started screen.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects and cleared in onStop. While it is null, the context-menu
     * cache actions that have a fallback send intents to AudioCacheService instead.
     */
    private AudioCacheService cacheService;

    /**
     * Inflated once when dialog 2 is created and reused by onPrepareDialog to fill the rows, by
     * onSaveInstanceState to read the scroll offset and by updateTrackInfoView to reset it.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info sheet. onSaveInstanceState reads it from the live view,
     * onCreate restores it, and onPrepareDialog scrolls back to it; newly fetched details set it
     * to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings fill the track-info dialog. onPrepareDialog shows a row only for a non-null,
     * non-empty value, so setting one to "" hides its heading, divider and text together; an empty
     * title shows the track_has_no_title text instead.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose details are being fetched. It is non-null from the moment a lookup is requested
     * until a result arrives or the progress dialog is cancelled, and it is saved as a parcelable
     * so a recreated screen knows a lookup was running.
     */
    AudioItem trackInfoItem;
    /**
     * Background lookup behind dialog 3; kept so the progress dialog's cancel and onDestroy can
     * cancel it.
     */
    InfoTask infoTask;
    /**
     * URL of the last stream whose metadata query failed, written by the lookup's error callback
     * and saved with the instance state. volatile makes a write from another thread visible to
     * isNewUrl on the main thread.
     */
    volatile String lastFailedUrl;

    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager. It chooses between the manager path and building the playlist in place,
     * and gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are ready plays a track
     * from the start of the list and clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu entry whose action view is expanded while an expansion runs; null before the menu is
     * built and whenever the refresh entry has been removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that an expansion began while refreshItem was still null, so onCreateOptionsMenu
     * can show the progress view once the entry exists. Saved with the instance state.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps the refresh entry; set true whenever the playlist needs
     * expanding, and saved with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible; restored in onCreate so a recreated
     * screen knows it, and cleared by the dialog's OK button or cancel.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheApi cacheApi;

    /**
     * Control-bar views are looked up lazily by their setters and update methods. onStop nulls
     * seekBar and titleView so the next lookup finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate asks AppInfo for the id; it feeds the app-name fallback in share texts.
     */
    int appInfoId = -1;
    /**
     * A set-as request waiting on a permission: type 1 is ringtone, 2 notification and 3 alarm,
     * and the index is the playlist row. Both are -1 when nothing waits. The type also serves as
     * the permission request code, which onRequestPermissionsResult maps back to a RingtoneManager
     * type.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;
    /**
     * One toast is kept and its text replaced, so quick taps on shuffle or repeat update the
     * message on screen instead of queueing several.
     */
    private Toast toast = null;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceStarting is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Gate the set-as and share entries of the row context menu and their handlers in
     * onContextItemSelected; showShareAction decides whether the share entry stays in the options
     * menu.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies to the current-time view; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the screen, so it posts to the main thread; lookup callbacks use it to touch
     * dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick sets the current-time view to the state in blinkVisible and then flips it.
     * Starting from false, the first tick hides the time, the second shows it, and so on, which
     * makes the time blink while playback is paused. Ticks do nothing until the view has been
     * looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Rotation of the default display when the screen was created.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Polls the service once a second while it plays: it copies the position into the seek bar and
     * the time text, or shows "0:00" when the service reports -1, and schedules itself again only
     * while isPlaying is true, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Class names from a string-array resource, handed to the base activity as this screen's
     * parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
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
     * Empty and without a call to super, so the base class's handling of this event does not run
     * for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String formatString = getString(R.string.Audio61097_activity_title);
        return formatString;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Builds the control bar and list, restores saved state, takes an auto-play request and
     * obtains the playlist. The service is not bound yet, since onStart does that, so any playback
     * started from here waits for the connection.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio61097_activity_title);
        // The controls layout replaces its ViewStub. With the inflated id set to -1 (View.NO_ID)
        // the new root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles their
        // visibility; the other buttons only need their click listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Looked up once per instance; the -1 test stops a repeat lookup.
        if (this.appInfoId == -1) {
            this.appInfoId = AppInfo.getAppNameId(this);
        }
        boolean needTrackInfo = false;
        // Restores what onSaveInstanceState wrote, under the same keys. A saved trackInfoItem
        // means a lookup was running, which needTrackInfo records for the playlist load below.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            needTrackInfo = this.trackInfoItem != null;
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Repaints the title bar at once; a null saved text leaves whatever the layout shows.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Only a fresh start takes the request; a recreated screen would start the track again.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested. A value of 0 or more is taken once both the
            // playlist and the service are ready, from refreshList or onServiceConnected,
            // whichever sees both first.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // When the manager is idle, the playlist is loaded or built now. When it is still loading
        // or expanding for an earlier instance, nothing new is requested: the answer arrives later
        // as a broadcast, once onStart has registered the receiver.
        if (!Audio61097_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio61097_track_types,
                    R.array.Audio61097_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is one day (24 × 60 × 60 × 1000), passed to the manager as the
                // maximum age of the saved playlist; it drops to 0 when the track-info dialog is
                // showing or a lookup was running.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || needTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Arrays that need no expansion are turned into the playlist here, with the user's
                // stored shuffle and repeat choices and under the same name that expandPlaylist
                // uses.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio61097/playlist_461738_391844_61097";

                expander = expander.fromResources(this, R.array.Audio61097_track_files, R.array.Audio61097_track_titles,
                        R.array.Audio61097_track_descriptions, R.array.Audio61097_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.playbackOrder = getPlaybackOrder();
                expander.repeatMode = getRepeatMode();

                expander.ownerClassName = getClass().getName();

                // Build the playlist and show it
                this.playlist = expander.build();
                // audioService is still null here, so refreshList only attaches the adapter and
                // restores the scroll position; an auto-play request waits for onServiceConnected.
                refreshList();
            }
        } else {
            // A fresh screen must work out expandability itself; a recreated one already has it
            // from the saved state.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio61097_track_types,
                        R.array.Audio61097_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // A running expansion shows its progress view now, or marks it pending until the menu
            // exists.
            if (Audio61097_PlaylistManager.isExpanding(this)) {
                resetRefresh();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take the icon colour from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Request codes 1, 2 and 3 are the set-as types that setAsWithStoragePermission uses as codes;
     * a grant carries out the pending request for its row with the matching RingtoneManager type.
     * Denied or empty results do nothing more, and other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared whatever the outcome, the default branch included.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    /**
     * Managed dialogs: 2 is the track-info sheet and 3 the progress shown while details are
     * fetched. Each is built once until removeDialog is called; onPrepareDialog fills it on every
     * show.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        switch (dialogId) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps a recreated screen from bringing the
                                // sheet back.
                                Audio61097.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio61097.this.showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the wait stops the lookup and forgets its item, so neither a late
                // result nor a recreated screen brings the sheet up; removeDialog makes the next
                // showDialog(3) build a new dialog and run this setup again.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Audio61097.this.infoTask != null) {
                            Audio61097.this.infoTask.cancel(true);
                            Audio61097.this.infoTask = null;
                            Audio61097.this.trackInfoItem = null;
                            Audio61097.this.removeDialog(3);
                        }
                    }
                });
                return pd;
            }
        }
        return super.onCreateDialog(dialogId);
    }

    /**
     * Fills the track-info sheet on each show of dialog 2 and, for dialog 3, starts the lookup
     * that later replaces the progress dialog with the sheet.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: {
                // The sheet is filled only while showingTrackInfo is set. A null or empty title
                // becomes the track_has_no_title text; each other row shows its heading, divider
                // and text for a non-empty value and hides all three otherwise.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = this.trackTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackArtist != null && this.trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(this.trackArtist);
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
                    TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(this.trackAlbum);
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
                    TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackYear != null && this.trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(this.trackYear);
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
                    TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackShoutcast != null && this.trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(this.trackShoutcast);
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
                    TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackDescription != null && this.trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable so it runs after the
                            // sheet is laid out. It sits in the description branch, so it happens
                            // only when a description is shown.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio61097.this.trackInfoScrollY);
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
                break;
            }
            // Chooses a lookup for trackInfoItem: stream metadata for live streams and file tags
            // for assets and other URIs. Each result reaches a showTrackInfo method, which drops
            // dialog 3 and shows dialog 2.
            case 3: {
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams are queried only when their URI differs from lastFailedUrl.
                        // Otherwise empty info is shown at once, with no network access.
                        if (isNewUrl(item.uri)) {
                            this.trackInfoItem = item;
                            StreamMetadataTask.ResultListener listener = new StreamMetadataTask.ResultListener() {
                                @Override
                                public void onResult(StreamInfo i) {
                                    showTrackInfo(item, i);
                                }

                                @Override
                                public void onError(String url, int code) {
                                    // The failed URL is kept, so isNewUrl skips it next time.
                                    Audio61097.this.lastFailedUrl = url;
                                }
                            };
                            StreamMetadataTask metadataTask = new StreamMetadataTask(listener);
                            this.infoTask = metadataTask;

                            // Start the background task with the media stream URL.
                            metadataTask.execute(item.uri);
                        } else {
                            // StreamInfo.empty() takes the plain branch of showTrackInfo, so the
                            // sheet shows only the item's title and description.
                            StreamInfo staticInfo = StreamInfo.empty();
                            showTrackInfo(item, staticInfo);
                        }
                    } else {
                        this.trackInfoItem = item;
                        TrackInfoListener listener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo i) {
                                showTrackInfo(item, i);
                            }
                        };
                        // Assets are opened by path inside the app's assets: with folder "audio"
                        // and uri "a.mp3" the path is "audio/a.mp3", while a null or empty folder
                        // leaves "a.mp3". If openFd fails, the sheet is shown with only title and
                        // description, posted so the dialog change runs after this prepare
                        // returns.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            this.infoTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = this.playlist.folder;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(getAssets().openFd(filename));
                                break;
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.infoTask = null;
                                this.trackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, (StreamInfo) null);
                                        }
                                    });
                                    break;
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets have their tags read
                            // from the URI by an HTTP task.
                            HttpMetadataTask metadataTask = new HttpMetadataTask(listener);
                            this.infoTask = metadataTask;
                            metadataTask.execute(item.uri);
                            break;
                        }
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio61097.this.removeDialog(3);
                        }
                    });
                    break;
                }
                break;
            }
        }
    }

    /**
     * The share entry is shown as an action (2 is SHOW_AS_ACTION_ALWAYS) with a share icon, or
     * removed when showShareAction is false; the refresh entry is kept only when needRefreshAction
     * is set, and its item is remembered for the progress view.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            // An expansion that began before the menu existed gets its progress view now that
            // refreshItem is known.
            if (this.refreshPending) {
                resetRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service unless a bind is done or under way, binds the cache service,
     * registers the receivers and paints the control bar. The bar shows the idle state until the
     * connection calls updateSeekBar again with a service.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            Intent playerIntent = new Intent("com.mivorio.dev391844.app461738.audio.action.START", null, this,
                    AudioService.class);
            playerIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
            serviceStarting = true;
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound while the screen is started, as the audio service is.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev391844.app461738.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev391844.app461738.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev391844.app461738.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll and playlist state each time the screen leaves the foreground, so a
     * later refreshList can scroll back.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        this.retainInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the stopped state an expandable playlist is refreshed by asking the manager
     * what it last did: a finished expansion is run again, and a saved playlist is loaded if no
     * older than one day. Other statuses request nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus pmStatus = Audio61097_PlaylistManager.getStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pmStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves the playlist unless the manager is already saving or expanding.
        if (this.playlistExpandable) {
            boolean saving = Audio61097_PlaylistManager.isSavingOrExpanding(this);
            if (!saving) {
                savePlaylist();
            }
        }
        // The sync task's loops check isCancelled on every row, and its onPostExecute skips the
        // redraw when cancelled.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still pending, or a connection lost, is unbound too.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        // The cache service is bound in every onStart, so this unbind pairs with it. The fields
        // are cleared here because unbindService does not trigger onServiceDisconnected.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling these makes the next lookup find the views afresh; finishRefresh collapses any
        // progress view and clears refreshPending.
        this.titleView = null;
        this.seekBar = null;
        finishRefresh();
    }

    /**
     * A running lookup is cancelled and its item dropped so no result tries to show a dialog for a
     * screen that is going away.
     */
    @Override
    protected void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        // The blink timer would otherwise tick on, and hold the screen, after it is gone.
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is taken from the live sheet only
     * while it is showing; otherwise the key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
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
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code 50 comes from requestWriteSettings. If writing settings is now allowed, the
     * pending set-as request moves on to the storage-permission step; if not, it is dropped. The
     * base class still receives every result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    setAsWithStoragePermission(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks the submenu entries that match the stored modes: SEQUENTIAL maps to shuffle off and
     * any other order to on; ALL_TRACKS and ONE_TRACK map to their own entries and any other
     * repeat mode to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaybackOrder shuffle = getPlaybackOrder();
                int id = shuffle == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu subMenu = repeatMode.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles options-menu choices. eaten stays true for handled entries; when it is false, the
     * choice is passed to the base class and its answer returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eaten = true;
        switch (item.getItemId()) {
            // Only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before the manager rebuilds the playlist; the rebuilt
            // list is applied when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                String action = getEventAction();
                String activityName = getActivityTitleForAnalytics();
                break;
            // Repeat choices apply only when a playlist exists; otherwise the base class gets the
            // entry. The null description means no toast.
            case R.id.repeat_mode_all: {
                Playlist.RepeatMode all = Playlist.RepeatMode.ALL_TRACKS;
                if (this.playlist != null) {
                    setRepeatMode(all, null);
                } else {
                    eaten = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                if (this.playlist != null) {
                    setRepeatMode(off, null);
                } else {
                    eaten = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                Playlist.RepeatMode single = Playlist.RepeatMode.ONE_TRACK;
                if (this.playlist != null) {
                    setRepeatMode(single, null);
                } else {
                    eaten = false;
                }
                break;
            }
            // Share text comes from the service when it has a prepared track: the listening_to
            // string around its now-playing text, unless that text is empty or equals no_track,
            // then the URI for web links. Without a prepared track the local current item is used,
            // and an empty result falls back to the app name.
            case R.id.share: {
                Intent shareIntent;
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem nowPlaying = this.audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isWebLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + nowPlaying.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(currentItem);
                }
                if (nowPlayingText.length() == 0) {
                    String appName = AppInfo.getAppName(this, this.appInfoId);
                    nowPlayingText = getString(R.string.listening_to, appName);
                }
                shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                break;
            }
            // Shuffle choices are applied but eaten is set false, so the base class also receives
            // the entry.
            case R.id.shuffle_mode_on: {
                Playlist.PlaybackOrder on = Playlist.PlaybackOrder.SHUFFLE;
                eaten = false;
                setPlaybackOrder(on, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlaybackOrder off = Playlist.PlaybackOrder.SEQUENTIAL;
                eaten = false;
                setPlaybackOrder(off, null);
                break;
            }
            // Stopping goes to the service as a start command carrying its stop action, so it does
            // nothing while the service is unbound.
            case R.id.stop:
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            default:
                eaten = false;
                break;
        }
        if (!eaten) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Context items carry the track index as the item id and the action as the group id, matching
     * onCreateItemContextMenu. An id of -1 and unknown groups go to the base class; every handled
     * group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int itemGroupId = item.getGroupId();
            boolean logEvent = false;
            Intent shareIntent = null;
            switch (itemGroupId) {
                // Groups 1 to 3 set the row as ringtone, notification sound or alarm sound.
                // Writing system settings is checked first; without it the user is asked to allow
                // it, and the request resumes in onActivityResult before the storage-permission
                // step.
                case 1:
                    if (this.showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettings(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationMenu) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettings(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmMenu) {
                        if (canWriteSettings()) {
                            setAsWithStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettings(3, trackIndex);
                        }
                    }
                    break;
                case 4:
                    // Shares the row's text; a missing item or playlist shows an error toast and
                    // no intent is started.
                    if (this.showShareMenu) {
                        if (this.playlist != null) {
                            AudioItem trackItem = this.playlist.getItem(trackIndex);
                            if (trackItem != null) {
                                String nowPlayingText = getNowPlayingText(trackItem);
                                if (nowPlayingText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, this.appInfoId);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Opens the progress dialog; onPrepareDialog then starts the lookup for
                // trackInfoItem.
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            trackItem.type.isLiveStream();
                            this.trackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-live row and plays it afterwards. The PLAY intent for
                // the service carries the index, playlist id, manager prefix, title and a pending
                // intent that reloads the saved playlist file; it is wrapped in a pending intent
                // handed to the cache service. Without a bound cache service the same request goes
                // out as a DOWNLOAD intent with AUTOPLAY set.
                case 11:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            // Fresh request codes from IdGenerator.next() keep each pending intent
                            // distinct, since PendingIntent hands back an existing one when
                            // request code and intent match.
                            int notificationId = IdGenerator.next();
                            Context context = this;
                            Playlist playlist = this.playlist;
                            String title = trackItem.title;
                            Intent trackIntent = new Intent("com.mivorio.dev391844.app461738.audio.action.PLAY",
                                    null, this, AudioService.class);
                            trackIntent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", trackIndex);
                            trackIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                trackIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_ID", playlist.id);
                            }
                            trackIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio61097_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                trackIntent.putExtra("com.mivorio.dev391844.app461738.extra.TITLE", title);
                            }
                            // The reload intent names the same playlist file that loadPlaylist and
                            // savePlaylist use.
                            Intent loadIntent = Audio61097_PlaylistManager.createLoadIntent(this, "Audio61097_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            trackIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent trackPendingIntent = PendingIntent.getService(context, notificationId, trackIntent, 0);
                            if (trackPendingIntent != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(trackItem.uri, false, true, trackPendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", trackItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY_INTENT",
                                            trackPendingIntent);
                                    startService(cacheIntent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Downloads without playing, for cacheable, non-live rows only.
                case 12:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.downloadFile(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev391844.app461738.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            this.cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Both groups play the row and count as an analytics event.
                case 14:
                case 15:
                    logEvent = true;
                    playTrack(trackIndex);
                    break;
                // Pause (16) and stop (17) act only when the row is the service's current track in
                // this same playlist; start position and auto-play are reset before the command is
                // sent.
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean sameTrack = this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex);
                        if (sameTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean sameTrack = this.playlist.isSamePlaylist(audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(trackIndex);
                        if (sameTrack) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                }
                // Resets a row's saved position to 0: the current track of this playlist is also
                // sought to 0 in the player, and the cache service's stored progress is zeroed
                // when it is bound. The list redraws only when one of these happened.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean refresh = false;
                        boolean sameTrack = false;
                        if (this.playlist.isSamePlaylist(audioService.getPlaylist())) {
                            sameTrack = this.playlist.isCurrentIndex(trackIndex);
                        }
                        if (sameTrack) {
                            refresh = true;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist.getTrackUri(trackIndex), 0);
                            }
                        } else if (cacheService != null) {
                            refresh = true;
                            cacheService.updateProgress(this.playlist.getTrackUri(trackIndex), 0);
                        }
                        if (refresh) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the row's cached file through the bound service or, while it is unbound,
                // through a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem trackItem = this.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(trackItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev391844.app461738.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev391844.app461738.extra.FROM_URI", trackItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            if (logEvent) {
                String action = getEventAction();
                String activityName = getActivityTitleForAnalytics();
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and plays its current index, or index 0 when
     * there is no playlist. Previous and next drive the service when it plays this playlist;
     * otherwise they only move the local selection and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(playlist);
                    this.audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    String action = getEventAction();
                    String activityName = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent serviceIntent = new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass());
                    startService(serviceIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat, below, cycles OFF to
                // ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
                Playlist.PlaybackOrder playbackMode = getPlaybackOrder();
                if (playbackMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    playbackMode = Playlist.PlaybackOrder.SHUFFLE;
                    setPlaybackOrder(playbackMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    playbackMode = Playlist.PlaybackOrder.SEQUENTIAL;
                    setPlaybackOrder(playbackMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Builds the row menu for a valid index. Group ids name the action and the item id is the row
     * index, which onContextItemSelected reads back. The ringtone entry also needs a device with
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (this.playlist != null && this.playlist.isValidIndex(i)) {
            AudioItem item = this.playlist.getItem(i);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, i, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, i, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, i, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, i, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions, such as a click with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        String action = getEventAction();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * The task and item are cleared at once; the rest is posted to the main handler whatever
     * thread the result comes on. With info present, the title is the item title, two line
     * separators and the song title, and the stream block lists status, current and unique
     * listeners, peak, maximum and bitrate, one per line; null or the empty info shows just the
     * item title.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio61097.this.removeDialog(3);
                    String lineSeparator;
                    String shoutcast;
                    if (info != null && info != StreamInfo.empty()) {
                        lineSeparator = System.getProperty("line.separator");
                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        Audio61097.this.trackTitle = title;
                        shoutcast = getString(info.serverStatus != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast = shoutcast + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        shoutcast = shoutcast + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast = shoutcast + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast = shoutcast + lineSeparator;
                        shoutcast = shoutcast + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio61097.this.trackTitle = item.title;
                        shoutcast = "";
                    }
                    Audio61097.this.trackShoutcast = shoutcast;
                    Audio61097.this.trackArtist = "";
                    Audio61097.this.trackAlbum = "";
                    Audio61097.this.trackYear = "";
                    Audio61097.this.trackDescription = item.description;
                    Audio61097.this.trackInfoScrollY = 0;
                    Audio61097.this.showingTrackInfo = true;
                    Audio61097.this.showDialog(2);
                    Audio61097.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The file-tag counterpart of the method above: artist, album and year come from the tags and
     * the stream block stays empty. Null info, from a file that could not be read, leaves those
     * rows empty.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        endTrackInfoLookup();
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio61097.this.removeDialog(3);
                    Audio61097.this.trackTitle = item.title;
                    Audio61097.this.trackArtist = info != null ? info.artist : "";
                    Audio61097.this.trackAlbum = info != null ? info.album : "";
                    Audio61097.this.trackYear = info != null ? info.year : "";
                    Audio61097.this.trackShoutcast = "";
                    Audio61097.this.trackDescription = item.description;
                    Audio61097.this.updateTrackInfoView();
                    Audio61097.this.showingTrackInfo = true;
                    Audio61097.this.showDialog(2);
                }
            });
        }
    }

    /**
     * The lookup has answered: its task and item are dropped, so a recreated screen does not
     * start it again.
     */
    void endTrackInfoLookup() {
        this.infoTask = null;
        this.trackInfoItem = null;
    }

    /**
     * New details open the sheet at the top, as in showTrackInfo; a sheet already built is
     * scrolled there at once.
     */
    void updateTrackInfoView() {
        this.trackInfoScrollY = 0;
        if (this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastFailedUrl; null never counts as new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * Named preference file holding the shuffle (PLAYLIST_MODE) and repeat (REPEAT_MODE) choices;
     * the list position and player state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev391844.app461738.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Shows the current playlist, creating the adapter once and swapping its playlist later, and
     * scrolls to the row savePosition stored. When the playlist and service are both ready it also
     * consumes an auto-play request.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        int position;
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio61097);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        position = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean playlistIsCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or paused on another playlist,
                // so playback in progress, or a paused track of this playlist, is left alone. The
                // request is consumed either way: with autoPlayTrack 3 and the service playing,
                // nothing plays and autoPlayTrack becomes -1.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.autoPlayPending = false;
            } else if (this.autoPlayPending) {
                boolean playlistIsCurrent = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is (-1), plus the playlist's player state
     * and current index. commit writes before returning.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = null;
            if (prefs != null) {
                edit = prefs.edit();
            }
            if (edit != null) {
                edit.putInt("listIndex", position);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.playerState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
            }
            if (edit != null) {
                edit.commit();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long age) {
        Intent intent = new Intent("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.action.LOAD", null,
                this, Audio61097_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61097_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Asks the manager to expand the resource arrays into the playlist and save it afterwards. A
     * bare playlist carrying name, mode, stored order, repeat and owner is handed over through
     * setCurrentPlaylist, while the arrays go by resource id in the intent. The progress view
     * stays until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio61097_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio61097/playlist_461738_391844_61097";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getPlaybackOrder();
        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = getClass().getName();

        Audio61097_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio61097_track_files);
        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio61097_track_titles);
        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio61097_track_descriptions);
        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio61097_track_types);
        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61097_playlist.json");
        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        resetRefresh();
    }

    /**
     * The playlist goes to the manager through setCurrentPlaylist rather than the intent, and is
     * set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.action.SAVE", null,
                this, Audio61097_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61097_playlist.json");
        Audio61097_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * True when the service is bound, a playlist exists and the service's playlist is the same
     * one; most control paths hinge on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    // Hands the new playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // An exactly equal service playlist skips the index search, and one for a different list
        // returns without handing anything over. Otherwise the service's index is kept while it
        // still points at its current item, else searched for in the new list by item and then by
        // URI: an item at 2 that now sits at 4 gives 4. An index not valid in the new list leaves
        // its selection as it was.
        if (this.audioService != null && newPlaylist != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.checkState();
                if (!current.isEqualTo(this.playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem audioItem = this.audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Keeps statusText in step with the title view, so the text survives recreation even before
     * the view exists.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Builds share text for one item. A title gets details in brackets, comma-separated in album,
     * artist, year order: title "Song", album "A", year "1999" give "Song (A, 1999)". Web links
     * then append the URI after a space. Without a title the URI is used, a null item gives "",
     * and the result is always wrapped in the listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String track = "";

        if (item != null) {
            track = item.title;

            boolean hasTitle = track != null && track.length() > 0;
            if (hasTitle) {
                boolean hasAlbum, hasArtist, hasYear;
                String s = item.album;
                hasAlbum = s != null && s.length() > 0;
                String album = s;

                s = item.artist;
                hasArtist = s != null && s.length() > 0;
                String artist = s;

                s = item.year;
                hasYear = s != null && s.length() > 0;
                String year = s;

                if (hasAlbum || hasArtist || hasYear) {
                    String line = track + " (";
                    if (hasAlbum) {
                        line = line + album;
                        if (hasArtist) {
                            line = line + ", " + artist;
                        }
                        if (hasYear) {
                            line = line + ", " + year;
                        }
                    } else if (hasArtist) {
                        line = line + artist;
                        if (hasYear) {
                            line = line + ", " + year;
                        }
                    } else if (hasYear) {
                        line = line + year;
                    }
                    line = line + ")";
                    track = line;
                }
                if (item.isWebLink()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    track = item.uri;
                }
            }
        }

        String nowPlaying = getString(R.string.listening_to, track);
        return nowPlaying;
    }

    /**
     * -1 means no blended colour; otherwise the control bar takes it as background. The icon
     * colour goes on to applyToolbarTheme either way.
     */
    @Override
    protected void onToolbarSwatchReady(int blendedColor, int toolbarIconThemeColor) {
        if (blendedColor != -1) {
            this.toolbarColor = blendedColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(toolbarIconThemeColor);
    }

    /**
     * -1 takes the primary colour from the toolbar theme's primary text colour, keeping the old
     * value if the theme attribute is missing; the secondary colour derives from the theme and the
     * primary one. Buttons and texts get the primary colour, while the shuffle and repeat
     * indicators get the secondary one until the update methods mark them active.
     */
    private void applyToolbarTheme(int toolbarIconThemeColor) {
        if (toolbarIconThemeColor == -1) {
            int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                toolbarIconThemeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, attr));
                this.primaryColor = toolbarIconThemeColor;
            }
        } else {
            this.primaryColor = toolbarIconThemeColor;
        }
        this.secondaryColor = this.primaryColor;
        int attr = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attr), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Repaints the control bar from the service. While the service plays this playlist the bar is
     * enabled and, once prepared, gets the duration as maximum, the position, both times, a title
     * and the polling loop if playing. Otherwise it shows the idle state with the no_track title,
     * stops the blink and redraws the rows.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The service's title is taken only when the title view has not been looked
                    // up, no text was set, or the idle no_track text is shown, so a text from a
                    // broadcast is kept.
                    if (this.titleView == null || this.statusText == null ||
                            this.statusText.equals(this.getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String currentTime;

                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    int duration = this.audioService.getDuration();
                    String totalTime;

                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }

                    setTotalTime(totalTime);
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek; progress set by the code has fromUser false and is
                // ignored. The time text follows the thumb in every case, but the player seeks
                // only while it plays this playlist.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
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
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause when the caller says playing and the service
     * plays this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean toggle) {
        boolean showPause = toggle && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stored order comes first, defaulting to SEQUENTIAL; valueOf throws for a stored name
     * that is no constant. The fallbacks to the playlist, the service and SEQUENTIAL apply only
     * when the preference file is null.
     */
    private Playlist.PlaybackOrder getPlaybackOrder() {
        Playlist.PlaybackOrder order = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name());
            order = Playlist.PlaybackOrder.valueOf(s);
        }
        if (order == null) {
            if (this.playlist != null) {
                order = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                order = this.audioService.getPlaybackOrder();
            } else {
                order = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return order;
    }

    /**
     * Same scheme as getPlaybackOrder, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(s);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * SHUFFLE tints the current icon with the primary colour; SEQUENTIAL and anything else reset
     * the shuffle icon and tint it with the secondary colour.
     */
    private void updateShuffleIndicator(Playlist.PlaybackOrder playbackMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            switch (playbackMode) {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the secondary colour; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the plain one, both ending in the primary colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * With the menu entry available its action view is expanded and nothing is pending; otherwise
     * refreshPending is set for onCreateOptionsMenu to pick up.
     */
    private void resetRefresh() {
        boolean reset = true;
        if (this.refreshItem != null) {
            reset = false;
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
        this.refreshPending = reset;
    }

    /**
     * Ends the progress view and clears any pending request.
     */
    private void finishRefresh() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Applies a repeat mode to the service and the local playlist, repaints the indicator and
     * stores the name under REPEAT_MODE for later screens; a non-empty description is shown as a
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String description) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit;
        if (prefs != null) {
            edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * Applies an order to the local playlist and to the service's playlist and stores it under
     * PLAYLIST_MODE. Choosing SHUFFLE reshuffles the local playlist.
     */
    private void setPlaybackOrder(Playlist.PlaybackOrder playbackMode, String description) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackMode;
            if (playbackMode == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        if (this.audioService != null) {
            Playlist p = this.audioService.getPlaylist();
            if (p != null) {
                p.playbackOrder = playbackMode;
                // The service's playlist is shuffled only when hasSameOrder reports an order
                // different from the local playlist; otherwise it keeps the local order.
                if (playbackMode == Playlist.PlaybackOrder.SHUFFLE) {
                    boolean newShuffle = true;
                    if (this.playlist != null) {
                        newShuffle = !p.hasSameOrder(this.playlist);
                    }
                    if (newShuffle) {
                        p.shuffle();
                    }
                }
            }
        }
        updateShuffleIndicator(playbackMode);
        SharedPreferences prefs = getPrefs();
        SharedPreferences.Editor edit;
        if (prefs != null) {
            edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playbackMode.name());
                edit.commit();
            }
        }
        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * The index becomes current in the local playlist, and when the adapter has an item there and
     * the service is bound, the playlist and index go to the service as a PLAY command. When
     * serviceBound is false the same intent is also used to bind; otherwise the bar repaints now.
     * titleView is nulled so the next title update looks it up again.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(position);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this,
                    this.audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev391844.app461738.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventAction() {
        String action = "Audio".toLowerCase() + "_event";
        return action;
    }

    /**
     * Starts SetRingtoneService for one row after checks: external storage must be mounted, the
     * playlist and row must exist, live streams are refused, and a ringtone needs telephony. Each
     * failure shows its own toast and nothing is started.
     */
    private void setSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if ("mounted".equals(state)) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Name of a RingtoneManager type for toasts; any type other than ringtone, notification or
     * alarm throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String name = getString(nameResId);
        return name;
    }

    /**
     * Remembers type and index, then asks for storage permission if missing, showing the rationale
     * dialog first when the system suggests it. The request code is the type (1 to 3), which
     * onRequestPermissionsResult maps back. With the permission already granted the sound is set
     * at once and the pending pair cleared.
     */
    private void setAsWithStoragePermission(int type, int index) {
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        this.pendingType = type;
        this.pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                permission) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                DialogInterface.OnClickListener okListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The code is read from pendingType at tap time, which was
                                        // set to the type above.
                                        ActivityCompat.requestPermissions(Audio61097.this,
                                                new String[]{
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio61097.this.pendingType);
                                        break;
                                    default:
                                        Audio61097.this.pendingType = -1;
                                        Audio61097.this.pendingIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Audio61097.this.pendingType = -1;
                                Audio61097.this.pendingIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        okListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission},
                        type);
            }
        } else {
            switch (type) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * Explains the need to write system settings and, on OK, opens the system screen for this
     * package with request code 50; onActivityResult continues from there. Cancel, the negative
     * button or back drops the pending request.
     */
    private void requestWriteSettings(int type, int index) {
        this.pendingType = type;
        this.pendingIndex = index;
        DialogInterface.OnClickListener okListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev391844.app461738"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                Audio61097.this.pendingType = -1;
                                Audio61097.this.pendingIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio61097.this.pendingType = -1;
                        Audio61097.this.pendingIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                okListener, cancelListener);
    }

    /**
     * Both buttons share okListener, which tells them apart by which: only BUTTON_POSITIVE
     * proceeds, and the negative button falls to its clearing branch.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Settings.System.canWrite exists from Android M; earlier versions are treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device has telephony when its phone type is not 0 (PHONE_TYPE_NONE); a missing
     * TelephonyManager also counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = tm == null || tm.getPhoneType() != 0;
        return hasPhone;
    }

    /**
     * Runs when the bind completes: takes the service from the binder, marks it bound and repaints
     * the bar, starting the blink for a paused track of this playlist. The indicators are
     * repainted last from the stored modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).service.get();
            serviceBound = true;
            Audio61097.this.updateSeekBar();
            if (audioService != null && Audio61097.this.isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service playlist that is the same list replaces the local object so
                // screen and service share one; an empty or absent one receives the local
                // playlist; a different list is left alone.
                if (p != null && p.size() != 0) {
                    boolean playPlaylist = playlist.isSamePlaylist(p);
                    if (playPlaylist) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            ((PlaylistAdapter) adapter).setPlaylist(playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play is consumed here when the playlist was already loaded before
                // the bind finished. As in refreshList, it never interrupts other playback.
                if (Audio61097.this.autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        Audio61097.this.playTrack(Audio61097.this.autoPlayTrack);
                    }
                    Audio61097.this.autoPlayTrack = -1;
                    Audio61097.this.autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIndicator(getPlaybackOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // selectFile and loadAndMerge run on the main thread before a new sync task is created
            // and started with this screen as its activity.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadAndMerge("Audio61097_cache.dat");
            // The entries are reconciled with the files and the player once the service is here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio61097.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Reconciles the cache entries of the playlist's rows with the files on disk and with the
     * player, off the main thread, and redraws the list if anything changed. activity must be set
     * before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio61097 activity;

        @Override
        protected final Object doInBackground(Object[] paramArrayOfParams) {
            boolean playingCurrentTrack;
            boolean didUpdate = false;
            String uri;
            int i, trackCount;
            AudioItem currentTrack = null;
            // Runs only with a playlist and a bound cache service; otherwise it reports no change.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // When purge is false the file checks are skipped and shouldPersist stays false,
                // so finished entries lose their finished mark and downloaded ones fall back to
                // NONE.
                boolean purge = CachePolicy.isStorageAvailable();
                boolean clearQueued = CachePolicy.isAutoDownloadEnabled();
                // With the service bound, the player's state is folded in too. When it plays
                // another playlist, currentTrack is AudioItem.empty() and playingCurrentTrack is
                // false, so every PLAYING or STREAMING entry becomes STOPPED and no row gets a
                // live status.
                if (this.activity.audioService != null) {
                    playingCurrentTrack = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    if (playingCurrentTrack) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    trackCount = this.activity.playlist.size();
                    didUpdate = false;
                    i = 0;
                    // The row loop checks isCancelled each time, so onStop's cancel ends it
                    // between rows.
                    while (i < trackCount && !isCancelled()) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;

                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(uri);
                                // A finished entry keeps its mark only while its named file
                                // exists; a DOWNLOADED one becomes finished if its file exists and
                                // NONE otherwise, and either outcome counts as an update.
                                if (item.finished) {
                                    boolean shouldPersist = false;
                                    if (purge && this.activity.cacheService != null) {
                                        String cacheFilename = item.fileName;
                                        if (cacheFilename != null && cacheFilename.length() > 0) {
                                            File cacheFile = new File(this.activity.cacheService.getFilePath(cacheFilename));
                                            if (cacheFile.exists()) {
                                                shouldPersist = true;
                                            }
                                        }
                                    }
                                    if (!shouldPersist) {
                                        this.activity.cacheService.setFinished(uri, false);
                                        didUpdate = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean shouldPersist = false;
                                    if (purge && this.activity.cacheService != null) {
                                        String cacheFilename = item.fileName;
                                        if (cacheFilename != null && cacheFilename.length() > 0) {
                                            File cacheFile = new File(this.activity.cacheService.getFilePath(cacheFilename));
                                            if (cacheFile.exists()) {
                                                shouldPersist = true;
                                            }
                                        }
                                    }
                                    if (shouldPersist) {
                                        this.activity.cacheService.setFinished(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    didUpdate = true;
                                }

                                CacheItem.CacheStatus status = item.status;
                                // With auto-download on, QUEUED entries for cacheable, non-live
                                // rows are requested again. PLAYING or STREAMING entries that are
                                // not this playlist's current track are set to STOPPED.
                                if (clearQueued && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            this.activity.cacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playingCurrentTrack || !isCurrentTrack) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        didUpdate = true;
                                    }
                                }
                            }
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED when paused; any
                            // other state leaves it as it is.
                            if (playingCurrentTrack) {
                                CacheItem.CacheStatus status = null;
                                if (isCurrentTrack) {
                                    if (this.activity.audioService.isPlaying()) {
                                        if (this.activity.audioService.isStreaming()) {
                                            status = CacheItem.CacheStatus.STREAMING;
                                        } else {
                                            status = CacheItem.CacheStatus.PLAYING;
                                        }
                                    } else if (this.activity.audioService.isPaused()) {
                                        status = CacheItem.CacheStatus.PAUSED;
                                    }

                                    if (status != null) {
                                        this.activity.cacheService.setStatus(uri, status);
                                        didUpdate = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without the service only the file checks run; player-related statuses are
                    // left untouched.
                    trackCount = this.activity.playlist.size();
                    didUpdate = false;
                    i = 0;
                    while (i < trackCount && !isCancelled()) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            uri = audioItem.uri;
                            if (this.activity.cacheService.isTracked(uri)) {
                                CacheItem item = this.activity.cacheService.getCacheItem(uri);
                                if (item.finished) {
                                    boolean shouldPersist = false;
                                    if (purge && this.activity.cacheService != null) {
                                        String cacheFilename = item.fileName;
                                        if (cacheFilename != null && cacheFilename.length() > 0) {
                                            File cacheFile = new File(this.activity.cacheService.getFilePath(cacheFilename));
                                            if (cacheFile.exists()) {
                                                shouldPersist = true;
                                            }
                                        }
                                    }
                                    if (!shouldPersist) {
                                        this.activity.cacheService.setFinished(uri, false);
                                        didUpdate = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean shouldPersist = false;
                                    if (purge && this.activity.cacheService != null) {
                                        String cacheFilename = item.fileName;
                                        if (cacheFilename != null && cacheFilename.length() > 0) {
                                            File cacheFile = new File(this.activity.cacheService.getFilePath(cacheFilename));
                                            if (cacheFile.exists()) {
                                                shouldPersist = true;
                                            }
                                        }
                                    }
                                    if (shouldPersist) {
                                        this.activity.cacheService.setFinished(uri, true);
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    didUpdate = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            } else if (this.activity.playlist != null && this.activity.cacheService == null) {
                didUpdate = false;
            } else {
                didUpdate = false;
            }

            Boolean result = new Boolean(didUpdate);
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread and redraws the list when the pass changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean didUpdate = (Boolean) result;
            if (!isCancelled() && didUpdate.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev391844.app461738.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with the user's stored repeat and
     * order, sync the service, redraw and repaint the indicators; LOADED also saves and repaints
     * the bar, and EXPANDED ends the progress view. NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced: the service takes the new list
                // only if it had none or was on the same list.
                boolean playPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist p = Audio61097_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves after loading. An expansion is not saved here, since the expand
                    // request asks the manager to save after expanding.
                    savePlaylist();
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    Audio61097.this.updateSeekBar();
                    if (audioService != null && Audio61097.this.isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playPlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

                Playlist p = Audio61097_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                finishRefresh();
            } else if ("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev391844.app461738.Audio61097.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error ends the progress view; saving and loading errors change
                // nothing. valueOf throws for a status name that is no PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    switch (loadStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            finishRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the service in the control bar, but only while it plays this screen's playlist;
     * broadcasts about another playlist are dropped at the top.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Audio61097.this.isPlayingThisPlaylist()) {
                return;
            }
            // Playing repaints the bar, which restarts the polling loop, and ends any blink;
            // Paused shows play and starts the blink; Stopped resets progress and time and blanks
            // a real title; Preparing takes the service's title and shows pause. Every state
            // change redraws the rows.
            if ("com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {
                    case Playing:
                        Audio61097.this.updateSeekBar();
                        Audio61097.this.updatePlayPauseButtons(true);
                        Audio61097.this.stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        Audio61097.this.stopBlinking();
                        // A stopped player blanks the title unless the idle no_track text is
                        // already there.
                        if (Audio61097.this.statusText != null &&
                                !Audio61097.this.statusText.equals(Audio61097.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio61097.this.updatePlayPauseButtons(true);
                        Audio61097.this.stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev391844.app461738.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A real text while the player is stopped and a
                // real title is shown becomes "", matching the Stopped handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio61097.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(Audio61097.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev391844.app461738.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev391844.app461738.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the service's message; a missing message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev391844.app461738.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Stops the blink and leaves the time visible, since a tick may have hidden it. Nothing
     * happens until the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
