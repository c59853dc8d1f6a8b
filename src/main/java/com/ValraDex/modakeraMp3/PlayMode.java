/*
 * A plain two-value enum with no fields or behaviour of its own.
 */
package com.ValraDex.modakeraMp3;

/** How an episode is played by default: streamed, or downloaded first and then played. */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
