/*
 * A value object for one playlist entry, passed between components as a Parcelable. source decides
 * how the entry is played (from an asset, a path or a URL) and whether it counts as remote.
 * isSameAs defines track identity by source, uri and title only. The single EMPTY instance serves
 * as a shared placeholder.
 */
package com.ValraDex.modakeraMp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, a bundled asset, a remote or local file, or a podcast
 * feed that the playlist manager expands into its episodes.
 */
public class AudioItem implements Parcelable {

    /** The names are the values of the *_track_types arrays. */
    public enum Source {
        LIVE_STREAM, ASSET, REMOTE_FILE, LOCAL_FILE, PODCAST_FEED;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * A REMOTE_FILE with null uri, title and description, so isPlayable is false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(Source.REMOTE_FILE, null, null, null);

    public Source source;
    public String uri;
    public String title;
    public String description;
    public String album;
    /** The author of a feed episode. */
    public String artist;
    /** The date of a feed episode as the feed gives it (DateParser reads it). */
    public String year;

    public AudioItem(final Source source, final String uri, final String title, final String description) {
        this.source = source;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** One shared empty item, so callers may compare with it by identity. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(final AudioItem a, final AudioItem b) {
        // Two nulls match by identity; a null never matches an actual item.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(final AudioItem other) {
        // description, album, artist and year are ignored, so an item re-read with other metadata
        // still counts as the same track; AudioService relies on this to resume a paused track.
        return other != null && source == other.source && equal(uri, other.uri) && equal(title, other.title);
    }

    public boolean isRemote() {
        // PODCAST_FEED counts as remote along with streams and remote files;
        // AudioService.isStreaming relies on this.
        return source == Source.REMOTE_FILE || source == Source.LIVE_STREAM || source == Source.PODCAST_FEED;
    }

    public boolean isLocalFile() {
        return source == Source.LOCAL_FILE;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A feed is not a track of its own; everything else with a uri can be played. */
    public boolean isPlayable() {
        return source != Source.PODCAST_FEED && uri != null && uri.length() > 0;
    }

    private static boolean equal(final String a, final String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel out, final int flags) {
        // source is written by name and must not be null. The reads in CREATOR must follow this
        // write order exactly.
        out.writeString(source.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // album is not written, so it is null after a trip through a parcel.
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            // Java evaluates the arguments left to right, so the four reads take source, uri,
            // title and description in the order they were written.
            AudioItem item = new AudioItem(Source.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
