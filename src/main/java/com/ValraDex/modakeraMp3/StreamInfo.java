/*
 * Holds one parsed status as immutable values. RemoteInfoTask builds it from the page, and empty()
 * stands in whenever no status is known.
 */
package com.ValraDex.modakeraMp3;

/** The status of a live stream, the seven values of a SHOUTcast v1 /7.html page. */
public class StreamInfo {
    /**
     * Built once with zeros and an empty title. A new StreamInfo with the same values still fails
     * an identity check against empty().
     */
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** 1 when the stream is online, 0 when not. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    /** In kbit/s. */
    public final int bitrate;
    /**
     * Kept exactly as given: not trimmed, and it may hold commas, since it is the page's last
     * field.
     */
    private final String songTitle;

    public StreamInfo(final int currentListeners, final int status, final int peakListeners, final int maxListeners,
            final int uniqueListeners, final int bitrate, final String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no stream info" instance; the screens compare it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
