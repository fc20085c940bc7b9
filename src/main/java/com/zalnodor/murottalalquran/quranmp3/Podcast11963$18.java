/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast,
 * leaving the track-info fields unchanged.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11963$18 implements Runnable
{
    Podcast11963$18(Podcast11963 podcast11963)
    {
        podcast = podcast11963;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    final Podcast11963 podcast;
}
