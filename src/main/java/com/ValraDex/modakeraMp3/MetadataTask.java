package com.ValraDex.modakeraMp3;

import android.os.AsyncTask;

/**
 * The common type of the track-info tasks (RemoteInfoTask, AssetInfoTask, HttpMetadataTask), so a
 * screen can hold and cancel whichever one runs. Results reach the listener on the main thread.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
