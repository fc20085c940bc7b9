package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

// Anonymous class.
final class Podcast11949$18 implements Runnable {
    Podcast11949$18(Podcast11949 NetworkError) {
        this.podcast = NetworkError;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // Removes dialog 3 before the toast. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast11949 podcast;
}
