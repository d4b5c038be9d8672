/*
 * Shows a playlist of audio tracks above a controls bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService keeps download records for the same tracks. The
 * list is built from array resources or, when expandable, loaded, expanded and saved by the
 * Audio61094_PlaylistManager service, which passes the Playlist object through its static
 * setLoadedPlaylist and getLoadedPlaylist and reports results as local broadcasts. onStart binds
 * both services and registers three receivers; onStop saves, unbinds and unregisters them. Row
 * menus set a track as a system sound after permission round trips, share it, download it or show
 * its metadata.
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
 * Acts as the click listener for the transport and mode buttons and as PlaylistAdapter's
 * item-click and context-menu listener, receiving row taps in onItemClick and row menus in
 * onCreateItemContextMenu.
 */
public class Audio61094 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Mirrors AudioService broadcasts onto the controls bar; onStart registers it with the local
     * broadcast manager for the state, position, now-playing text, track and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // Drops every broadcast while the service is missing, this screen has no list, or the
            // service holds a different playlist, so playback started from another screen does not
            // move this seek bar or title.
            if ( !isPlayingThis() )
                return;
            // The STATE extra must hold the exact name of a PlayerState constant, because valueOf
            // below accepts nothing else.
            if ( "com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED".equals( action ) ) {
                String state = intent.getStringExtra( "com.mivorio.dev391844.app461738.extra.STATE" );
                intent.getIntExtra( "com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0 );
                // Do something based on the state
                switch ( AudioService.PlayerState.valueOf( state ) )
                {
                    // A new track is loading: the title switches to the service's now-playing
                    // text, the pause button shows, and the position resets to 0:00 with any pause
                    // blink stopped.
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle( audioService.getNowPlayingText() );
                        }
                        updatePlayPauseButtons( true );
                        stopBlink();
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                        break;
                    case Stopped:
                        // onStop nulls the cached seek bar, so it is looked up again here before
                        // being reset.
                        if ( seekBar == null )
                            seekBar = (SeekBar)findViewById( R.id.seekbar );
                        if ( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTime( "0:00" );
                        updatePlayPauseButtons( false );
                        stopBlink();
                        // A no-track label stays as it is; any other title is blanked when
                        // playback stops.
                        if ( statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }
                        break;
                    case Playing:
                        isProgressEnabled();
                        // Refresh everything in case we were paused
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        stopBlink();
                        break;
                    // Paused shows the play button and starts the blink timer, which toggles the
                    // current-time text until stopBlink runs, as the Preparing, Stopped and
                    // Playing branches do.
                    case Paused:
                        updatePlayPauseButtons( false );
                        if ( blinkController != null ) {
                            blinkController.start();
                        }
                        break;
                    default: {
                        break;
                    }
                }
                // After any state change every row is rebound from the playlist, so the list
                // redraws with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
            else if ( "com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Position updates need the cached seek bar; after onStop has nulled it they are
                // dropped. Example: SEEK_POSITION 65000 sets progress to 65000 and the time text
                // to TimeFormat.format(65000).
                if ( seekBar != null ) {
                    int newPosition = intent.getIntExtra( "com.mivorio.dev391844.app461738.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( newPosition );
                    setCurrentTime( TimeFormat.format( newPosition ) );
                }
                else
                    isDebugEnabled();
            }
            else if ( "com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                // A missing or empty now-playing text is shown as the no-track string.
                isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra( "com.mivorio.dev391844.app461738.extra.NOW_PLAYING_TEXT" );
                if ( nowPlaying == null || nowPlaying.length() == 0 ) {
                    nowPlaying = getString( R.string.no_track );
                }
                else {
                    // Make sure the service hasn't already stopped
                    if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals( getString( R.string.no_track ) ) ) {
                        // When the service is already Stopped and the title shows anything other
                        // than the no-track label, the incoming text becomes an empty title, so a
                        // late broadcast does not bring a track name back after a stop.
                        nowPlaying = "";
                    }
                }
                setTrackTitle( nowPlaying );
            }
            else if ( "com.mivorio.dev391844.app461738.broadcast.TRACK_CHANGED".equals( action ) ) {
            }
            else if ( "com.mivorio.dev391844.app461738.broadcast.ERROR".equals( action ) ) {
                // An ERROR broadcast puts its message in the title line; without a message the
                // title is left alone.
                String message = intent.getStringExtra( "com.mivorio.dev391844.app461738.extra.ERROR_MESSAGE" );
                if ( message != null )
                    setTrackTitle( message );
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            if ( !"com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.mivorio.dev391844.app461738.SetRingtoneService.ERROR".equals( action );
            }
        }
    }
    
    /**
     * Receives the results of Audio61094_PlaylistManager; the Playlist object is not in the intent
     * but is read from the manager's static getLoadedPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();
            // On a load, servicePlaying is computed before the field is replaced, so it compares
            // the service with the old list; it is also true when the service holds no playlist at
            // all.
            if ( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // See if service was already playing
                boolean servicePlaying = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) );
                // Repeat and shuffle come from preferences and overwrite whatever modes the loaded
                // list carries, so the user's current choice wins.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newList = Audio61094_PlaylistManager.getLoadedPlaylist();
                if ( newList != null ) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    // syncServicePlaylist moves the service's current track index and player state
                    // onto the new list before the adapter is pointed at it.
                    syncServicePlaylist( playlist );
                    refreshList();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );

                    // Save the new playlist
                    savePlaylist();
                    
                    // savePlaylist above writes the freshly loaded list back through the manager;
                    // then a service that had this list or none is handed the new instance with
                    // startPosition 0.
                    if ( servicePlaying ) {
                        // Tell the audio service about the new playlist
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                    
                    isProgressEnabled();
                    // Refresh everything in case title changed
                    refreshPlaybackUi();
                    isDebugEnabled();
                    
                    // If current track is paused, restart blink timer
                    if ( audioService != null && isPlayingThis() && audioService.getState() == AudioService.PlayerState.Paused ) {
                        // refreshPlaybackUi does not start the blink, so a paused track of this
                        // list restarts it here.
                        if ( blinkController != null )
                            blinkController.start();
                    }
                    isCacheEnabled();
                }
            }
            else if ( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // When no saved list could be loaded, the list is built by expanding the resource
                // arrays instead, which also starts the refresh animation.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                // See if service was already playing
                boolean servicePlaying = ( audioService != null && ( audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist( playlist ) ) );
                // Same hand-over as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // asked the manager to save after expanding; the refresh animation stops
                // afterwards even when no list came back.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                Playlist newList = Audio61094_PlaylistManager.getLoadedPlaylist();
                if ( newList != null ) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncServicePlaylist( playlist );
                    refreshList();
                    updateShuffleIcon( getShuffleMode() );
                    updateRepeatIcon( getRepeatMode() );
                    
                    if ( servicePlaying ) {
                        // Tell the audio service about the new playlist
                        audioService.setPlaylist( playlist );
                        audioService.startPosition = 0;
                    }
                    isCacheEnabled();
                }

                // Un-animate the refresh button
                stopRefresh();
            }
            else if ( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            }
            else if ( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.broadcast.ERROR".equals( action ) ) {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING stops the
                // refresh animation that expandPlaylist started, while load or save errors change
                // nothing on screen.
                String status = intent.getStringExtra( "com.mivorio.dev391844.app461738.PlaylistManager.extra.STATUS" );
                if ( status != null ) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
                    switch ( playlistStatus ) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            isCacheEnabled();
        }
    }
    
    /**
     * Reconciles cache records with the files on disk and with the player's state on a background
     * thread, then redraws the list if any record changed. The activity field must be set before
     * execute, as cacheConnection does; a running pass is cancelled when a new one starts and in
     * onStop.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio61094 activity;
        
        @Override
        protected Boolean doInBackground( Void... params )
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked and the result is
            // false.
            if ( list != null && activity.audioCacheService != null ) {
                // Without storage, the availability checks below are always false.
                // Finished records become unfinished and DOWNLOADED records go back to NONE,
                // whether or not the file exists.
                boolean automatic = CachePolicy.isStorageAvailable();
                // autoDownload only affects QUEUED records, which start downloading only when it
                // is on and the track is cacheable and not a live stream.
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    // playing means the service holds this same playlist; otherwise currentTrack
                    // is AudioItem.empty(), and isSameAs compares each row against that.
                    boolean playing = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
                    AudioItem currentTrack = ( playing ? activity.audioService.getCurrentItem() : AudioItem.empty() );
                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a cancel stops it early and the
                    // result covers only the tracks already seen.
                    for ( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem track = activity.playlist.getItem( i );
                        if ( track != null ) {
                            // Records are keyed by the track's URI.
                            String cacheKey = track.uri;
                            boolean isCurrent = track.isSameAs( currentTrack );
                            if ( activity.audioCacheService.isTracked( cacheKey ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( cacheKey );
                                // A finished record survives only if storage is available and its
                                // file still exists on disk. The DOWNLOADED branch below marks the
                                // record finished when the file is there, or resets it to NONE so
                                // it is fetched again; either way the list needs a redraw.
                                if ( cacheItem.finished ) {
                                    // Is a finished file - make sure it is still there
                                    if ( !( automatic && activity.isCachedFileAvailable( cacheItem.fileName ) ) ) {
                                        // Mark it unfinished
                                        activity.audioCacheService.setFinished( cacheKey, false );
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.status == CacheItem.CacheStatus.DOWNLOADED ) {
                                    // Downloaded, but should be finished - make sure it is still there
                                    if ( automatic && activity.isCachedFileAvailable( cacheItem.fileName ) )
                                        // Mark it finished if it is still there
                                        activity.audioCacheService.setFinished( cacheKey, true );
                                    else
                                        // Reset it so it will be downloaded again
                                        activity.audioCacheService.setStatus( cacheKey, CacheItem.CacheStatus.NONE );
                                    changed = true;
                                }
                                // The status tested next comes from the cacheItem fetched for this
                                // iteration; it is not fetched again after the updates above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                if ( autoDownload && status == CacheItem.CacheStatus.QUEUED ) {
                                    // Start queued items
                                    if ( track.isCacheable() && !track.type.isLiveStream() )
                                        activity.audioCacheService.downloadFile( track.uri );
                                }
                                else if ( status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING ) {
                                    // Reset if this isn't the current track or the service isn't playing
                                    if ( !playing || !isCurrent ) {
                                        // A PLAYING or STREAMING mark left on a track that is not
                                        // the service's current item, or on any track while
                                        // another list plays, becomes STOPPED.
                                        activity.audioCacheService.setStatus( cacheKey, CacheItem.CacheStatus.STOPPED );
                                        changed = true;
                                    }
                                }
                            }
                            // The current track then gets its live mark whether or not it was
                            // tracked: STREAMING or PLAYING while playing, PAUSED while paused; a
                            // stopped player leaves the status as set above.
                            if ( playing && isCurrent ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() )
                                        activity.audioCacheService.setStatus( cacheKey, CacheItem.CacheStatus.STREAMING );
                                    else
                                        activity.audioCacheService.setStatus( cacheKey, CacheItem.CacheStatus.PLAYING );
                                    changed = true;
                                }
                                else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setStatus( cacheKey, CacheItem.CacheStatus.PAUSED );
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without an AudioService only the file checks run: no queued downloads start
                    // and no playing marks are reset.
                    int size = activity.playlist.size();
                    for ( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem track = activity.playlist.getItem( i );
                        if ( track != null ) {
                            String cacheKey = track.uri;
                            if ( activity.audioCacheService.isTracked( cacheKey ) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem( cacheKey );
                                // A finished record whose file is still there is skipped by
                                // continue, so it does not set changed.
                                if ( cacheItem.finished ) {
                                    // Is a finished file - make sure it is still there
                                    if ( automatic && activity.isCachedFileAvailable( cacheItem.fileName ) )
                                        continue;
                                    // Mark it unfinished
                                    activity.audioCacheService.setFinished( cacheKey, false );
                                }
                                else {
                                    // Records that are neither finished nor DOWNLOADED are left as
                                    // they are.
                                    if ( cacheItem.status != CacheItem.CacheStatus.DOWNLOADED )
                                        continue;
                                    // Downloaded, but should be finished - make sure it is still there
                                    if ( automatic && activity.isCachedFileAvailable( cacheItem.fileName ) )
                                        // Mark it finished if it is still there
                                        activity.audioCacheService.setFinished( cacheKey, true );
                                    else
                                        // Reset it so it will be downloaded again
                                        activity.audioCacheService.setStatus( cacheKey, CacheItem.CacheStatus.NONE );
                                }
                                // Reached only after a record was altered, so changed stays false
                                // when every record was already consistent.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if ( activity.playlist != null ) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean( changed );
        }
        @Override
        protected void onPostExecute( Boolean changed )
        {
            // The list is redrawn only when the pass changed a record and was not cancelled.
            if ( !isCancelled() && changed && activity.recyclerView != null ) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
        @Override
        protected void onCancelled()
        {
        }
    }
    
    private static boolean initialized = true;
    
    /**
     * A non-null receiver is registered; onStop unregisters and nulls each one, so the next
     * onStart registers a fresh instance.
     */
    private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    
    /**
     * Replaced by loads and expansions, and by the service's own instance in onServiceConnected
     * when both hold the same playlist.
     */
    private Playlist playlist = null;
    
    private ImageButton playButton = null;
    private ImageButton pauseButton = null;
    
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; either one stops onStart binding a second time, and onStop unbinds when either is
     * set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    
    /**
     * Obtained in onCreate and used to register and unregister all three receivers, so these
     * broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager localBroadcast = null;
    
    /**
     * Sets a track as ringtone (type 1), notification sound (2) or alarm sound (3) once external
     * storage may be written. The type doubles as the permission request code, and
     * pendingRequestType and pendingTrackIndex carry the request across the permission dialog to
     * onRequestPermissionsResult. With permission already granted setAs runs at once and the
     * pending values return to -1.
     */
    private void prepareSetAs( int type, int trackNumber )
    {
        pendingRequestType = type;
        pendingTrackIndex = trackNumber;
        if ( ContextCompat.checkSelfPermission( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            // Permission has not been granted
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                // Show a dialog explaining permission and asking user to confirm
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick( DialogInterface dialog, int which )
                        {
                            // OK asks for the permission with the saved type as request code;
                            // Cancel, or cancelling the dialog, clears the pending request so no
                            // later result acts on it.
                            switch ( which ) {
                                case Dialog.BUTTON_POSITIVE: // OK
                                    ActivityCompat.requestPermissions( Audio61094.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType );
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel( DialogInterface dialog )
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    } );
            }
            else {
                // Or just request it, no explanation needed
                ActivityCompat.requestPermissions( this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type );
            }
        }
        else {
            // permission has already been granted
            switch ( type ) {
                // A type other than 1 to 3 sets nothing, and the pending values are cleared all
                // the same.
                case 1:
                    setAs( trackNumber, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setAs( trackNumber, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setAs( trackNumber, RingtoneManager.TYPE_ALARM );
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the user to allow this app to modify system settings before a set-as request goes on.
     * OK opens the system page with request code 50; onActivityResult then resumes the saved type
     * and track through prepareSetAs, which checks storage permission next.
     */
    private void requestWriteSettings( int type, int trackNumber )
    {
        pendingRequestType = type;
        pendingTrackIndex = trackNumber;
        showConfirmDialog( getString( R.string.write_settings_permission_request ),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick( DialogInterface dialog, int which )
                {
                    switch ( which ) {
                        case Dialog.BUTTON_POSITIVE: { // OK
                            // Let the user allow this app to modify system settings
                            Intent intent = new Intent( "android.settings.action.MANAGE_WRITE_SETTINGS" );
                            // The package URI opens the settings page at this app's own entry.
                            intent.setData( Uri.parse( "package:com.mivorio.dev391844.app461738" ) );
                            startActivityForResult( intent, 50 );
                            break;
                        }
                        case Dialog.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel( DialogInterface dialog )
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            } );
    }
    
    /**
     * infoItem is the track whose metadata is being fetched while progress dialog 3 is up; it is
     * saved across recreation so onCreate can tell that a fetch was in progress.
     */
    AudioItem infoItem = null;
    /**
     * infoTask is the running metadata task; cancelling dialog 3 or destroying the activity
     * cancels it.
     */
    InfoTask infoTask = null;
    /**
     * The last stream URL whose metadata fetch failed, written by the stream task's error callback
     * and read by isNewSource; it survives recreation under the LastBad7Html key.
     */
    volatile String lastFailedUrl = null;
    /**
     * True while info dialog 2 is meant to be shown; OK or cancel on that dialog clears it.
     */
    boolean showingInfo = false;
    private View infoView = null;
    /**
     * These strings hold what dialog 2 shows; onPrepareDialog hides each optional row whose string
     * is null or empty, and all six survive recreation.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Vertical scroll of the info dialog, saved while it shows and reapplied when its description
     * is filled in.
     */
    int infoScrollY;
    /**
     * Background colour from onToolbarSwatchReady, also applied to the controls bar.
     */
    private int toolbarColor;
    /**
     * True when the playlist is managed by Audio61094_PlaylistManager, which loads, expands and
     * saves it and gives it a refresh action, rather than built straight from resources.
     */
    private boolean playlistExpandable = false;
    /**
     * -1 means no track was requested. Otherwise it holds the index from the "AutoPlayTrack"
     * intent extra, which is played at most once.
     */
    private int autoPlayTrack = -1;
    private boolean retaining = false;
    /**
     * When set, track 0 is played once the service and playlist are both ready; onCreate starts it
     * false.
     */
    private boolean pendingAutoPlay;
    /**
     * The app-name id for AppInfo.getAppName; -1 means it has not been read yet.
     */
    int appNameId = -1;
    /**
     * pendingRequestType and pendingTrackIndex hold a set-as request across permission and
     * settings round trips; -1 means none is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem exists only while the options menu carries the refresh action; refreshNeeded
     * decides whether that action is kept; refreshAnimating remembers a requested animation until
     * the menu item exists.
     */
    private MenuItem refreshItem;
    private boolean refreshNeeded;
    private boolean refreshAnimating;
    
    /**
     * A no-argument Handler attaches to the looper of the thread creating the activity, the main
     * thread, so metadata callbacks post their dialog changes through it.
     */
    private final Handler handler = new Handler();
    
    /**
     * A negative index is ignored; any other plays that row through playTrack.
     */
    @Override
    public final void onItemClick( int index )
    {
        if ( index < 0 )
            return;
        playTrack( index );
        eventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * The group id of each entry names the action and the item id carries the track index, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * index that is not valid for the playlist adds no entries.
     */
    @Override
    public final void onCreateItemContextMenu( ContextMenu menu, int index )
    {
        if ( playlist != null && playlist.isValidIndex( index ) ) {
            AudioItem item = playlist.getItem( index );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, index, 0, R.string.audio_context_menu_track_info );
            }
            else {
                // A slot without an item gets a generic header and no info entry, but the set-as
                // and share entries are still added.
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            // The ringtone entry is offered only on devices that report a phone type.
            if ( showRingtone && hasPhoneService() ) {
                menu.add( 1, index, 0, R.string.audio_context_menu_ringtone );
            }
            if ( showNotification ) {
                menu.add( 2, index, 0, R.string.audio_context_menu_notification_sound );
            }
            if ( showAlarm ) {
                menu.add( 3, index, 0, R.string.audio_context_menu_alarm_sound );
            }
            if ( showShareOption ) {
                menu.add( 4, index, 0, R.string.audio_context_menu_share );
            }
        }
    }
    
    /**
     * Connection to AudioService; it adopts the service's playlist when both hold the same list
     * and carries out a requested auto-play once the service has a list.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service )
        {
            // We've bound to AudioService, cast the IBinder and get AudioService
            // instance
            audioService = (AudioService)( (ServiceBinder)service ).service.get();
            // The binder is cast to ServiceBinder, whose service field supplies the AudioService
            // instance.
            serviceBound = true;

            // The controls are refreshed as soon as the service is known; a paused track of this
            // list also restarts the blink.
            refreshPlaybackUi();
            isDebugEnabled();
            if ( audioService != null && isPlayingThis() && audioService.getState() == AudioService.PlayerState.Paused ) {
                if ( blinkController != null )
                    blinkController.start();
            }
            
            if ( playlist != null && audioService != null ) {
                // Make sure service is set to same playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, is given this list; isCacheEnabled
                // returns false, so the service's auto-play is switched off.
                if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    audioService.setAutoPlay( isCacheEnabled() );
                }
                else {
                    // Use the service playlist if it is the same list
                    if ( playlist.isSamePlaylist( servicePlaylist ) ) {
                        // With the same playlist on both sides, this screen takes the service's
                        // instance so its current index and player state are the ones shown, and
                        // the adapter switches to it.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay( isCacheEnabled() );
                        isCacheEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                            adapter.setPlaylist( servicePlaylist );
                    }
                }
                isCacheEnabled();
                // Auto-play runs only after the service has a playlist. autoPlayTrack takes
                // priority over pendingAutoPlay, and both are cleared so playback starts once. As
                // in refreshList, it never interrupts playback, or a pause on this same list.
                if ( autoPlayTrack >= 0 ) {
                    // Example: AutoPlayTrack 2 with the service stopped plays row 2; with the
                    // service paused on this list nothing plays, yet the request is still cleared.
                    if ( audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSamePlaylist( audioService.getPlaylist() ) )
                        playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                }
                else if ( pendingAutoPlay ) {
                    // The pending auto-play starts the first row, index 0.
                    playTrack( 0 );
                    pendingAutoPlay = false;
                }
            }

            // The mode icons follow the saved preferences, which may differ from the modes of the
            // service's list.
            updateShuffleIcon( getShuffleMode() );
            updateRepeatIcon( getRepeatMode() );
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            // Only serviceBound is cleared; audioService keeps its last instance and
            // serviceBinding stays set, so onStart does not bind again while onStop still unbinds.
            serviceBound = false;
        }
    };
    
    /**
     * audioCacheService is set by cacheConnection and keeps its instance after a disconnection;
     * cacheBound mirrors the connection; cacheSyncTask is the running reconciliation pass.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection to AudioCacheService, bound in every onStart and unbound in every onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected( ComponentName className, IBinder service )
        {
            // We've bound to AudioCacheService, cast the IBinder and get
            // AudioCacheService instance
            audioCacheService = (AudioCacheService)( (ServiceBinder)service ).service.get();
            cacheBound = true;
            
            // The shared record file is selected first, then the records in this screen's own file
            // are loaded and merged.
            audioCacheService.selectFile( "audio_cache.dat" );
            audioCacheService.loadAndMerge( "Audio61094_cache.dat" );
            isCacheEnabled();

            // Bring the cache records in line with the files and the player
            if ( cacheSyncTask != null )
                cacheSyncTask.cancel( true );
            // A new pass replaces the previous one, which is cancelled first so two passes do not
            // update the same records at once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio61094.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected( ComponentName className )
        {
            // Only the bound flag and cacheApi are reset here; audioCacheService keeps its
            // reference.
            cacheBound = false;
            cacheApi = null;
            isCacheEnabled();
        }
    };
    
    /**
     * Views are found lazily and cached; onStop nulls titleView and seekBar so they are looked up
     * again after the next start.
     */
    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView totalTime;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing; it is saved
     * across recreation and compared with the no-track string to decide whether a new title may
     * replace it.
     */
    private String statusText;
    
    /**
     * Set on connection and cleared only in onDestroy, so it outlives onStop.
     */
    private AudioService audioService;
    
    private boolean blinkOn = false;
    
    /**
     * Each BlinkTimer tick flips the current-time text between visible and invisible while a track
     * is paused; stopBlink stops it and leaves the text visible.
     */
    private BlinkTimer blinkController = new BlinkTimer( new Runnable()
    {
        @Override
        public final void run()
        {
            if ( currentTime != null ) {
                currentTime.setVisibility( blinkOn ? View.VISIBLE : View.INVISIBLE );
                blinkOn = !blinkOn;
            }
        }
    } );
    
    /**
     * Returns null when the layout has no current-time view; setCurrentTime then does nothing.
     */
    TextView getCurrentTime()
    {
        if ( currentTime == null )
            currentTime = (TextView)findViewById( R.id.time_current );
        return currentTime;
    }
    
    void setCurrentTime( String time )
    {
        TextView current = getCurrentTime();
        if ( current != null )
            current.setText( time );
    }
    
    /**
     * Same lazy lookup for the total-time view, used by setTotalTime.
     */
    TextView getTotalTime()
    {
        if ( totalTime == null )
            totalTime = (TextView)findViewById( R.id.time_total );
        return totalTime;
    }
    
    void setTotalTime( String time )
    {
        TextView total = getTotalTime();
        if ( total != null )
            total.setText( time );
    }
    
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * These flags decide which context-menu entries appear and whether share is shown as a toolbar
     * action; all start true.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * A single Toast is reused, so a new mode message replaces the text of the one on screen
     * rather than queueing another.
     */
    private Toast toast = null;
    /**
     * tintColor and dimTint get their working values in applyToolbarTheme; dimTint colours
     * inactive mode icons and tintColor the rest of the controls bar.
     */
    private int tintColor = -536870913;
    private int dimTint = -536870913;
    
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    
    private static boolean isProgressEnabled()
    {
        return true;
    }
    
    private static boolean isDebugEnabled()
    {
        return false;
    }
    
    private static boolean isNowPlayingTextEnabled()
    {
        return true;
    }
    
    /**
     * Returns false, so onServiceConnected turns the service's auto-play off.
     */
    private static boolean isCacheEnabled()
    {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString( R.string.Audio61094_activity_title );
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    /**
     * Delegates to the shared ParentChecker.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable( this, "material" );
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray( R.array.activity_000_classes );
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    /**
     * Builds the screen in a fixed order: controls are inflated and wired, saved state is
     * restored, the intent's auto-play request is read, and only then is the playlist loaded or
     * built, because refreshList may act on autoPlayTrack. When the manager is already loading or
     * expanding, the list is left to its broadcast.
     */
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        
        localBroadcast = LocalBroadcastManager.getInstance( this );
        
        setToolbarTitle( R.string.Audio61094_activity_title );
        
        // The controls layout is inflated into the stub; NO_ID lets the inflated root keep its own
        // id. If inflation yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            stub.setInflatedId( LinearLayout.NO_ID );
            View inflated = stub.inflate();
            if ( inflated == null )
                stub.setVisibility( View.GONE );
        }
        
        playButton = getPlayButton();
        if ( playButton != null )
            playButton.setOnClickListener( this );
        pauseButton = getPauseButton();
        if ( pauseButton != null )
            pauseButton.setOnClickListener( this );
        
        ImageButton prev = (ImageButton)findViewById( R.id.prev );
        if ( prev != null )
            prev.setOnClickListener( this );
        ImageButton next = (ImageButton)findViewById( R.id.next );
        if ( next != null )
            next.setOnClickListener( this );
        
        ImageButton shuffleButton = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null )
            shuffleButton.setOnClickListener( this );
        ImageButton repeatButton = (ImageButton)findViewById( R.id.indicator_repeat );
        if ( repeatButton != null )
            repeatButton.setOnClickListener( this );
        
        // recyclerView is used without null checks here and in several other methods, so the
        // layout must provide R.id.recycler; setHasFixedSize states that row changes do not change
        // the view's own size.
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        
        // appNameId is looked up once; -1 marks it unread.
        if ( appNameId == -1 )
            appNameId = AppInfo.getAppNameId( this );
        boolean gettingInfo = false;
        // Keys match onSaveInstanceState. A saved infoItem means a metadata fetch was running when
        // the activity went away, and that sets gettingInfo, which later makes the playlist age
        // limit 0 instead of one day.
        if ( savedInstanceState != null ) {
            showingInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastFailedUrl = savedInstanceState.getString( "LastBad7Html" );
            infoItem = (AudioItem)savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( infoItem != null )
                gettingInfo = true;
            infoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            infoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            infoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            infoYear = savedInstanceState.getString( "TrackInfoYear" );
            infoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            infoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            infoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            
            // The saved title is shown again at once, before any service connects.
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null )
                setTrackTitle( statusText );
            
            // refreshAnimating is restored so onCreateOptionsMenu restarts the refresh animation
            // after recreation.
            refreshAnimating = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            refreshNeeded = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }
        
        Intent intent = getIntent();
        // Only a fresh start takes the request; a recreated screen would start the track again.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        // pendingAutoPlay starts false on every create.
        pendingAutoPlay = false;
        
        // When the manager is idle this screen starts the playlist itself; otherwise it waits for
        // the manager's broadcast.
        if ( !Audio61094_PlaylistManager.isLoadingOrExpanding( this ) ) {
            // See if this activity can expand the playlist
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio61094_track_types, R.array.Audio61094_track_files );
            // An expandable list is loaded from the saved file, and refreshNeeded puts the refresh
            // action in the menu.
            if ( playlistExpandable ) {
                // Set refresh button
                refreshNeeded = true;
                // See if the service has a saved playlist
                long ageLimit = 86400000L; // 24 hours
                if ( showingInfo || gettingInfo ) ageLimit = 0L;
                loadPlaylist( ageLimit );
            }
            else {
                // Load list from resource file
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                // A fixed list is built synchronously from the four array resources, so it exists
                // before any service connects.
                expander.name = "Audio61094/playlist_461738_391844_61094";
                Playlist.PlaylistExpander loaded = expander.fromResources( this, R.array.Audio61094_track_files, R.array.Audio61094_track_titles, R.array.Audio61094_track_descriptions, R.array.Audio61094_track_types );
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;

                // Apply current preferences (it will be refreshed when the service connects)
                loaded.playbackOrder = getShuffleMode();
                // The stored modes are applied now; onServiceConnected may later swap in the
                // service's own instance of the same list.
                loaded.repeatMode = getRepeatMode();
                // ownerClassName records which activity built the list.
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                // audioService is normally still null here, so any auto-play waits for
                // onServiceConnected.
                refreshList();
            }
        }
        else {
            // Unless activity is being recreated, set expandability based on playlist size
            if ( savedInstanceState == null ) {
                // See if this activity can expand the playlist
                playlistExpandable = Playlist.isExpandable( this, R.array.Audio61094_track_types, R.array.Audio61094_track_files );
                // On a fresh start while the manager is busy, expandability is computed again; on
                // recreation the saved value stands.
                refreshNeeded = playlistExpandable;
            }
            // startRefresh before the menu exists only sets refreshAnimating, which
            // onCreateOptionsMenu acts on.
            if ( Audio61094_PlaylistManager.isExpanding( this ) ) {
                // Animate refresh action button
                startRefresh();
            }
        }

        // Set so volume controls will manage song audio
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        
        AdManager.showContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
        
        Display display = ( (WindowManager)getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        if ( display != null )
            rotation = display.getRotation();
        
        // -1 means no toolbar text colour was supplied, so the theme's colour is used.
        applyToolbarTheme( -1 );
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    /**
     * Binds AudioService unless a bind is pending or done, binds AudioCacheService on every start
     * to pair with the unbind in every onStop, and registers the receivers. refreshPlaybackUi runs
     * at the end; since audioService keeps its instance across onStop, a restart can show playback
     * before the new connection arrives.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // Get player type
        playerType = PodcastPreferences.getPlayerType( this );
        
        // Bind to the service
        if ( !serviceBound && !serviceBinding ) {
            // serviceBinding is set before bindService so a second onStart before the connection
            // does not bind again.
            serviceBinding = true;
            Intent intent = new Intent( "com.mivorio.dev391844.app461738.audio.action.START", null, this, AudioService.class );
            intent.putExtra( "com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0 );
            bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
        }
        
        // Bind to the cache service while started
        bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
        
        // Register for Audio Service state changes
        if ( audioReceiver == null ) {
            // Each filter lists exactly the actions its receiver tests, plus the default category.
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev391844.app461738.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev391844.app461738.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev391844.app461738.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev391844.app461738.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "com.mivorio.dev391844.app461738.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                localBroadcast.registerReceiver( audioReceiver, intentFilter );
            }
        }

        // Register for Set Ringtone status changes
        if ( ringtoneReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_SET" );
            intentFilter.addAction( "com.mivorio.dev391844.app461738.SetRingtoneService.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) {
                localBroadcast.registerReceiver( ringtoneReceiver, intentFilter );
            }
        }
        
        // Register for Playlist Manager status changes
        if ( playlistReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) {
                localBroadcast.registerReceiver( playlistReceiver, intentFilter );
            }
        }
        
        refreshPlaybackUi();
    }
    /**
     * Request codes 1 to 3 come from prepareSetAs and match its set-as types. A grant runs setAs
     * with the saved track; a denial does nothing. The pending request is cleared for every code,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        switch ( requestCode ) {
            case 1: // RINGTONE
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAs( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2: // NOTIFICATION
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAs( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3: // ALARM
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAs( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only managed lists react to a restart: EXPANDED expands again from resources, SAVED
        // reloads the saved file with a one-day age limit, and any other status leaves the list
        // alone.
        if ( playlistExpandable ) {
            // Try to expand the playlist
            AdManager.refresh();
            PlaylistStatus status = Audio61094_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED ) {
                long ageLimit = 86400000L; // 24 hours
                loadPlaylist( ageLimit );
            }
        }
    }
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState )
    {
        super.onRestoreInstanceState( savedInstanceState );
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    /**
     * Asks the manager to read the saved list file, passing ageLimit as the maximum age in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * falls back to expandPlaylist.
     */
    private void loadPlaylist( long ageLimit )
    {
        // Load the original playlist in the background
        Intent intent = new Intent( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.action.LOAD", null, this, Audio61094_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61094_playlist.json" );
        intent.putExtra( "com.mivorio.dev391844.app461738.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit );
        startService( intent );
    }
    
    /**
     * Reads the repeat mode stored by setRepeatMode, OFF when none is stored. valueOf throws on an
     * unknown stored name rather than returning null, so the fallback below runs only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Get repeat mode from preferences
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode listMode = null;
        if ( prefs != null )
            listMode = Playlist.RepeatMode.valueOf( prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
        if ( listMode == null ) {
            // Use the defaults
            if ( playlist != null )
                listMode = playlist.repeatMode;
            else if ( audioService != null )
                listMode = audioService.getRepeatMode();
            else
                listMode = Playlist.RepeatMode.OFF;
        }
        return listMode;
    }

    /**
     * Same for playback order, SEQUENTIAL when nothing is stored; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        // Get shuffle mode from preferences
        SharedPreferences prefs = getPrefs();
        Playlist.PlaybackOrder shuffleMode = null;
        if ( prefs != null )
            shuffleMode = Playlist.PlaybackOrder.valueOf( prefs.getString( "PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name() ) );
        if ( shuffleMode == null ) {
            // Use the defaults
            if ( playlist != null )
                shuffleMode = playlist.playbackOrder;
            else if ( audioService != null )
                shuffleMode = audioService.getPlaybackOrder();
            else
                shuffleMode = Playlist.PlaybackOrder.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * The mode preferences live in a named private file, separate from the activity's own
     * getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences( "com.mivorio.dev391844.app461738.AudioActivity", Context.MODE_PRIVATE );
        return prefs;
    }

    /**
     * Runs on every pause and before a refresh. Example: rows 0 and 1 are cut off and row 2 is the
     * first fully visible, so listIndex 2 is stored; with no fully visible row, 0 is stored.
     * commit writes synchronously.
     */
    private void savePreferences()
    {
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION )
                listIndex = 0;
            // Save preferences
            SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
            if ( prefs != null ) {
                SharedPreferences.Editor edit = prefs.edit();
                if ( edit != null ) {
                    edit.putInt( "listIndex", listIndex );
                    
                    // Store current playlist state
                    if ( playlist != null ) {
                        // The list's player state name and current index are stored alongside when
                        // a list exists.
                        edit.putString( "playerState", playlist.playerState.name() );
                        edit.putInt( "currentTrack", playlist.getCurrentIndex() );
                    }
                    
                    edit.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only hands it the current list; then scrolls
     * to the saved position and carries out a pending auto-play when the service is bound.
     */
    private void refreshList()
    {
        if ( recyclerView == null )
            return;
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_audio61094 ) );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist( playlist );
        }
        // Restore the saved list position
        SharedPreferences prefs = getPreferences( Context.MODE_PRIVATE );
        if ( prefs != null ) {
            int listIndex = prefs.getInt( "listIndex", 0 );
            if ( layoutManager != null )
                layoutManager.scrollToPosition( listIndex );
        }
        // Example: AutoPlayTrack 3 with the service paused on another list plays row 3; paused on
        // this list or already playing, nothing starts, but the request is cleared either way so
        // it cannot fire later.
        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !sameList )
                    playTrack( autoPlayTrack );
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play nothing more happens.
                if ( !pendingAutoPlay )
                    return;
                boolean sameList = playlist.isSamePlaylist( audioService.getPlaylist() );
                if ( audioService.isStopped() || audioService.isPaused() && !sameList )
                    playTrack( 0 );
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Hands a freshly loaded list to the service while keeping its place. If the service holds a
     * different playlist it returns before setPlaylist, so that playback is untouched; if the
     * service has no list, the new one is set directly.
     */
    private void syncServicePlaylist( Playlist newList )
    {
        if ( audioService != null && newList != null ) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null ) {
                Playlist.checkState();
                // When the new list equals the current one, the index search is skipped and only
                // the player state is copied.
                if ( !servicePlaylist.isEqualTo( playlist ) ) {
                    if ( !servicePlaylist.isSamePlaylist( newList ) )
                        return;
                    // See if we can continue with the current track
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when that slot still holds the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by URI. Example: a track moved from row 2 to row 4 by a refresh is
                    // found at 4.
                    if ( trackIndex == -1 || !AudioItem.areSame( servicePlaylist.getItem( trackIndex ), audioService.getCurrentItem() ) ) {
                        // Find the current item in the new list
                        AudioItem current = audioService.getCurrentItem();
                        if ( current != null ) {
                            trackIndex = newList.indexOf( current );
                            if ( trackIndex == -1 )
                                trackIndex = newList.indexOfUri( current.uri );
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index still -1 leaves the new list's own current index as it was.
                    if ( newList.isValidIndex( trackIndex ) )
                        newList.setCurrentIndex( trackIndex );
                }
                // The service's player state is copied so the new list reports the same state as
                // before.
                newList.playerState = audioService.getState();
            }
            audioService.setPlaylist( newList );
            audioService.startPosition = 0;
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.showContentAd( this, (LinearLayout)findViewById( R.id.contentAdLayout ) );
    }

    /**
     * A background of -1 means none was supplied and leaves the controls bar colour; the text
     * colour is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady( int background, int textColor )
    {
        if ( background != -1 ) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout)findViewById( R.id.music_controls );
            if ( layout != null ) {
                layout.setBackgroundColor( toolbarColor );
            }
        }
        applyToolbarTheme( textColor );
    }
    
    /**
     * Picks tintColor from the given colour or, for -1, from the toolbar theme's primary text
     * colour; dimTint is the theme's secondary colour derived from it. Buttons, title and times
     * take tintColor, the shuffle and repeat indicators take dimTint, and updateShuffleIcon and
     * updateRepeatIcon later brighten the active one.
     */
    private void applyToolbarTheme( int textColor )
    {
        // Change to configured color if not set
        if ( textColor == -1 ) {
            int themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( themeId != 0 ) {
                tintColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemedContext( this, themeId ) );
            }
        }
        else
            tintColor = textColor;
        // Figure out dimmer color
        dimTint = tintColor;
        // If the toolbar theme attribute does not resolve, dimTint stays equal to tintColor.
        int themeId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( themeId != 0 ) {
            dimTint = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, themeId ), tintColor );
        }
        
        ImageView i = (ImageView)findViewById( R.id.play );
        if ( i != null )
            i.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        i = (ImageView)findViewById( R.id.pause );
        if ( i != null )
            i.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        TextView tv = (TextView)findViewById( R.id.track_title );
        if ( tv != null )
            tv.setTextColor( tintColor );
        tv = (TextView)findViewById( R.id.time_current );
        if ( tv != null )
            tv.setTextColor( tintColor );
        i = (ImageView)findViewById( R.id.prev );
        if ( i != null )
            i.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        i = (ImageView)findViewById( R.id.next );
        if ( i != null )
            i.setColorFilter( tintColor, PorterDuff.Mode.SRC_IN );
        i = (ImageView)findViewById( R.id.indicator_shuffle );
        if ( i != null )
            i.setColorFilter( dimTint, PorterDuff.Mode.SRC_IN );
        i = (ImageView)findViewById( R.id.indicator_repeat );
        if ( i != null )
            i.setColorFilter( dimTint, PorterDuff.Mode.SRC_IN );
        tv = (TextView)findViewById( R.id.time_total );
        if ( tv != null )
            tv.setTextColor( tintColor );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // retaining is set here and cleared in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * True only when a service and a list exist and the service holds this same playlist, as
     * decided by isSamePlaylist.
     */
    private boolean isPlayingThis()
    {
        return ( audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() ) );
    }

    /**
     * Before API 23 there is no runtime check, so true is returned; from 23 on the user must allow
     * it in system settings.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;
        if ( Build.VERSION.SDK_INT >= 23 ) {
            result = Settings.System.canWrite( this );
        }
        return result;
    }

    /**
     * Counts a device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; without a
     * TelephonyManager it is assumed to have one.
     */
    private boolean hasPhoneService()
    {
        boolean hasPhone = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
        if ( telephony != null ) {
            if ( telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path it maps the
     * name to exists on disk.
     */
    private boolean isCachedFileAvailable( String fileName )
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File( audioCacheService.getFilePath( fileName ) ).exists();
    }

    /**
     * A null URL never counts as new. Any other URL counts as new unless it equals lastFailedUrl.
     */
    private boolean isNewSource( String url )
    {
        return url != null && !url.equals( lastFailedUrl );
    }

    /**
     * Request 50 returns from the write-settings page. If the user allowed it and a request is
     * pending, prepareSetAs continues with the storage permission; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        switch ( requestCode ) {
            case 50:
                if ( canWriteSettings() ) {
                    if ( pendingRequestType != -1 && pendingTrackIndex != -1 ) {
                        prepareSetAs( pendingRequestType, pendingTrackIndex );
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Expanding the refresh item's action view shows the animation; before the menu exists it only
     * records the request for onCreateOptionsMenu.
     */
    void startRefresh()
    {
        if ( refreshItem != null ) {
            MenuItemCompat.expandActionView( refreshItem );
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }
    
    /**
     * Collapses the action view when the menu exists and drops any recorded request.
     */
    void stopRefresh()
    {
        if ( refreshItem != null ) {
            MenuItemCompat.collapseActionView( refreshItem );
        }
        refreshAnimating = false;
    }
    
    /**
     * Syncs the controls bar with the service. When this list is playing it enables seeking, sets
     * the range to the track duration, shows position and total time and starts progressTick if
     * audio is playing; otherwise it shows an idle bar with the no-track title.
     */
    private void refreshPlaybackUi()
    {
        // The seek bar is looked up on every call because onStop clears the cached one.
        seekBar = (SeekBar)findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            if ( audioService != null && isPlayingThis() ) {
                // Display current playback position
                seekBar.setEnabled( true );
                if ( audioService.isPrepared() ) {
                    seekBar.setMax( audioService.getDuration() );
                    // The service's text replaces the title only when no title view is cached yet,
                    // no title was set, or the title is the no-track label.
                    if ( titleView == null || statusText == null || statusText.equals( getString( R.string.no_track ) ) )
                        setTrackTitle( audioService.getNowPlayingText() );
                    int currentPosition = audioService.getCurrentPosition();
                    // -1 means the service has no position yet; the bar and time show the start.
                    if ( currentPosition != -1 ) {
                        seekBar.setProgress( currentPosition );
                        setCurrentTime( TimeFormat.format( currentPosition ) );
                    }
                    else {
                        seekBar.setProgress( 0 );
                        setCurrentTime( "0:00" );
                    }
                    int totalTime = audioService.getDuration();
                    String time = "";
                    if ( totalTime != -1 ) {
                        time = TimeFormat.format( totalTime );
                    }
                    else {
                        time = "0:00";
                    }
                    setTotalTime( time );
                    
                    // Start the update timer
                    if ( audioService.isPlaying() ) {
                        // The first tick runs a second later; progressTick reschedules itself
                        // while audio plays.
                        seekBar.postDelayed( progressTick, 1000 );
                    }
                }
                else {
                    seekBar.setProgress( 0 );
                }
                // Dragging seeks the service only while this list is still its list, but the time
                // text follows the thumb whenever a service exists.
                seekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                    {
                        if ( fromUser ) {
                            if ( audioService != null ) {
                                if ( isPlayingThis() )
                                    audioService.seekTo( progress );
                                setCurrentTime( TimeFormat.format( progress ) );
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch( SeekBar seekBar )
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch( SeekBar seekBar )
                    {
                    }
                } );
                
                // The play and pause buttons follow the service's playing state.
                updatePlayPauseButtons( audioService.isPlaying() );
            }
            else {
                // Idle state: disabled bar at zero, play button, 0:00 times, no-track title, blink
                // stopped and rows redrawn.
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTime( "0:00" );
                setTotalTime( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Updates the position every second while the service plays. It reads the seekBar field, so
     * once onStop nulls it the tick stops rescheduling; a position of -1 is passed to the bar as
     * is while the text shows 0:00.
     */
    private Runnable progressTick = new Runnable()
    {
        @Override
        public final void run()
        {
            if ( audioService != null ) {
                SeekBar seekbar = seekBar;
                if ( seekbar != null ) {
                    int currentPosition = audioService.getCurrentPosition();
                    if ( currentPosition != -1 ) {
                        seekbar.setProgress( currentPosition );
                        setCurrentTime( TimeFormat.format( currentPosition ) );
                    }
                    else {
                        seekbar.setProgress( currentPosition );
                        setCurrentTime( "0:00" );
                    }
                    // Post to run again in 1 second if it is still playing
                    if ( audioService.isPlaying() ) {
                        seekbar.postDelayed( this, 1000 );
                    }
                }
                else
                    isDebugEnabled();
            }
        }
    };

    /**
     * Keys mirror onCreate. The info dialog's scroll position is captured only while it shows;
     * otherwise the TrackInfoScrollY key is not written.
     */
    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        if ( infoItem != null )
            outState.putParcelable( "GettingTrackInfo", infoItem );
        outState.putString( "LastBad7Html", lastFailedUrl );
        outState.putBoolean( "ShowingTrackInfo", showingInfo );
        if ( showingInfo && infoView != null ) {
            View scroller = infoView.findViewById( R.id.scrollview );
            if ( scroller != null ) {
                infoScrollY = scroller.getScrollY();
                outState.putInt( "TrackInfoScrollY", infoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", infoTitle );
        outState.putString( "TrackInfoAlbum", infoAlbum );
        outState.putString( "TrackInfoArtist", infoArtist );
        outState.putString( "TrackInfoYear", infoYear );
        outState.putString( "TrackInfoShoutcast", infoShoutcast );
        outState.putString( "TrackInfoDescription", infoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", refreshAnimating );
        outState.putBoolean( "NeedRefreshAction", refreshNeeded );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void setContentView()
    {
        setContentView( R.layout.audio_main );
    }

    /**
     * Does nothing until the current-time view is cached; afterwards it stops the timer and makes
     * the text visible, since a tick may have left it hidden.
     */
    void stopBlink()
    {
        if ( blinkController != null && currentTime != null ) {
            blinkController.stop();
            currentTime.setVisibility( View.VISIBLE );
        }
    }
    
    /**
     * The intent carries only the file name. The list is handed over through setLoadedPlaylist before
     * startService.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.action.SAVE", null, this, Audio61094_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61094_playlist.json" );
        Audio61094_PlaylistManager.setLoadedPlaylist( playlist );
        startService( intent );
    }

    /**
     * Seeds the manager with an expander built without tracks, carrying this list's name, current
     * modes and owner class, and passes the resource arrays the tracks come from; the intent uses
     * the application context. The manager answers with PLAYLIST_EXPANDED, or ERROR with
     * ERROR_EXPANDING, either of which stops the refresh animation started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent( "com.mivorio.dev391844.app461738.Audio61094.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio61094_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.name = "Audio61094/playlist_461738_391844_61094";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playbackOrder = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio61094_PlaylistManager.setLoadedPlaylist( expander.build() );
        intent.putExtra( "com.mivorio.dev391844.app461738.PlaylistManager.extra.FILES_RES_ID", R.array.Audio61094_track_files );
        intent.putExtra( "com.mivorio.dev391844.app461738.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio61094_track_titles );
        intent.putExtra( "com.mivorio.dev391844.app461738.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio61094_track_descriptions );
        intent.putExtra( "com.mivorio.dev391844.app461738.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio61094_track_types );

        intent.putExtra( "com.mivorio.dev391844.app461738.PlaylistManager.extra.FILENAME", "Audio61094_playlist.json" );

        // Save the expanded list in the file
        intent.putExtra( "com.mivorio.dev391844.app461738.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );

        startService( intent );
        
        // Animate the refresh action
        startRefresh();
    }

    /**
     * Starts SetRingtoneService for one track after checking, in order, that external storage is
     * mounted, a list exists, the index is valid, the item is not a live stream and, for
     * ringtones, that the device has a phone. Each failed check shows a long toast instead.
     */
    private void setAs( int trackIndex, int type )
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ( "mounted".equals( Environment.getExternalStorageState() ) ) {
            if ( playlist != null ) {
                // Figure out which item was selected
                AudioItem item = null;
                if ( playlist.isValidIndex( trackIndex ) )
                    item = playlist.getItem( trackIndex );
                if ( item != null ) {
                    if ( item.type.isLiveStream() ) {
                        // Let user know that they cannot set a live stream as a ringtone
                        Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getTypeName( type ) ), Toast.LENGTH_LONG ).show();
                    }
                    else if ( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE ) {
                        // Let user know that they cannot set ringtone without phone service
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
                    }
                    else {
                        // The service gets the item itself, the playlist's folder and the
                        // RingtoneManager type; the activity registers for its RINGTONE_SET and
                        // ERROR broadcasts.
                        Intent intent = new Intent( this, SetRingtoneService.class );
                        intent.putExtra( "com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_ITEM", item );
                        intent.putExtra( "com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                        intent.putExtra( "com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_TYPE", type );
                        startService( intent );
                    }
                }
                else
                    Toast.makeText( this, getString( R.string.error_could_not_get_selected_item ), Toast.LENGTH_LONG ).show();
            }
            else
                Toast.makeText( this, getString( R.string.error_no_playlist ), Toast.LENGTH_LONG ).show();
        }
        else {
            Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getTypeName( type ) ), Toast.LENGTH_LONG ).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException, so
     * only the three types used here may be passed.
     */
    private String getTypeName( int type )
    {
        int resId = 0;
        switch ( type ) {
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
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( resId );
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * cancelling the dialog, as with back, goes to the cancel listener instead.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener )
    {
        new AlertDialog.Builder( this )
            .setMessage( message )
            .setPositiveButton( android.R.string.ok, listener )
            .setNegativeButton( android.R.string.cancel, listener )
            .setOnCancelListener( cancelListener )
            .create()
            .show();
    }

    /**
     * Marks the row current in the list, then, if the adapter returns an item for the row and a
     * service exists, gives the service this list with auto-play off and sends the play action
     * with the index. Without a service the list's index still changes but nothing plays.
     */
    private void playTrack( int trackIndex )
    {
        if ( playlist != null )
            playlist.setCurrentIndex( trackIndex );
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if ( adapter != null )
            item = adapter.getItem( trackIndex );
        if ( item != null && audioService != null ) {
            // Set the service to the current playlist and track index
            audioService.setPlaylist( playlist );
            audioService.startPosition = 0;
            audioService.setAutoPlay( false );

            // Send intent to service to change which track will be played
            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
            // Example: tapping row 5 sends TRACK_INDEX 5 with the service's own play action.
            intent.putExtra( "com.mivorio.dev391844.app461738.extra.TRACK_INDEX", trackIndex );
            startService( intent );

            // titleView is cleared so the next setTrackTitle looks the view up again.
            titleView = null;

            if ( !serviceBound ) {
                // Bind to the service to be notified of changes
                serviceBinding = true;
                // When not yet bound, the play intent itself is used to bind, so the connection's
                // setup runs when it arrives; otherwise the controls refresh at once.
                bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Play sends the list's current index, or 0 without a list; pause and stop only need the
     * service. Previous and next go through the service when it holds this list and otherwise just
     * move this list's own index. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
     * then OFF again.
     */
    @Override
    public void onClick(View v)
    {
        if ( v != null ) {
            int id = v.getId();
            if ( id == R.id.play ) {
                if ( audioService != null ) {
                    // Set the service to the current playlist and track index
                    audioService.setPlaylist( playlist );
                    audioService.startPosition = 0;
                    Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                    intent.putExtra( "com.mivorio.dev391844.app461738.extra.TRACK_INDEX", ( playlist != null ? playlist.getCurrentIndex() : 0 ) );
                    intent.putExtra( "com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0 );
                    startService( intent );
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause ) {
                if ( audioService != null ) {
                    // Send intent to service to pause the audio stream
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if ( id == R.id.stop ) {
                if ( audioService != null ) {
                    // Send intent to service to stop the audio stream
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
            }
            else if ( id == R.id.prev ) {
                // Without this list in the service, the list's cursor moves and rows are redrawn,
                // but nothing plays.
                if ( isPlayingThis() ) {
                    Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, getString( R.string.error_no_playlist ), Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.next ) {
                if ( isPlayingThis() ) {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                else if ( playlist != null ) {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText( this, getString( R.string.error_no_playlist ), Toast.LENGTH_LONG ).show();
                }
            }
            else if ( id == R.id.indicator_shuffle ) {
                if ( getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL )
                    setShuffleMode( Playlist.PlaybackOrder.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
                else
                    setShuffleMode( Playlist.PlaybackOrder.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
            }
            else if ( id == R.id.indicator_repeat ) {
                switch ( getRepeatMode() )
                {
                    case OFF:
                        setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
                        break;
                    case ONE_TRACK:
                        setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
                        break;
                }
            }
        }
    }

    /**
     * Item ids carry the track index and group ids the action. Group 6 opens the info flow; 1 to 3
     * are set-as requests that first need write-settings access; 4 shares; 11 to 19 are download,
     * playback and cache actions. Paths that leave the outer switch reach the final return true,
     * so an entry whose option is off is still consumed.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        int itemId = item.getItemId();
        if ( itemId != -1 ) {
            int groupId = item.getGroupId();
            if ( groupId != 6 ) {
                Intent intent = null;
                boolean reset = false;
                groups:
                switch ( groupId ) {
                    case 1:
                        if ( showRingtone ) {
                            // Settings access is checked before storage permission; without it
                            // requestWriteSettings stores the request and onActivityResult resumes
                            // it.
                            if ( canWriteSettings() ) {
                                prepareSetAs( 1, itemId );
                                return true;
                            }
                            requestWriteSettings( 1, itemId );
                            return true;
                        }
                        break;
                    case 2:
                        if ( showNotification ) {
                            if ( canWriteSettings() ) {
                                prepareSetAs( 2, itemId );
                                return true;
                            }
                            requestWriteSettings( 2, itemId );
                            return true;
                        }
                        break;
                    case 3:
                        if ( showAlarm ) {
                            if ( canWriteSettings() ) {
                                prepareSetAs( 3, itemId );
                                return true;
                            }
                            requestWriteSettings( 3, itemId );
                            return true;
                        }
                        break;
                    case 4:
                        if ( showShareOption ) {
                            if ( playlist != null ) {
                                AudioItem track = playlist.getItem( itemId );
                                if ( track != null ) {
                                    // The share text is the listening_to string built by
                                    // listeningTo from the track's title, metadata and, for web
                                    // links, its URI.
                                    String message = listeningTo( track );
                                    if ( message.length() == 0 )
                                        message = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ) );
                                    intent = new Intent( Intent.ACTION_SEND );
                                    intent.setType( "text/plain" );
                                    intent.putExtra( Intent.EXTRA_TEXT, message );
                                }
                                else
                                    Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
                            }
                            else
                                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                            if ( intent != null ) {
                                startActivity( intent );
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch ( groupId ) {
                            case 11:
                                // Download the track and play it when ready
                                if ( playlist != null ) {
                                    AudioItem track = playlist.getItem( itemId );
                                    if ( track != null && track.isCacheable() && !track.type.isLiveStream() ) {
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator.next(). With flags 0, getService hands back
                                        // an existing matching PendingIntent with its old extras,
                                        // because extras do not count when intents are matched. A
                                        // fresh code keeps this request's track index, title and
                                        // playlist id.
                                        int requestCode = IdGenerator.next();
                                        Playlist list = playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent( "com.mivorio.dev391844.app461738.audio.action.PLAY", null, this, AudioService.class );
                                        playIntent.putExtra( "com.mivorio.dev391844.app461738.extra.TRACK_INDEX", itemId );
                                        playIntent.putExtra( "com.mivorio.dev391844.app461738.extra.PLAYER_TYPE", 0 );
                                        if ( list != null ) {
                                            playIntent.putExtra( "com.mivorio.dev391844.app461738.extra.PLAYLIST_ID", list.id );
                                        }
                                        playIntent.putExtra( "com.mivorio.dev391844.app461738.extra.PLAYLIST_MANAGER_PREFIX", Audio61094_PlaylistManager.getActionPrefix() );
                                        if ( title != null && !title.isEmpty() ) {
                                            playIntent.putExtra( "com.mivorio.dev391844.app461738.extra.TITLE", title );
                                        }
                                        // The play intent also carries a PendingIntent that
                                        // reloads the saved playlist file, created under its own
                                        // fresh request code.
                                        Intent loadIntent = Audio61094_PlaylistManager.createLoadIntent( this, "Audio61094_playlist.json" );
                                        playIntent.putExtra( "com.mivorio.dev391844.app461738.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
                                        PendingIntent autoplayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
                                        if ( autoplayIntent != null ) {
                                            // A bound cache service starts the download directly
                                            // with the auto-play intent; otherwise a DOWNLOAD
                                            // intent starts AudioCacheService with AUTOPLAY true
                                            // and the same intent. Either break leaves only the
                                            // inner switch and then returns true.
                                            if ( audioCacheService != null ) {
                                                audioCacheService.startDownload( track.uri, false, true, autoplayIntent );
                                                break;
                                            }
                                            Intent downloadIntent = new Intent( "com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                            downloadIntent.putExtra( "com.mivorio.dev391844.app461738.extra.FROM_URI", track.uri );
                                            downloadIntent.putExtra( "com.mivorio.dev391844.app461738.extra.AUTOPLAY", true );
                                            downloadIntent.putExtra( "com.mivorio.dev391844.app461738.extra.AUTOPLAY_INTENT", autoplayIntent );
                                            startService( downloadIntent );
                                            break;
                                        }
                                        // Reached only when no PendingIntent came back.
                                        Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                // Download the track
                                if ( playlist != null ) {
                                    AudioItem track = playlist.getItem( itemId );
                                    // Download without playing: the bound service is called
                                    // directly, otherwise AudioCacheService is started with
                                    // AUTOPLAY false.
                                    if ( track != null && track.isCacheable() && !track.type.isLiveStream() ) {
                                        if ( audioCacheService != null ) {
                                            audioCacheService.downloadFile( track.uri );
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent( "com.mivorio.dev391844.app461738.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
                                        downloadIntent.putExtra( "com.mivorio.dev391844.app461738.extra.FROM_URI", track.uri );
                                        downloadIntent.putExtra( "com.mivorio.dev391844.app461738.extra.AUTOPLAY", false );
                                        startService( downloadIntent );
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancelling needs the bound cache service; without it nothing
                                // happens.
                                if ( playlist != null && audioCacheService != null ) {
                                    AudioItem track = playlist.getItem( itemId );
                                    if ( track != null ) {
                                        audioCacheService.cancelDownload( track.uri );
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            case 15:
                                // Groups 14 and 15 both play the row.
                                playTrack( itemId );
                                break;
                            case 16:
                                // Pause the track if it is the current one
                                if ( audioService != null && playlist != null
                                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
                                    // Pause and stop act only on this list's current row while the
                                    // service holds this list; any other row is ignored.
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay( false );
                                    startService( new Intent( audioService.getPauseAction(), null, this, audioService.getClass() ) );
                                    return true;
                                }
                                break groups;
                            case 17:
                                // Stop the track if it is the current one
                                if ( audioService != null && playlist != null
                                        && playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
                                    audioService.startPosition = 0;
                                    audioService.setAutoPlay( false );
                                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Restart the track from the beginning
                                if ( audioService != null && playlist != null ) {
                                    // For the current row the service seeks to 0 and the cache
                                    // progress is reset; for any other row only the cache progress
                                    // is reset, which needs the cache service. Rows are redrawn
                                    // when something was reset.
                                    if ( playlist.isSamePlaylist( audioService.getPlaylist() ) && playlist.isCurrentIndex( itemId ) ) {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay( false );
                                        audioService.seekTo( 0 );
                                        if ( audioCacheService != null ) {
                                            audioCacheService.updateProgress( playlist.getTrackUri( itemId ), 0 );
                                        }
                                        reset = true;
                                    }
                                    else if ( audioCacheService != null ) {
                                        audioCacheService.updateProgress( playlist.getTrackUri( itemId ), 0 );
                                        reset = true;
                                    }
                                    if ( reset ) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if ( adapter != null ) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Delete the downloaded file
                                if ( playlist != null ) {
                                    // Deletes the downloaded file through the bound service, or by
                                    // starting AudioCacheService with the DELETE action.
                                    AudioItem track = playlist.getItem( itemId );
                                    if ( track != null ) {
                                        if ( audioCacheService != null ) {
                                            audioCacheService.deleteCachedFile( track.uri );
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent( "com.mivorio.dev391844.app461738.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
                                        deleteIntent.putExtra( "com.mivorio.dev391844.app461738.extra.FROM_URI", track.uri );
                                        startService( deleteIntent );
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                // Other groups go to the superclass.
                                return super.onContextItemSelected( item );
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if ( playlist != null ) {
                // Show track info
                AudioItem track = playlist.getItem( itemId );
                // The info entry stores the track and shows progress dialog 3; onPrepareDialog
                // then starts the metadata fetch. With no playlist the entry is consumed without
                // effect.
                if ( track != null ) {
                    track.type.isLiveStream();
                    infoItem = track;
                    showDialog( 3 );
                }
            }
            return true;
        }
        return super.onContextItemSelected( item );
    }

    /**
     * The pause button shows only when playing was asked for and the service holds this list;
     * otherwise the play button shows, so one of the two is visible at a time.
     */
    private void updatePlayPauseButtons( boolean bPlaying )
    {
        boolean playing = ( bPlaying && isPlayingThis() );
        ImageButton btn = getPlayButton();
        if ( btn != null ) {
            if ( playing )
                btn.setVisibility( View.GONE );
            else
                btn.setVisibility( View.VISIBLE );
        }
        btn = getPauseButton();
        if ( btn != null ) {
            if ( playing )
                btn.setVisibility( View.VISIBLE );
            else
                btn.setVisibility( View.GONE );
        }
    }

    /**
     * Found lazily and cached; getPauseButton does the same for the pause button.
     */
    private ImageButton getPlayButton()
    {
        if ( playButton == null )
            playButton = (ImageButton)findViewById( R.id.play );
        return playButton;
    }

    private ImageButton getPauseButton()
    {
        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById( R.id.pause );
        return pauseButton;
    }

    /**
     * Sets the order on this list and on the service's list and stores it in preferences. Turning
     * shuffle on shuffles this list, and shuffles the service's list only when this screen has no
     * list or the two orders differ, so a shared instance is not shuffled twice.
     */
    private void setShuffleMode( Playlist.PlaybackOrder mode, String modeMessage )
    {
        if ( playlist != null ) {
            playlist.playbackOrder = mode;
            if ( mode == Playlist.PlaybackOrder.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if ( audioService != null )
            servicePlaylist = audioService.getPlaylist();
        if ( servicePlaylist != null ) {
            servicePlaylist.playbackOrder = mode;
            if ( mode == Playlist.PlaybackOrder.SHUFFLE ) {
                if ( playlist == null || !servicePlaylist.hasSameOrder( playlist ) )
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon( mode );
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                edit.putString( "PLAYLIST_MODE", mode.name() );
                edit.commit();
            }
        }
        if ( modeMessage != null && modeMessage.length() > 0 )
            showToast( modeMessage );
    }

    /**
     * SEQUENTIAL shows the shuffle icon dimmed and SHUFFLE keeps the current icon at full tint;
     * any other value resets the icon and dims it.
     */
    private void updateShuffleIcon( Playlist.PlaybackOrder mode )
    {
        int indicatorColor;
        ImageButton button = (ImageButton)findViewById( R.id.indicator_shuffle );
        if ( button != null ) {
            switch ( mode ) {
                case SEQUENTIAL:
                    // Set button image
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    indicatorColor = dimTint;
                    break;
                case SHUFFLE:
                    indicatorColor = tintColor;
                    break;
                default:
                    // Set button image
                    button.setImageDrawable( getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    button.setColorFilter( dimTint, PorterDuff.Mode.SRC_IN );
                    return;
            }
            button.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * The service's repeat mode and this list's are set together, then the icon and the stored
     * preference follow; a toast shows when a message is given.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String modeMessage )
    {
        if ( audioService != null )
            audioService.setRepeatMode( mode );
        if ( playlist != null )
            playlist.repeatMode = mode;
        
        updateRepeatIcon( mode );
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if ( edit != null ) {
                edit.putString( "REPEAT_MODE", mode.name() );
                edit.commit();
            }
        }
        if ( modeMessage != null && modeMessage.length() > 0 )
            showToast( modeMessage );
    }

    /**
     * OFF uses the plain repeat icon dimmed; ONE_TRACK uses the repeat-one icon and ALL_TRACKS the
     * plain icon, both ending at full tint; any other value falls back to the dimmed plain icon.
     */
    private void updateRepeatIcon( Playlist.RepeatMode mode )
    {
        int indicatorColor;
        ImageView indicator = (ImageView)findViewById( R.id.indicator_repeat );
        if ( indicator != null ) {
            switch ( mode ) {
                case OFF:
                    // Set button image
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicatorColor = dimTint;
                    break;
                case ONE_TRACK:
                    // Set button image
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    indicatorColor = tintColor;
                    break;
                case ALL_TRACKS:
                    // Set button image
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    indicatorColor = tintColor;
                    break;
                default:
                    // Set button image
                    indicator.setImageDrawable( getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( dimTint, PorterDuff.Mode.SRC_IN );
                    return;
            }
            indicator.setColorFilter( indicatorColor, PorterDuff.Mode.SRC_IN );
        }
    }
    
    /**
     * Null or empty text shows nothing.
     */
    private void showToast( String text )
    {
        if ( text != null && text.length() > 0 ) {
            if ( null == toast )
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            if ( toast != null ) {
                toast.setText( text );
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when no title view exists, so the saved state and the no-track
     * comparisons see the latest title.
     */
    private void setTrackTitle( String title )
    {
        statusText = title;
        if ( titleView == null )
            titleView = (TextView)findViewById( R.id.track_title );
        if ( titleView != null )
            titleView.setText( title );
    }

    /**
     * Shows share as a toolbar action when enabled and keeps the refresh action only for managed
     * lists, starting its animation now if one was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.audio_list_options_menu, menu );
        
        if ( showShareMenu ) {
            MenuItem item = menu.findItem( R.id.share );
            if ( item != null ) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( item != null ) {
                    item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        }
        else
            menu.removeItem( R.id.share );
        
        if ( refreshNeeded ) {
            refreshItem = menu.findItem( R.id.refresh );
            if ( refreshAnimating )
                startRefresh();
        }
        else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        
        return super.onCreateOptionsMenu( inflater, menu, false );
    }

    /**
     * Checks the submenu entries for the stored shuffle and repeat modes each time the menu opens;
     * any order other than SEQUENTIAL counts as on.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu )
    {
        MenuItem shuffleItem = menu.findItem( R.id.shuffle_mode );
        if ( shuffleItem != null ) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if ( subMenu != null ) {
                Playlist.PlaybackOrder shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if ( shuffleMode != Playlist.PlaybackOrder.SEQUENTIAL )
                    itemId = R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem( itemId );
                if ( item != null )
                    item.setChecked( true );
            }
        }
        
        MenuItem repeatItem = menu.findItem( R.id.repeat_mode );
        if ( repeatItem != null ) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch ( repeatMode ) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem( itemId );
                if ( item != null )
                    item.setChecked( true );
            }
        }
        
        return super.onPrepareOptionsMenu( menu );
    }

    /**
     * Repeat entries act only with a playlist. Shuffle entries change the mode but leave handled
     * false, so the superclass also sees them and its answer decides the result.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        boolean handled = false;
        switch ( item.getItemId() ) {
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.PlaybackOrder.SEQUENTIAL, null );
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.PlaybackOrder.SHUFFLE, null );
                break;
            case R.id.goto_current_track:
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            case R.id.share: {
                String message = "";
                // With a prepared service the text is the now-playing name, unless it is the
                // no-track label, plus the URI for web links. Example: name "Song" on a web link
                // gives the listening_to text for "Song", a space and the URI. Without a prepared
                // service the list's current item is described through listeningTo.
                if ( audioService != null && audioService.isPrepared() ) {
                    // See if an URL and a song/program title are available
                    String name = audioService.getNowPlayingText();
                    if ( name != null && name.length() > 0 && !name.equals( getString( R.string.no_track ) ) ) {
                        message = getString( R.string.listening_to, name );
                    }
                    
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ( currentItem != null && currentItem.isWebLink() ) {
                        if ( message.length() > 0 )
                            message = message + " ";
                        message = message + currentItem.uri;
                    }
                }
                else {
                    // Get the current item from the playlist
                    if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        message = listeningTo( playlist.getCurrentItem() );
                    }
                }
                // With nothing to describe, the text falls back to listening_to with the app name.
                if ( message.length() == 0 )
                    message = getString( R.string.listening_to, AppInfo.getAppName( this, appNameId ) );
                Intent i = new Intent( Intent.ACTION_SEND );
                i.setType( "text/plain" );
                i.putExtra( Intent.EXTRA_TEXT, message );
                startActivity( i );
                handled = true;
                break;
            }
            case R.id.refresh:
                // The list position is saved first, then the list is expanded again from
                // resources.
                savePreferences();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Send intent to service to stop the audio stream
                if ( audioService != null ) {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                handled = true;
                break;
            default:
                break;
        }
        if ( !handled )
            if ( super.onOptionsItemSelected( item ) )
                return true;
        return handled;
    }

    /**
     * Saves a managed list unless the manager is already saving or expanding, cancels the cache
     * pass, unbinds both services, unregisters the receivers and stops the refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        // Skips saving while the manager is already saving or expanding.
        if ( playlistExpandable && !Audio61094_PlaylistManager.isSavingOrExpanding( this ) ) {
            // Save the current playlist
            savePlaylist();
        }
        
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        
        // A bind still pending, or a connection lost, is unbound too.
        if ( serviceBound || serviceBinding ) {
            unbindService( audioConnection );
            serviceBound = false;
            serviceBinding = false;
        }
        
        // Unbound unconditionally, matching the unconditional bind in onStart.
        unbindService( cacheConnection );
        cacheBound = false;
        
        if ( audioReceiver != null ) {
            localBroadcast.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        
        if ( ringtoneReceiver != null ) {
            localBroadcast.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        
        if ( playlistReceiver != null ) {
            localBroadcast.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        
        // Clear the currently saved views
        titleView = null;
        // refreshPlaybackUi finds the seek bar again and setTrackTitle the title view; a pending
        // progressTick stops rescheduling once seekBar is null.
        seekBar = null;
        
        stopRefresh();
    }

    /**
     * Saves the list position and the list's state on every pause, so refreshList can scroll back
     * to the same row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        // Save preferences
        savePreferences();
        
        retaining = false;
    }
    /**
     * Cancels any metadata fetch, drops the service reference and stops the blink timer before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if ( infoTask != null ) {
            infoTask.cancel( true );
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        // The blink timer would otherwise tick on, and hold the screen, after it is gone.
        blinkController.stop();
        
        super.onDestroy();
    }

    /**
     * Dialog 2 shows track info in infoView and dialog 3 a progress spinner while metadata loads.
     * Both ways out of dialog 2 clear showingInfo. Cancelling dialog 3 cancels the task and
     * removes the dialog, so it is built afresh the next time it is shown.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        switch ( id ) {
            case 2:
                LayoutInflater factory = LayoutInflater.from( this );
                // infoView is kept in a field so onPrepareDialog, onSaveInstanceState and
                // updateTrackInfoViews can reach its views.
                infoView = factory.inflate( R.layout.audio_track_info, null );
                
                Dialog dialog = new AlertDialog.Builder( this )
                    .setTitle( R.string.track_info_dialog_title )
                    .setView( infoView )
                    .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick( DialogInterface dialog, int which )
                        {
                            showingInfo = false;
                        }
                    } )
                    .setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel( DialogInterface dialog )
                        {
                            showingInfo = false;
                        }
                    } )
                    .create();
                return dialog;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog( this );
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel( DialogInterface dialog )
                        {
                            if ( infoTask != null ) {
                                infoTask.cancel( true );
                                infoTask = null;
                                infoItem = null;
                                removeDialog( 3 );
                            }
                        }
                    } );
                return progressDialog;
            }
            default:
                return super.onCreateDialog( id );
        }
    }

    /**
     * Dialog 2 gets its title and shows the artist, album, year, stream status and description
     * rows only when their strings are non-empty, hiding heading, divider and text together.
     * Dialog 3 starts the metadata fetch for infoItem, or removes itself when there is none.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog )
    {
        super.onPrepareDialog( id, dialog );
        if ( id == 2 ) {
            if ( showingInfo && infoView != null ) {
                TextView textView = (TextView)infoView.findViewById( R.id.title_text );
                if ( textView != null )
                    textView.setText( infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString( R.string.track_has_no_title ) );
                View heading = infoView.findViewById( R.id.artist_heading );
                View line = infoView.findViewById( R.id.artist_line );
                textView = (TextView)infoView.findViewById( R.id.artist_text );
                if ( infoArtist != null && infoArtist.length() > 0 ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( infoArtist );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }
                heading = infoView.findViewById( R.id.album_heading );
                line = infoView.findViewById( R.id.album_line );
                textView = (TextView)infoView.findViewById( R.id.album_text );
                if ( infoAlbum != null && infoAlbum.length() > 0 ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( infoAlbum );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }
                heading = infoView.findViewById( R.id.year_heading );
                line = infoView.findViewById( R.id.year_line );
                textView = (TextView)infoView.findViewById( R.id.year_text );
                if ( infoYear != null && infoYear.length() > 0 ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( infoYear );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }
                heading = infoView.findViewById( R.id.shoutcast_heading );
                line = infoView.findViewById( R.id.shoutcast_line );
                textView = (TextView)infoView.findViewById( R.id.shoutcast_text );
                if ( infoShoutcast != null && infoShoutcast.length() > 0 ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( infoShoutcast );
                        textView.setVisibility( View.VISIBLE );
                    }
                }
                else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }
                heading = infoView.findViewById( R.id.description_heading );
                line = infoView.findViewById( R.id.description_line );
                textView = (TextView)infoView.findViewById( R.id.description_text );
                if ( infoDescription != null && infoDescription.length() > 0 ) {
                    if ( heading != null )
                        heading.setVisibility( View.VISIBLE );
                    if ( line != null )
                        line.setVisibility( View.VISIBLE );
                    if ( textView != null ) {
                        textView.setText( infoDescription );
                        textView.setVisibility( View.VISIBLE );
                        // Restore the scroll position after the text has been laid out
                        final ScrollView scroller = (ScrollView)infoView.findViewById( R.id.scrollview );
                        if ( scroller != null ) {
                            scroller.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scroller.scrollTo( 0, infoScrollY );
                                    }
                                } );
                        }
                    }
                }
                else {
                    if ( heading != null )
                        heading.setVisibility( View.GONE );
                    if ( line != null )
                        line.setVisibility( View.GONE );
                    if ( textView != null )
                        textView.setVisibility( View.GONE );
                }
            }
        }
        else if ( id == 3 ) {
            // Get info from the stream status page or the audio file
            final AudioItem item = infoItem;
            if ( item != null ) {
                // Live streams fetch stream metadata from the stream URL; a URL that failed last
                // time is not tried again, and the item's own info is shown with empty stream
                // data.
                if ( item.type.isLiveStream() ) {
                    // See if we need to make a new request
                    if ( isNewSource( item.uri ) ) {
                        // Get stream info for this url
                        infoItem = item;
                        StreamMetadataTask.ResultListener streamListener = new StreamMetadataTask.ResultListener()
                        {
                            @Override
                            public void onResult( StreamInfo streamInfo )
                            {
                                showTrackInfo( item, streamInfo );
                            }

                            /**
                             * ERROR_FETCH and ERROR_FORMAT record the URL, so isNewSource skips that stream
                             * next time. The task still reports a result afterwards.
                             */
                            @Override
                            public void onError( String url, int code )
                            {
                                if ( code == StreamMetadataTask.ERROR_FETCH || code == StreamMetadataTask.ERROR_FORMAT )
                                    lastFailedUrl = url;
                            }
                        };
                        StreamMetadataTask streamTask = new StreamMetadataTask( streamListener );
                        infoTask = streamTask;
                        streamTask.execute( new String[] { item.uri } );
                    }
                    else
                        showTrackInfo( item, StreamInfo.empty() );
                }
                else {
                    this.infoItem = item;
                    TrackInfoListener trackListener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo( final TrackInfo info )
                        {
                            // null: the file could not be read, and the item's own info is shown.
                            if ( info == null ) {
                                showTrackInfo( item, StreamInfo.empty() );
                                return;
                            }
                            // A result ends the fetch, then the progress dialog is replaced by the
                            // info dialog on the main thread through the handler.
                            infoTask = null;
                            infoItem = null;
                            if ( handler != null ) {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog( 3 );
                                        infoTitle = info.title;
                                        infoAlbum = info.album;
                                        infoArtist = info.artist;
                                        infoYear = info.year;
                                        // File tracks have no stream statistics, so that row stays
                                        // hidden; the description comes from the playlist item.
                                        infoShoutcast = "";
                                        infoDescription = item.description;
                                        infoScrollY = 0;
                                        showingInfo = true;
                                        showDialog( 2 );
                                    }
                                } );
                            }
                        }
                    };
                    if ( item.isAsset() ) {
                        // Read the info from the asset file
                        AssetInfoTask assetTask = new AssetInfoTask( trackListener );
                        infoTask = assetTask;
                        try {
                            String assetName = item.uri;
                            // The asset path is prefixed with the playlist's folder when it has
                            // one. Example: folder "music" and URI "a.mp3" open "music/a.mp3".
                            String foldername = playlist.folder;
                            if ( foldername != null && !"".equals( foldername ) )
                                assetName = foldername + "/" + assetName;
                            assetTask.execute( new AssetFileDescriptor[] { getAssets().openFd( assetName ) } );
                        } catch ( IOException e ) {
                            // If openFd fails, the item's own info is shown instead, posted
                            // through the handler.
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if ( handler != null ) {
                                handler.post( new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        showTrackInfo( item, StreamInfo.empty() );
                                    }
                                } );
                            }
                        }
                    }
                    else {
                        // Read the info from the remote file
                        HttpMetadataTask httpTask = new HttpMetadataTask( trackListener );
                        // Other files have their tags read from the remote URI.
                        infoTask = httpTask;
                        httpTask.execute( new String[] { item.uri } );
                    }
                }
            }
            else {
                // Without an item there is nothing to fetch, so the progress dialog is removed.
                if ( handler != null ) {
                    handler.post( new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog( 3 );
                        }
                    } );
                }
            }

        }
    }

    /**
     * Ends the fetch, then on the main thread replaces the progress dialog with the info dialog,
     * filled by setTrackInfo and scrolled to the top.
     */
    void showTrackInfo( final AudioItem item, final StreamInfo streamInfo )
    {
        infoTask = null;
        infoItem = null;
        if ( handler != null ) {
            handler.post( new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog( 3 );
                    setTrackInfo( item, streamInfo );
                    infoScrollY = 0;
                    showingInfo = true;
                    showDialog( 2 );
                    isNewSource( item.uri );
                }
            } );
        }
    }

    /**
     * The info helpers call this once the info fields hold the new track: an info view already
     * built shows them, from its top, as in showTrackInfo.
     */
    void updateTrackInfoViews()
    {
        infoScrollY = 0;
        if ( infoView != null ) {
            // fill takes the artist before the album.
            TrackInfoDialog.fill( infoView, infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription );
            TrackInfoDialog.scrollToTop( infoView );
        }
    }

    private void setTrackInfo( AudioItem item, StreamInfo streamInfo )
    {
        String shoutcast;
        // Compares by reference with StreamInfo.empty(). Title example: "Radio" with song title
        // "Live" becomes "Radio", a blank line, then "Live". A non-zero serverStatus shows the
        // online status. Artist, album and year are cleared so values from an earlier track do not
        // show.
        if ( streamInfo != null && streamInfo != StreamInfo.empty() ) {
            String separator = System.getProperty( "line.separator" );
            infoTitle = streamInfo.getSongTitle().length() > 0 ? item.title + separator + separator + streamInfo.getSongTitle() : item.title;
            // The status line is followed by one line each for current and unique listeners, peak,
            // maximum and bitrate, each from its own format string.
            shoutcast = new StringBuilder()
                .append( getString( streamInfo.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline ) ).append( separator )
                .append( getString( R.string.metadata_current_listeners, Integer.valueOf( streamInfo.currentListeners ), Integer.valueOf( streamInfo.uniqueListeners ) ) ).append( separator )
                .append( getString( R.string.metadata_peak_listeners, Integer.valueOf( streamInfo.peakListeners ) ) ).append( separator )
                .append( getString( R.string.metadata_max_listeners, Integer.valueOf( streamInfo.maxListeners ) ) ).append( separator )
                .append( getString( R.string.metadata_bitrate, Integer.valueOf( streamInfo.bitrate ) ) ).toString();
        }
        else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Builds the share text for one item. Example: title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)"; a web link then gets a space and its URI; an item without a title uses its
     * URI alone. The result is wrapped in the listening_to string.
     */
    private String listeningTo( AudioItem item )
    {
        String itemTitle = "";
        if ( item != null ) {
            String title = item.title;
            if ( title != null && title.length() > 0 ) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ( artist != null && artist.length() > 0 );
                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );
                if ( hasArtist || hasAlbum || hasYear ) {
                    String temp = title + " (";
                    if ( hasArtist ) {
                        temp = temp + artist;
                        if ( hasAlbum ) {
                            temp = temp + ", " + album;
                        }
                        if ( hasYear ) {
                            temp = temp + ", " + year;
                        }
                    }
                    else if ( hasAlbum ) {
                        temp = temp + album;
                        if ( hasYear ) {
                            temp = temp + ", " + year;
                        }
                    }
                    else if ( hasYear ) {
                        temp = temp + year;
                    }
                    temp = temp + ")";
                    title = temp;
                }
                if ( item.isWebLink() ) {
                    if ( title.length() > 0 )
                        title = title + " ";
                    title = title + item.uri;
                }
                itemTitle = title;
            }
            else {
                String url = item.uri;
                if ( url != null && url.length() > 0 ) {
                    itemTitle = item.uri;
                }
            }
        }
        return getString( R.string.listening_to, itemTitle );
    }
    
    /**
     * Returns "audio_event" by lower-casing the activity type.
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
}
