/*
 * Reads TRACK_INDEX from the launching intent, looks that index up on the playlist from
 * getPlaylist and fills the title and description views. Subclasses change only where the playlist
 * comes from, so they keep the layout and the lookup.
 */
package com.ValraDex.modakeraMp3;

import android.os.Bundle;
import android.widget.TextView;

/**
 * One episode of Podcast28931's list: its title and description. It is opened with the extra
 * "TRACK_INDEX" on the playlist the list screen leaves in its playlist manager.
 */
public class Podcast28931_Episode extends AndromoActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Playlist playlist = getPlaylist();
        // A missing extra gives index -1. The views are filled only when an item comes back;
        // otherwise they keep what the layout holds.
        AudioItem item = (playlist != null) ? playlist.getItem(getIntent().getIntExtra("TRACK_INDEX", -1)) : null;
        if (item != null) {
            ((TextView) findViewById(R.id.episode_title)).setText(item.title);
            ((TextView) findViewById(R.id.episode_description)).setText(item.description);
        }
    }

    /** The playlist the list screen left for this screen. */
    protected Playlist getPlaylist() {
        // Podcast28935_Episode overrides this to read its own manager's playlist, so the two
        // screens never share a list.
        return Podcast28931_PlaylistManager.getSharedPlaylist();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }
}
