/*
 * Passes one AudioItem's stream-info results to Podcast11962: received info goes to showTrackInfo,
 * and for error codes -3 and -1 only the returned HTML is kept in lastBadHtml.
 */
package com.zalnodor.murottalalquran.quranmp3;

class Podcast11962$15
  implements StreamInfoTask.PlaylistListener
{
  final Podcast11962 podcast;
  
  final AudioItem item;
  
  Podcast11962$15(Podcast11962 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  public final void onInfoReceived(ShoutcastInfo info)
  {
    podcast.showTrackInfo(item, info);
  }
  
  public final void onError(String html, int code)
  {
    if ((code != -3) && (code != -1)) {
      return;
    }
    podcast.lastBadHtml = html;
  }
}
