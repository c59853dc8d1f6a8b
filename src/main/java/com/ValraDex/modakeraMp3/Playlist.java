/*
 * Holds a track list with a current index and walks it in list order or in a stored shuffle order,
 * wrapping according to the repeat mode. PlaylistBuilder fills it from resource arrays;
 * PlaylistExpander fills it on a worker thread, replacing each feed track with the feed's audio
 * episodes, and can be stopped through a volatile state. PlaylistFile writes and reads it as JSON
 * through toJson and fromJson. Both builders extend Playlist and return themselves from build(),
 * so the object filled is the playlist handed out.
 */
package com.ValraDex.modakeraMp3;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, a shuffle order and a repeat mode. Fixed lists are made
 * by PlaylistBuilder from resource arrays; lists with podcast feeds are made by a playlist manager
 * with PlaylistExpander and kept in the app's files by PlaylistFile.
 */
public class Playlist {

    public enum CreationMode { MANUAL, AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL: next/previous asked for; AUTOMATIC: the current track has ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String playlistId;
    public String title;
    public String description;
    public String imageName;
    public String author;
    public String category;
    public String folder;
    public String extra;
    /** Class name of the screen that shows this playlist. */
    public String ownerName;
    /** Class name of the screen that shows one track of it. */
    public String detailActivityClassName;
    /** When the list was built or expanded (ms); a saved file carries it as its timestamp. */
    public long creationDate;
    public CreationMode creationMode = CreationMode.MANUAL;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Items in list order; every index elsewhere in the class, including the values in
     * shuffleOrder, refers to a position in this list.
     */
    public List<AudioItem> items = new ArrayList<>();
    /** Item indexes in shuffled play order; used while shuffleMode is SHUFFLE. */
    public List<Integer> shuffleOrder;
    /** The player's state for this list, as last copied from AudioService; not saved. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * -1 means no current track; setCurrentIndex stores any value unchecked, and the getters treat
     * an out-of-range value like -1 through isValidIndex.
     */
    private int currentIndex = -1;

