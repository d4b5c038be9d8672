package com.mivorio.dev391844.app461738;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the playlist a screen hands it. This first version holds only the player states and the
 * two hooks the playlist managers call on their worker threads.
 */
public class AudioService extends Service {

    /**
     * Stored and broadcast by name, so the names must not change.
     */
    public enum PlayerState {
        Preparing, Stopped, Playing, Paused
    }

    /**
     * The playlist a manager last read fresh from its file, and the playlist a manager last
     * expanded (as it was before the expansion). Both are written on a manager's worker thread.
     */
    private static volatile Playlist loadedPlaylist;
    private static volatile Playlist expandedPlaylist;

    /**
     * Called by a playlist manager after it read a fresh saved playlist, before it broadcasts
     * PLAYLIST_LOADED. The playlist may be null.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager after an expansion succeeded, with the playlist as it was
     * before the expansion, before it broadcasts PLAYLIST_EXPANDED. The playlist may be null.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
