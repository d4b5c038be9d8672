/*
 * Robolectric tests drive SetRingtoneService as an IntentService, handing it a one-item playlist
 * built the way the screens build one. They then read what it did from two places: the local
 * broadcasts it sends and the default sound URIs that RingtoneManager reports. A receiver
 * registered before each test records the last segment of each broadcast action in arrival order,
 * so results read as lists such as RINGTONE_SET or ERROR. That list lives for the whole test, so a
 * second setSound call in the same test also returns the entries from earlier calls.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Playlist folder passed to the expander; the asset copied in the success test is read back
     * from under it, as FOLDER plus "/noon.wav".
     */
    private static final String FOLDER = "Audio61091/playlist_461738_391844_61091";

    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Keeps only the text after the last dot, so results compare as short names such as
            // RINGTONE_SET; an action with no dot is kept whole, because lastIndexOf gives -1 and
            // substring starts at 0.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private Application context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // Adding the default category lets broadcasts that carry that category still match, since
        // a filter must hold every category an intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(recorder, filter);
    }

    @After
    public void stopListening() {
        // Unregisters so the receiver, which writes into this test's list, does not outlive the
        // test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(recorder);
    }

    /** The screens' request: the item of a playlist, the playlist's folder and the sound type. */
    private List<String> setSound(String file, String type, int ringtoneType) {
        // Expands one entry with the given file name, the title "Tone", a null third field and a
        // type such as "asset" or "remote"; item 0 is that entry.
        Playlist playlist = new Playlist.PlaylistExpander(context, "com.mivorio.dev391844.app461738.Audio61091", FOLDER)
                .expand(new String[] {file}, new String[] {"Tone"}, new String[1], new String[] {type}).build();
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_ITEM", playlist.getItem(0))
                .putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra("com.mivorio.dev391844.app461738.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        // handleIntent runs the service's work on the test thread; idling the main looper then
        // delivers the local broadcasts, which LocalBroadcastManager posts to the main thread.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the shared list itself, not a copy, so results pile up across calls in one test.
        return broadcasts;
    }

    @Test
    public void setsTheDefaultRingtoneFromAnAsset() throws Exception {
        assertEquals(List.of("RINGTONE_SET"), setSound("noon.wav", "asset", RingtoneManager.TYPE_RINGTONE));

        // After a successful set, the default ringtone setting points at the copied sound's media
        // row.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = context.getContentResolver().query(sound, new String[] {MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            row.moveToFirst();
            // Relative path and display name together must spell the Ringtones directory, a slash
            // and noon.wav, and IS_RINGTONE must read 1.
            assertEquals(Environment.DIRECTORY_RINGTONES + "/noon.wav 1", row.getString(0) + row.getString(1) + " " + row.getInt(2));
        }
        // The copy must match the asset byte for byte.
        assertArrayEquals(read(context.getAssets().open(FOLDER + "/noon.wav")), read(context.getContentResolver().openInputStream(sound)));
        // Only the requested type, ringtone, is set; the alarm default stays empty.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }

    /**
     * Reads a stream to its end and always closes it, including when the read throws.
     */
    private static byte[] read(InputStream stream) throws Exception {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void reportsAnErrorForAnItemItCannotCopy() {
        // Makes bindService call onServiceConnected at once with the binder registered below, so
        // the service reaches this AudioCacheService without a real bind.
        shadowOf(context).setBindServiceCallsOnServiceConnectedDirectly(true);
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class),
                new ServiceBinder<>(cache.get()));
        // An asset that cannot be opened gives a single ERROR broadcast and no RINGTONE_SET.
        assertEquals(List.of("ERROR"), setSound("missing.wav", "asset", RingtoneManager.TYPE_ALARM));
        // A remote track that was never downloaded has no file to copy.
        assertEquals(List.of("ERROR", "ERROR"), setSound("http://127.0.0.1:9/tone.mp3", "remote", RingtoneManager.TYPE_NOTIFICATION));
        // Neither failure may have set the alarm default.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
        cache.destroy();
    }
}
