/*
 * Holds an activity and an intent until run(), which starts the intent from that activity; each
 * further call of run() starts it again.
 */
package com.ValraDex.modakeraMp3;

import android.app.Activity;
import android.content.Intent;

/** What a screen does once the interstitial is over: start the next screen. */
public class ActivityStarter implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public ActivityStarter(final Activity activity, final Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
