/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast of duration 1, which
 * is Toast.LENGTH_LONG.
 */
package com.zalnodor.murottalalquran.quranmp3;

import android.widget.Toast;

class Podcast11962$18
  implements Runnable
{
  final Podcast11962 podcast;
  
  Podcast11962$18(Podcast11962 podcast)
  {
    this.podcast = podcast;
  }
  
  public final void run()
  {
    podcast.removeDialog(3);
    Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
  }
}
