package com.ValraDex.modakeraMp3;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist. This first part holds what the playlist managers hand over.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** The playlist last handed over by a playlist manager, loaded or expanded. */
    static volatile Playlist handedPlaylist;

    /** A playlist manager has loaded a saved playlist. */
    static void notifyPlaylistLoaded(final Playlist playlist) {
        handedPlaylist = playlist;
    }

    /** A playlist manager has expanded a playlist from its feeds. */
    static void notifyPlaylistExpanded(final Playlist playlist) {
        handedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }
}
