/*
 * Static ad hooks that the screens call. None of them loads or shows anything, and showThen runs
 * the callback on the caller's thread, so the next activity is started before showThen returns.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad, and runs what follows
 * an interstitial at once.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /** Leaves the content ad container empty. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    /** There is no interstitial to show, so the next step runs at once. */
    public static void showThen(Activity activity, AdLoadCallback next) {
        next.run();
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStop(Activity activity) {
    }
}
