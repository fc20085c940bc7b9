/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11958$18 implements Runnable {
    final Podcast11958 activity;

    Podcast11958$18(Podcast11958 podcast) {
        activity = podcast;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
