/*
 * Runs each job of a playlist screen as a Robolectric test, once for every screen class that
 * screens() lists. Each test builds the screen through an ActivityController, acts on it by
 * clicks, menu items, context-menu groups or the seek bar, and then calls host.run() before it
 * checks the screen, the AppHost's audio and cache services, or the intents the host records. The
 * AppHost, the TestHttpServer and the media shadows are set up again before each test, and
 * tearDown closes them. Every test must set controller, because tearDown drives it.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of a playlist screen, one test each, run for every screen class listed in screens().
 * A screen is found by its class alone: its title, track arrays, playlist file and playlist key
 * all carry the class's simple name. Remote files and live streams come from a saved playlist
 * file the test writes, served by a TestHttpServer.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {

    /** The screens under test; a screen is added by its class. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The runner makes one ScreenTest per row and passes the row's class to the constructor;
        // "{0}" names each run after that class.
        return Arrays.asList(new Object[][] {
                {Audio61089.class},
                {Audio61091.class},
                {Audio61092.class},
                {Audio61094.class},
                {Audio61095.class},
                {Audio61097.class},
        });
    }

    /**
     * These are context-menu group ids, matched against getGroupId() in entry(). RINGTONE is also
     * the request code passed to onRequestPermissionsResult.
     */
    private static final int INFO = 6, RINGTONE = 1, ALARM = 3, SHARE = 4, DOWNLOAD_AND_PLAY = 11,
            DOWNLOAD = 12, CANCEL = 13, REWIND = 18, DELETE = 19;
    /** Rows of the saved playlist: an asset of the screen, a remote file, two live streams. */
    private static final int ASSET = 0, REMOTE = 1, LIVE = 2, DEAD = 3;

    /**
     * This is the class built by open(); name is its simple name, and res() and the playlist key
     * are derived from it.
     */
    private final Class<? extends MivorioActivity> screen;
    private final String name;
    /**
     * A new host and server are made for each test in setUp and closed in tearDown, so no test
     * sees another test's services or served paths.
     */
    private AppHost host;
    private TestHttpServer http;
    /**
     * This is set by open() or by a test that builds its own controller, and recreate() replaces
     * activity from it.
     */
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity activity;

    public ScreenTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
        this.name = screen.getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        http = new TestHttpServer();
        // Every media source reports a duration of 125000 ms with no preparation delay. The
        // playing test therefore expects a total time of "2:05", which is 125 s, or 2 min 5 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        // Every file-descriptor source, which is how assets are opened, maps to the data source
        // "asset". That is why metadata added for "asset" shows up in the asset row's info.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
        http.close();
    }

    /**
     * Looks up a resource by the screen's simple name plus the suffix. For example, name
     * "Audio61089" with type "array" and suffix "_track_files" resolves Audio61089_track_files.
     * getIdentifier returns 0 when no such resource exists.
     */
    private int res(String type, String suffix) {
        return host.app.getResources().getIdentifier(name + suffix, type, host.app.getPackageName());
    }

    /** A screen whose track arrays name a feed expands them; any other builds its list from them. */
    private boolean expandable() {
        return Playlist.isExpandable(host.app, res("array", "_track_types"), res("array", "_track_files"));
    }

    private void open() {
        // setup() drives the activity through create, start and resume. host.run() then lets the
        // work the screen started finish before any assertion.
        controller = Robolectric.buildActivity(screen).setup();
        activity = controller.get();
        host.run();
    }

    private void restart() {
        // Tears the activity down fully and builds a new one, so only what the screen saved
        // carries over, such as modes or the playlist file.
        controller.pause().stop().destroy();
        open();
    }

    private void recreate() {
        // recreate() returns a new activity instance, so the field must be replaced or later
        // lookups would hit the destroyed one.
        activity = controller.recreate().get();
        host.run();
    }

    /**
     * Saves the screen's playlist, as its playlist manager does, with the first asset of the
     * screen's arrays, a remote file and two live streams, one failing, and opens the screen.
     */
    private void openSavedPlaylist() throws Exception {
        Resources resources = host.app.getResources();
        String[] files = resources.getStringArray(res("array", "_track_files"));
        String[] types = resources.getStringArray(res("array", "_track_types"));
        // The screen's types must hold an "asset" entry. Otherwise indexOf gives -1 and
        // files[asset] throws ArrayIndexOutOfBoundsException.
        int asset = Arrays.asList(types).indexOf("asset");
        http.serve("/song.mp3", "audio/mpeg", "ID3");
        // This is the status page read for the live row. The info test expects 12 and 30 from its
        // fields as current listeners, and "Blue Sky", the last field, as the title.
        http.serve("/live/7.html", "text/html", "<html><body>12,1,40,100,30,128,Blue Sky</body></html>");
        // The failing stream's page answers 500 with an empty body, so its info falls back to the
        // row title "Dead radio".
        http.serve("/dead/7.html", 500, "text/html", new byte[0]);
        // substring(5) drops the first five characters of the name; for "Audio61089" the key ends
        // in "61089".
        String key = name + "/playlist_461738_391844_" + name.substring(5);
        // The four rows follow the order ASSET, REMOTE, LIVE, DEAD (0 to 3), which the tests use
        // as adapter positions. The third array is four nulls.
        Playlist playlist = new Playlist.PlaylistExpander(host.app, screen.getName(), key).expand(
                new String[] {files[asset], http.url("/song.mp3"), http.url("/live"), http.url("/dead")},
                new String[] {"Intro", "Song", "Radio", "Dead radio"}, new String[4],
                new String[] {"asset", "remote", "live", "live"}).build();
        // The file is saved under "<name>_playlist.json", the same file the expand test expects
        // the screen to write.
        new Playlist.PlaylistLoader(playlist).save(host.app, name + "_playlist.json");
        if (!expandable()) {
            // A screen built from its arrays never loads the file; it takes the copy of its
            // playlist that the service holds.
            host.audioService.setPlaylist(playlist);
        }
        open();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The list must be measured and laid out before it binds view holders. Without this,
        // findViewHolderForAdapterPosition returns null and row() fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private View row(int position) {
        // This throws NullPointerException for a position that is not laid out within the
        // 2000-pixel height.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The entry of group in the context menu a long press on the row opens, or null. */
    private MenuItem entry(int position, int group) {
        // Building the context menu directly fills it with the entries a long press would offer,
        // without a real press.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int position, int group) {
        MenuItem entry = entry(position, group);
        assertNotNull("row " + position + " offers group " + group, entry);
        // This does not call host.run(), so a test can queue a second action, such as CANCEL after
        // DOWNLOAD, before the first one's work runs.
        activity.onContextItemSelected(entry);
    }

    private void contextItem(int position, int group) {
        select(position, group);
        host.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menuItem(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    @Test
    public void opensWithTitleTracksAndControls() {
        open();
        assertEquals(host.app.getString(res("string", "_activity_title")), activity.getTitle().toString());
        // The first row's title view must show the adapter's first item, and nothing is playing
        // yet, so the controls show zero times and the play button.
        assertTrue(list().getAdapter().getItemCount() > 0);
        assertEquals(((PlaylistAdapter) list().getAdapter()).getItem(0).title,
                ((TextView) row(0).findViewById(R.id.title)).getText().toString());
        assertEquals(host.app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsAct() throws Exception {
        openSavedPlaylist();
        // REMOTE is row 1, "Song". Playing it should show the pause button, hide play, and mark
        // that row with the playing drawable.
        row(REMOTE).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Song", host.audioService.getCurrentItem().title);
        assertTrue(text(R.id.track_title).contains("Song"));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        ImageView mark = row(REMOTE).findViewById(R.id.state);
        assertEquals(R.drawable.ic_row_playing, shadowOf(mark.getDrawable()).getCreatedFromResId());

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would do. 60000 ms is 60
        // s, which the clock shows as "1:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        host.run();
        assertEquals(60, host.audioService.getCurrentPosition() / 1000);
        assertEquals("1:00", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // next moves from "Song" to "Radio", the following row, and prev moves back. Stop resets
        // the current time to "0:00".
        click(R.id.next);
        assertEquals("Radio", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Song", host.audioService.getCurrentItem().title);
        menuItem(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void autoPlaysTheTrackOfItsIntentOnceNotAtEachRecreation() {
        // The "AutoPlayTrack" extra selects adapter item 1. After a stop, recreation must not
        // start it again, so the extra acts only on the first creation.
        controller = Robolectric.buildActivity(screen, new Intent(host.app, screen).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals(((PlaylistAdapter) list().getAdapter()).getItem(1).title, host.audioService.getCurrentItem().title);
        menuItem(R.id.stop);
        recreate();
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatCycleAndAreKept() {
        open();
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // Each click on the repeat indicator moves to the next mode and toasts it: the first shows
        // repeat-one, the second repeat-all.
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals(host.app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The options menu sets repeat back to single, and shuffle is still on from the indicator.
        // restart() then checks that both were saved and restored into the menu and the indicator.
        menuItem(R.id.repeat_mode_single);

        restart();
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // With shuffle turned off from the menu, one click on the indicator turns it on again, as
        // its toast shows.
        menuItem(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    }

    private Dialog infoDialog(int position) {
        // An info lookup first shows a ProgressDialog. After host.run() the latest dialog is the
        // info dialog, which is then dismissed.
        select(position, INFO);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; removed, the next info
        // is prepared again, as Android prepares a dialog at every show.
        activity.removeDialog(2);
        return dialog;
    }

    private String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // A hidden field counts as "", so tests can compare absent fields without a null check.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoComesFromTagsAndTheStatusPage() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        // The remote row's metadata is keyed by the data source built from its URL with no
        // headers, which is how the screen opens that URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(http.url("/song.mp3"), new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        openSavedPlaylist();
        assertEquals("Band", dialogText(infoDialog(ASSET), R.id.artist_text));
        assertEquals("Live", dialogText(infoDialog(REMOTE), R.id.album_text));
        Dialog live = infoDialog(LIVE);
        assertTrue(dialogText(live, R.id.title_text).endsWith("Blue Sky"));
        assertTrue(dialogText(live, R.id.shoutcast_text).contains(host.app.getString(R.string.metadata_current_listeners, 12, 30)));
        // Two lookups of the failing stream cause one request to its page, so the second lookup
        // does not fetch the page again.
        infoDialog(DEAD);
        Dialog dead = infoDialog(DEAD);
        assertEquals("Dead radio", dialogText(dead, R.id.title_text));
        assertEquals(1, http.hits("/dead/7.html"));

        // Recreated during a lookup, Android shows and prepares the progress dialog again before
        // the playlist is back (Robolectric keeps no managed dialog across a recreation).
        select(ASSET, INFO);
        activity = controller.recreate().get();
        // The activity shows the dialog again by hand, as Android would after recreation, and once
        // the run finishes the recreated screen's dialog holds the asset's artist.
        activity.showDialog(3);
        host.run();
        assertEquals("Band", dialogText(ShadowDialog.getLatestDialog(), R.id.artist_text));
    }

    @Test
    public void sharesFromTheMenuAndFromARow() throws Exception {
        openSavedPlaylist();
        // The menu share sends "listening to" with the app name, while a row share sends the row's
        // title and URL separated by a space.
        menuItem(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(host.app.getString(R.string.listening_to, AppInfo.getAppName(activity, AppInfo.getAppNameId(activity))),
                share.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(REMOTE, SHARE);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(host.app.getString(R.string.listening_to, "Song " + http.url("/song.mp3")),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsASoundThroughThePermissionSteps() throws Exception {
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // With write-settings access refused, the sound request first shows a dialog whose
        // positive button opens the write-settings screen for a result.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        openSavedPlaylist();
        contextItem(ASSET, RINGTONE);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once access is allowed and the result comes back, the screen next requests storage
        // permission. The grant arrives with result 0, which is PackageManager.PERMISSION_GRANTED.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(RINGTONE, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        host.run();
        // The sound is set by starting SetRingtoneService with the ringtone type and the asset
        // row's AudioItem, "Intro".
        Intent set = host.lastStarted(SetRingtoneService.class);
        assertEquals(1, set.getIntExtra("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_TYPE", 0));
        assertEquals("Intro", ((AudioItem) set.getParcelableExtra(
                "com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_ITEM")).title);

        // A live stream cannot become an alarm sound, so the screen only shows a toast that names
        // the alarm sound.
        contextItem(LIVE, ALARM);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsCancelsRewindsAndDeletesACachedCopy() throws Exception {
        openSavedPlaylist();
        // Only the remote row offers downloading; the asset and live rows have no DOWNLOAD entry.
        assertNull(entry(ASSET, DOWNLOAD));
        assertNull(entry(LIVE, DOWNLOAD));
        String uri = http.url("/song.mp3");
        // Download and cancel are both selected before host.run(), so the cancel takes effect
        // first and the server is never hit.
        select(REMOTE, DOWNLOAD);
        select(REMOTE, CANCEL);
        host.run();
        assertFalse(host.cacheService.isCached(uri));
        assertEquals(0, http.hits("/song.mp3"));

        contextItem(REMOTE, DOWNLOAD);
        assertTrue(host.cacheService.isCached(uri));
        File file = new File(host.cacheService.getFilePath(host.cacheService.getCacheItem(uri).fileName));
        assertTrue(file.exists());
        // The cached copy's progress is set to 5000, and REWIND must bring it back to 0. DELETE
        // then removes the file.
        host.cacheService.updateProgress(uri, 5000);
        contextItem(REMOTE, REWIND);
        assertEquals(0, host.cacheService.getCacheItem(uri).progress);
        contextItem(REMOTE, DELETE);
        assertFalse(file.exists());

        // DOWNLOAD_AND_PLAY caches the file again and starts playing "Song".
        contextItem(REMOTE, DOWNLOAD_AND_PLAY);
        assertTrue(file.exists());
        assertTrue(host.audioService.isPlaying());
        assertEquals("Song", host.audioService.getCurrentItem().title);
    }

    private boolean expanded() {
        // This scans every intent the host recorded for an action ending in
        // ".PlaylistManager.action.EXPAND". Callers clear host.started first so that only new
        // starts count.
        for (Intent intent : host.started) {
            if (String.valueOf(intent.getAction()).endsWith(".PlaylistManager.action.EXPAND")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void expandsOnFirstStartLoadsLaterAndRefreshes() throws Exception {
        open();
        // A screen built from its arrays has no expansion, so it takes the array checks instead
        // and the rest of the test is skipped.
        if (!expandable()) {
            buildsItsListFromTheArrays();
            return;
        }
        assertTrue(expanded());
        assertTrue(new File(host.app.getFilesDir(), name + "_playlist.json").exists());
        int rows = list().getAdapter().getItemCount();
        // The expansion must produce more rows than the arrays list, so the count shows the list
        // came from the expanded feed.
        assertTrue(rows > host.app.getResources().getStringArray(res("array", "_track_files")).length);

        host.started.clear();
        // After a restart the saved file is loaded with no new expansion, and it gives the same
        // row count.
        restart();
        assertFalse(expanded());
        assertEquals(rows, list().getAdapter().getItemCount());

        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // While the refresh runs, its action view stays expanded. After host.run() an expansion
        // has started, the view has collapsed, and the row count is unchanged.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertTrue(expanded());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(rows, list().getAdapter().getItemCount());
    }

    /** The rows are the arrays' tracks, handed to the service; no manager runs, no refresh. */
    private void buildsItsListFromTheArrays() throws Exception {
        String[] titles = host.app.getResources().getStringArray(res("array", "_track_titles"));
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        // The rows must match the track titles in order, and the service's playlist must hold the
        // same number of tracks.
        assertEquals(titles.length, adapter.getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], adapter.getItem(i).title);
        }
        assertEquals(titles.length, host.audioService.getPlaylist().size());
        // Class.forName throws if "<screen>_PlaylistManager" does not exist. If it does exist, the
        // host must have no start recorded for it.
        assertNull(host.lastStarted(Class.forName(screen.getName() + "_PlaylistManager")));
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
    }
}
