/*
 * Finds the three text views once per inflated row and registers itself as the row's click and
 * context menu listener. Each event is forwarded with the holder's current adapter position.
 * Either listener may be null, and the event is then ignored.
 */
package com.ValraDex.modakeraMp3;

import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

/**
 * A row of a PodcastListAdapter: the episode's title, text and download state. A tap goes to the
 * ItemClickListener, a long-press builds the row's context menu through the ContextMenuListener.
 */
public class TrackViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener {

    public interface ItemClickListener {
        void onItemClicked(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Package-private so PodcastListAdapter can set the texts on each bind without looking the
     * views up again.
     */
    final TextView title;
    final TextView description;
    final TextView status;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;

    TrackViewHolder(final View view, final ItemClickListener clickListener, final ContextMenuListener menuListener) {
        super(view);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        title = (TextView) view.findViewById(R.id.row_title);
        description = (TextView) view.findViewById(R.id.row_description);
        status = (TextView) view.findViewById(R.id.row_status);
        view.setOnClickListener(this);
        view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(final View view) {
        if (clickListener != null) {
            // The position is read at tap time, so it follows moves made since the bind. It is
            // RecyclerView.NO_POSITION (-1) while the row is being removed or the adapter has
            // pending updates.
            clickListener.onItemClicked(getAdapterPosition());
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        if (menuListener != null) {
            // The listener fills the menu at long-press time; menuInfo is not passed on, and the
            // position takes its place.
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
