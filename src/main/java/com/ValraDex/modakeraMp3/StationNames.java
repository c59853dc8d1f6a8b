/*
 * The result depends only on the context's app_name string, so callers may pass any station id.
 */
package com.ValraDex.modakeraMp3;

import android.content.Context;

/** The name shared text gives when nothing else names what is playing. */
public final class StationNames {
    private StationNames() {
    }

    /** The app keeps no list of stations, so every id, -1 (none) included, gives the app's name. */
    public static String get(final Context context, final int stationId) {
        return context.getString(R.string.app_name);
    }
}
