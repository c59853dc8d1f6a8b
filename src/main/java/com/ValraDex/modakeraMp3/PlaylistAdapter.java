/*
 * Fixes PodcastListAdapter's row layout to audio_list_row and its cache to null, so getStatusText
 * gives "" and every row's status text stays empty.
 */
package com.ValraDex.modakeraMp3;

import android.content.Context;

/**
 * The track list of a playlist: a PodcastListAdapter without a cache, its rows showing each track's
 * title and description. A tap goes to the ItemClickListener, a long-press builds the row's context
 * menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends PodcastListAdapter {

    /**
     * Adds no methods: a playlist screen implements this narrower type, and the parent adapter
     * takes it as an AdapterListener.
     */
    public interface ItemClickListener extends AdapterListener {
    }

    public interface ContextMenuListener extends PodcastListAdapter.ContextMenuListener {
    }

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
            final ContextMenuListener menuListener, final Playlist playlist) {
        super(context, clickListener, menuListener, playlist, null, R.layout.audio_list_row);
    }
}
