/*
 * Runs one restart scenario against four screens, each built through Robolectric alongside an
 * AppHost that supplies the audio and cache services. The test seeds cache records for the first
 * three playlist rows, cycles the activity through pause, stop, start and resume, and then checks
 * each record against the file system and the player state. host.run is called after setup and
 * again after the restart, before anything is read or checked. tearDown destroys the activity
 * before it closes the host.
 */
package com.mivorio.dev391844.app461738;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Audio61091, Audio61092, Audio61094 and Audio61095 bind the cache service while they are started and, once it is
 * connected, bring the cache records of their rows in line with the files and the player.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheSyncTest {

    /**
     * The name pattern {0} labels each run with its screen class, so a failure report names the
     * screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio61091.class}, {Audio61092.class}, {Audio61094.class}, {Audio61095.class}});
    }

    private final Class<? extends MivorioActivity> screen;
    /**
     * A new host for each test instance, closed in tearDown once the activity has been destroyed.
     */
    private final AppHost host = new AppHost();
    private ActivityController<? extends MivorioActivity> controller;

    public CacheSyncTest(Class<? extends MivorioActivity> screen) {
        this.screen = screen;
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.close();
    }

    @Test
    public void aRestartKeepsPresentFilesAndDropsMissingOnesAndStaleStates() throws Exception {
        controller = Robolectric.buildActivity(screen).setup();
        host.run();
        Playlist rows = host.audioService.getPlaylist();
        // The playlist must have at least three rows: the first keeps a real file, the second gets
        // a recorded path with no file behind it, and the third gets only a PLAYING status.
        String kept = rows.getTrackUri(0), gone = rows.getTrackUri(1), stale = rows.getTrackUri(2);
        AudioCacheMap map = host.cacheService.cacheMap;
        String path = map.createPath(kept);
        // An empty file is enough, because only its existence is checked after the restart.
        new File(path).getParentFile().mkdirs();
        new FileOutputStream(path).close();
        map.setPath(kept, path);
        host.cacheService.setFinished(kept, true);
        // The path is recorded but no file is created, so the resync must drop this record.
        map.setPath(gone, map.createPath(gone));
        host.cacheService.setFinished(gone, true);
        host.cacheService.setStatus(stale, CacheItem.CacheStatus.PLAYING);

        // Stopping and starting again makes the screen bind the cache service anew, and the resync
        // runs once it connects.
        controller.pause().stop().start().resume();
        host.run();
        assertTrue(host.cacheService.isCached(kept));
        assertTrue(new File(path).exists());
        assertFalse(host.cacheService.isCached(gone));
        assertEquals(CacheItem.CacheStatus.STOPPED, host.cacheService.getCacheItem(stale).status);
    }
}
