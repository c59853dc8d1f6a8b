package com.ValraDex.modakeraMp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache checks for code without a Context. The services hand it their Context in
 * onCreate; until then it reports offline.
 */
public class ConnectivityChecker {

    private static ConnectivityManager connectivityManager;

    static void init(final Context context) {
        connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static NetworkInfo getActiveNetwork() {
        return (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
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
