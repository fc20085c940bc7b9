/*
 * Runnable that removes dialog 3 and tells the user the track info could not be obtained.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

final class Podcast11971$18 implements Runnable
{
    Podcast11971$18(final Podcast11971 parent)
    {
        this.this$0 = parent;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        // The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
    final Podcast11971 this$0;
}
