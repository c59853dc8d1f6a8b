package com.ValraDex.modakeraMp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this program: it shows no ad, and where a
 * screen waits for an interstitial it goes on at once.
 */
public final class AdManager {
    private AdManager() {
    }

    public static void onActivityStop(final Activity activity) {
    }

    /** Would load the content ad into the layout; the layout stays empty. */
    public static void loadContentAd(final Activity activity, final LinearLayout adLayout) {
    }

    /** Would start a new ad session when a screen comes back. */
    public static void onActivityRestart() {
    }

    /** Would show an interstitial, then go on; it goes on at once. */
    public static void showInterstitial(final Activity activity, final ActivityStarter next) {
        next.run();
    }
}
