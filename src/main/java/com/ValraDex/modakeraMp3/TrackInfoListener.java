/*
 * Exactly one of the two methods is called per task; TrackInfoTask.onPostExecute chooses which.
 */
package com.ValraDex.modakeraMp3;

/** Receives the result of an AssetInfoTask or HttpMetadataTask, on the main thread. */
public interface TrackInfoListener {
    void onInfoLoaded(TrackInfo info);

    /** The file's tags could not be read. */
    void onTaskFailed(Exception exception);
}
