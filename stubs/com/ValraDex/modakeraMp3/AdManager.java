package com.ValraDex.modakeraMp3;

import android.app.Activity;

/**
 * Stand-in for the ad service, which is not part of this program: it shows no ad.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void onActivityStop(final Activity activity) {
    }
}
