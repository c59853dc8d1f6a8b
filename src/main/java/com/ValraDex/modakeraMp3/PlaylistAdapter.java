package com.ValraDex.modakeraMp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The track list of a playlist: one row a track (title and description). A tap goes to the
 * ItemClickListener, a long-press builds the row's context menu through the ContextMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<TrackViewHolder> {

    public interface ItemClickListener extends TrackViewHolder.ItemClickListener {
    }

    public interface ContextMenuListener extends TrackViewHolder.ContextMenuListener {
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener clickListener,
            final ContextMenuListener menuListener, final Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false), clickListener, menuListener);
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
    }
}
