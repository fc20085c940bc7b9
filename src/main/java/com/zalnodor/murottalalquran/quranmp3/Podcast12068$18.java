package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast12068$18
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // The flag value 1 equals Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast12068$18(Podcast12068 podcast12068)
    {
        outer = podcast12068;
    }

    final Podcast12068 outer;
}
