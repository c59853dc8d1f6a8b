/*
 * Answers connectivity questions from a static ConnectivityManager so callers need no Context.
 * isConnected reads the active network, and the other two checks build on it or always allow.
 */
package com.ValraDex.modakeraMp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache checks for code without a Context. AudioCacheService hands it its Context in
 * onCreate; until then it reports offline.
 */
public class ConnectivityChecker {

    private static ConnectivityManager connectivityManager;

    static void init(final Context context) {
        // The application Context is used so the static field does not keep the service that
        // called init alive.
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isConnected() {
        // No manager yet and no active network both end in false.
        NetworkInfo info = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Downloads (and the streams the screens start) need a connection. */
    public static boolean isDownloadAllowed() {
        return isConnected();
    }

    /** Kept downloads stay usable: the app has no setting that turns the cache off. */
    public static boolean isCacheAllowed() {
        return true;
    }
}