    /** True when one of the tracks is a podcast feed, which a playlist manager has to expand. */
    public static boolean isExpandable(final Context context, final int typesArrayId, final int filesArrayId) {
        // Every type entry must name an AudioItem.Source constant, since valueOf throws
        // IllegalArgumentException otherwise; the scan stops at the first feed.
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            if (AudioItem.Source.valueOf(type) == AudioItem.Source.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /** The screens call this before they merge with the service's playlist; nothing is loaded lazily. */
    public static void ensureLoaded() {
    }

    public int getCount() {
        return items.size();
    }

    /** Same playlist id, so one is a newer form of the other. */
    public boolean isSamePlaylist(final Playlist other) {
        // A null id never matches, not even another null id.
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /** The very same object. */
    public boolean isEqualTo(final Object other) {
        // Identity, not content: two playlists with equal fields and items still differ here.
        return this == other;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public AudioItem getItem(final int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** A valid index whose track can be played. */
    public boolean canPlay(final int index) {
        AudioItem item = getItem(index);
        return item != null && item.isPlayable();
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getTrackUri(final int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches through AudioItem.isSameTrack and returns the first hit, so duplicates
            // resolve to the earliest index.
            if (AudioItem.isSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri finds nothing; otherwise the first exact match by equals wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Makes a new random play order of all items. */
    public void shuffle() {
        // Rebuilt from scratch each time, so any earlier order is lost; an empty list gives an
        // empty order.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
     * past the last track the list wraps unless repeat is OFF. Returns false (and stays) at the end.
     */
    public boolean moveToNext(final AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK an automatic advance keeps currentIndex and reports true, so the same
        // track plays again; a manual next still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no valid current track the walk starts at play position 0. Example with
        // shuffleOrder [2, 0, 1] and currentIndex 0: positionOf gives 1, the next position is 2,
        // and indexAt(2) makes currentIndex 1.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) + 1 : 0;
        // Past the end, OFF returns false and keeps currentIndex, while ONE_TRACK and ALL_TRACKS
        // both wrap to position 0.
        if (position >= items.size()) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first it wraps unless repeat is OFF. */
    public boolean moveToPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        // With no valid current track this picks position 0, the first track in play order,
        // instead of stepping back.
        int position = isValidIndex(currentIndex) ? positionOf(currentIndex) - 1 : 0;
        // Before the start, OFF stays put and returns false; otherwise it wraps to the last
        // position, size - 1.
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Returns null in SEQUENTIAL mode, where positions and indexes are the same; in SHUFFLE mode a
     * missing order, or one whose size no longer matches items, is rebuilt first.
     */
    private List<Integer> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    private int positionOf(final int index) {
        List<Integer> order = playOrder();
        // Play position of an item index: the index itself in sequential mode, or where it sits in
        // the shuffle order.
        return order == null ? index : order.indexOf(index);
    }

    private int indexAt(final int position) {
        List<Integer> order = playOrder();
        // Inverse of positionOf; both callers bring position into 0..size-1 before calling.
        return order == null ? position : order.get(position);
    }

    private static AudioItem newItem(final String file, final String title, final String description, final String type) {
        return new AudioItem(AudioItem.Source.valueOf(type), file, title, description);
    }

    /**
     * Builds a playlist on a screen: a fixed list from resource arrays, or the empty seed of an
     * expansion. The builder is itself the playlist it builds.
     */
    public static class PlaylistBuilder extends Playlist {

        /**
         * The Context is not used; the builder starts as an empty playlist with the default modes.
         */
        public PlaylistBuilder(final Context context) {
        }

        /** Adds one track per entry of the four arrays (files, titles, descriptions, types). */
        public PlaylistBuilder fromResources(final Context context, final int filesArrayId, final int titlesArrayId,
                                             final int descriptionsArrayId, final int typesArrayId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayId);
            String[] titles = res.getStringArray(titlesArrayId);
            String[] descriptions = res.getStringArray(descriptionsArrayId);
            String[] types = res.getStringArray(typesArrayId);
            // The count comes from the files array, and the other three arrays are read at the
            // same index, so each must be at least as long.
            for (int i = 0; i < files.length; i++) {
                items.add(newItem(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            // Each build() stamps the current time, replacing any earlier creationDate.
            creationDate = System.currentTimeMillis();
            return this;
        }
    }

    /**
     * Makes the tracks of a playlist from the four arrays, fetching each podcast feed over HTTP and
     * making a track of each episode with an audio enclosure. Runs on the manager's worker thread;
     * cancel() may come from another thread.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Volatile because cancel() writes it from another thread while addTracks and readFeed
         * read it in their loops.
         */
        private volatile PlaylistFile.FileState state = PlaylistFile.FileState.PENDING;

        public PlaylistExpander(final String playlistId, final String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                          final String[] types) {
            state = PlaylistFile.FileState.RUNNING;
            try {
                // Checked before each track, so a cancel stops before the next one; readFeed also
                // checks it on every parser event.
                for (int i = 0; i < files.length && state == PlaylistFile.FileState.RUNNING; i++) {
                    AudioItem item = newItem(files[i], titles[i], descriptions[i], types[i]);
                    if (item.source == AudioItem.Source.PODCAST_FEED) {
                        // The feed track itself is not kept; only its audio episodes are added, in
                        // feed order.
                        items.addAll(readFeed(item.uri));
                    } else {
                        items.add(item);
                    }
                }
                // finish leaves CANCELLED in place, so a cancelled expansion never becomes DONE
                // and build() returns null for it.
                finish(PlaylistFile.FileState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                finish(PlaylistFile.FileState.FAILED);
            }
            return this;
        }

        /** The expanded playlist (the expander itself), or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state != PlaylistFile.FileState.DONE) {
                return null;
            }
            // A creationDate that is already set is kept; otherwise the current time is stamped.
            if (creationDate == 0) {
                creationDate = System.currentTimeMillis();
            }
            return this;
        }

        public boolean isPending() {
            return state == PlaylistFile.FileState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.FileState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistFile.FileState.CANCELLED;
        }

        private void finish(final PlaylistFile.FileState result) {
            // CANCELLED is final: a result that arrives after cancel() is dropped.
            if (state != PlaylistFile.FileState.CANCELLED) {
                state = result;
            }
        }

        /** The episodes of an RSS feed that have an audio enclosure. */
        private List<AudioItem> readFeed(final String url) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // A null encoding lets the parser work out the encoding from the document itself.
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(connection.getInputStream(), null);
                AudioItem episode = null;
                String text = null;
                // The loop also ends once the state leaves RUNNING, so a cancel stops parsing at
                // the next event and the episodes read so far are still returned.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT
                        && state == PlaylistFile.FileState.RUNNING; event = parser.next()) {
                    // getName is null for TEXT events; the name is only used for START_TAG and
                    // END_TAG.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Cleared at every start tag, so an element with no text of its own yields
                        // null instead of the text of an earlier element.
                        text = null;
                        if ("item".equals(name)) {
                            // The episode starts as REMOTE_FILE with null uri, title and
                            // description, and its child elements fill them in.
                            episode = new AudioItem(AudioItem.Source.REMOTE_FILE, null, null, null);
                        } else if (episode != null && "enclosure".equals(name)) {
                            String type = parser.getAttributeValue(null, "type");
                            // Only audio/ enclosures set the uri; an item without one keeps a null
                            // uri and is dropped at its end tag.
                            if (type != null && type.startsWith("audio/")) {
                                episode.uri = parser.getAttributeValue(null, "url");
                            }
                        }
                    } else if (event == XmlPullParser.TEXT) {
                        // Overwritten by every text event, so the value read at an end tag is the
                        // last text chunk seen since the last start tag.
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG && episode != null) {
                        // Only end tags inside an item are read, so the channel's own title and
                        // description are ignored.
                        if ("item".equals(name)) {
                            if (episode.uri != null) {
                                episodes.add(episode);
                            }
                            episode = null;
                        } else if ("title".equals(name)) {
                            episode.title = text;
                        } else if ("description".equals(name)) {
                            episode.description = text;
                        } else if ("pubDate".equals(name)) {
                            // The pubDate text goes into year as it stands, without parsing.
                            episode.year = text;
                        } else if ("author".equals(name)) {
                            episode.artist = text;
                        }
                    }
                }
            } finally {
                // Disconnects whether the parse finished, was cancelled or threw.
                connection.disconnect();
            }
            return episodes;
        }
    }

    /** A playlist saved as JSON in the app's files: {fields, "items": [...]}. */
    public static class PlaylistFile {
        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile: a CANCELLED written from another thread is seen by the read loop
         * and by finish.
         */
        public volatile FileState state = FileState.PENDING;
        /** The creation time of the saved playlist (ms). */
        public long timestamp;
        /**
         * The playlist to save, or the one read by loadFromFile; null until one of those provides
         * it.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void loadFromFile(final Context context, final String fileName) throws IOException {
            state = FileState.RUNNING;
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Reading stops early once the state leaves RUNNING; read returns -1 at end of
                    // file and ends the loop.
                    for (int n; (n = in.read(buffer)) > 0 && state == FileState.RUNNING; ) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancelled load returns without parsing, leaving playlist and timestamp as they
                // were.
                if (state == FileState.CANCELLED) {
                    return;
                }
                // The whole file is decoded as UTF-8 and parsed at once; a missing required key
                // throws JSONException, which the catch rethrows as IOException.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                timestamp = playlist.creationDate;
                finish(FileState.DONE);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == FileState.RUNNING) { // an exception ended it
                    state = FileState.FAILED;
                }
            }
        }

        public Playlist createPlaylist(final Context context) {
            // Returns the held playlist, null if none was loaded or given; the Context is not
            // used.
            return playlist;
        }

        public void save(final Context context, final String fileName) throws IOException {
            state = FileState.RUNNING;
            try {
                JSONObject json = toJson(playlist);
                // MODE_PRIVATE replaces any existing file of that name and keeps it readable only
                // by this app.
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                finish(FileState.DONE);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == FileState.RUNNING) { // an exception ended it
                    state = FileState.FAILED;
                }
            }
        }

        public boolean isPending() {
            return state == FileState.PENDING;
        }

        public boolean isRunning() {
            return state == FileState.RUNNING;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        /**
         * Same rule as in PlaylistExpander: once CANCELLED, the state never turns into DONE.
         */
        private void finish(final FileState result) {
            if (state != FileState.CANCELLED) {
                state = result;
            }
        }
    }

    /**
     * Writes only the id, the two screen class names, the creation date, the modes, the current
     * index, the shuffle order and each item's source, uri, title, description, artist and year; a
     * playlist read back by fromJson therefore has null title, author and the other playlist
     * fields.
     */
    private static JSONObject toJson(final Playlist playlist) throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so null fields are simply absent and
        // fromJson's optString fallbacks bring them back as null.
        json.put("playlistId", playlist.playlistId);
        json.put("ownerName", playlist.ownerName);
        json.put("detailActivityClassName", playlist.detailActivityClassName);
        json.put("creationDate", playlist.creationDate);
        json.put("shuffleMode", playlist.shuffleMode.name());
        json.put("repeatMode", playlist.repeatMode.name());
        json.put("currentIndex", playlist.currentIndex);
        if (playlist.shuffleOrder != null) {
            // The order is saved as item indexes, so it only means something alongside the same
            // items list.
            json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
        }
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("source", item.source.name());
            jsonItem.put("uri", item.uri);
            jsonItem.put("title", item.title);
            jsonItem.put("description", item.description);
            jsonItem.put("artist", item.artist);
            jsonItem.put("year", item.year);
            items.put(jsonItem);
        }
        json.put("items", items);
        return json;
    }

    private static Playlist fromJson(final JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // optString with a null fallback turns an absent key back into null; creationDate, the
        // modes, currentIndex and items are required, and getLong, getString, getInt or
        // getJSONArray throw JSONException when they are missing.
        playlist.playlistId = json.optString("playlistId", null);
        playlist.ownerName = json.optString("ownerName", null);
        playlist.detailActivityClassName = json.optString("detailActivityClassName", null);
        playlist.creationDate = json.getLong("creationDate");
        // The saved mode names must match the enum constants exactly, or valueOf throws
        // IllegalArgumentException.
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // Restored unchecked; an index beyond the loaded items acts as no current track, because
        // getItem returns null.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            playlist.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
        }
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject jsonItem = items.getJSONObject(i);
            // Each item is rebuilt through the four-argument constructor, and then artist and year
            // are set from their own keys.
            AudioItem item = new AudioItem(AudioItem.Source.valueOf(jsonItem.getString("source")),
                    jsonItem.optString("uri", null), jsonItem.optString("title", null),
                    jsonItem.optString("description", null));
            item.artist = jsonItem.optString("artist", null);
            item.year = jsonItem.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }
}
