/*
 * Only the playlist's source differs here, so this screen needs the same TRACK_INDEX extra.
 */
package com.ValraDex.modakeraMp3;

/**
 * One episode of Podcast28935's list, shown as Podcast28931_Episode shows it, on the playlist
 * Podcast28935 leaves in its playlist manager.
 */
public class Podcast28935_Episode extends Podcast28931_Episode {

    @Override
    protected Playlist getPlaylist() {
        return Podcast28935_PlaylistManager.getLoadedPlaylist();
    }
}
