/*
 * Holds an activity and an intent as a Runnable, so starting the next screen can be put off until
 * run() calls startActivity on the held activity.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the given activity once the ad that precedes it is done.
 */
public class AdLoadCallback implements Runnable {

    private final Activity activity;
    private final Intent intent;

    public AdLoadCallback(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
