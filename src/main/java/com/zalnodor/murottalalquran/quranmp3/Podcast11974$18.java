/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11974$18 implements Runnable {
    final Podcast11974 activity;

    Podcast11974$18(Podcast11974 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
