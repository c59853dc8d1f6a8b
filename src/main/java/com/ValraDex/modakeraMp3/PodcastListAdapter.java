/*
 * Keeps the playlist and cache it is given and reads both on every bind. The row count comes from
 * the playlist, and each bound row gets the item's title and description plus a status string
 * looked up by the item's uri. setPlaylist and setAudioCache swap either one and redraw all rows,
 * so a screen can build the adapter before its list or cache exists. Rows are inflated from the
 * layout id given to the constructor, and every TrackViewHolder gets the same two listeners.
 */
package com.ValraDex.modakeraMp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * The episode list of a podcast screen: one row a track of the playlist, with its title, its text
 * and its download state as the cache gives it (none while no cache is handed over).
 */
public class PodcastListAdapter extends RecyclerView.Adapter<TrackViewHolder> {

    public interface AdapterListener extends TrackViewHolder.ItemClickListener {
    }

    public interface ContextMenuListener extends TrackViewHolder.ContextMenuListener {
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final AdapterListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null: the list then has no rows and getItem returns null.
     */
    private Playlist playlist;
    /**
     * May be null, and is passed as null by PlaylistAdapter; status text is then always "".
     */
    private AudioCacheApi audioCache;

    public PodcastListAdapter(final Context context, final AdapterListener clickListener,
            final ContextMenuListener menuListener, final Playlist playlist, final AudioCacheApi audioCache,
            final int rowLayoutId) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.audioCache = audioCache;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, because the old and new lists are not compared
        // item by item.
        notifyDataSetChanged();
    }

    public void setAudioCache(final AudioCacheApi audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.getCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot false leaves adding the row to the RecyclerView, while parent still
        // supplies the layout parameters.
        return new TrackViewHolder(inflater.inflate(rowLayoutId, parent, false), clickListener, menuListener);
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, final int position) {
        AudioItem item = getItem(position);
        // When no item comes back, setText(null) shows an empty row instead of the text the
        // recycled view held before.
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        holder.status.setText(item != null ? getStatusText(item.uri) : "");
    }

    /** The download state of an episode; "" for none. */
    private String getStatusText(final String uri) {
        if (audioCache == null) {
            return "";
        }
        // A downloaded file wins over any queue state. For example, a uri that is downloaded but
        // still reported QUEUED shows status_downloaded.
        if (audioCache.isDownloaded(uri)) {
            return context.getString(R.string.status_downloaded);
        }
        switch (audioCache.getStatus(uri)) {
            case QUEUED:
                return context.getString(R.string.status_queued);
            case DOWNLOADING:
                return context.getString(R.string.status_downloading);
            // Any other status value shows nothing, the same as having no cache.
            default:
                return "";
        }
    }
}
