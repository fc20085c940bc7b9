/*
 * Shows dialog 2 for one AudioItem with only its title and description after removing dialog 3 and
 * stopping the lookup; unlike Podcast11962$16, resetTrackInfoState runs before the fields are set
 * rather than after formatting.
 */
package com.zalnodor.murottalalquran.quranmp3;

class Podcast11962$17
  implements Runnable
{
  final Podcast11962 podcast;
  
  final AudioItem item;
  
  Podcast11962$17(Podcast11962 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  public final void run()
  {
    podcast.removeDialog(3);
    podcast.stopTrackInfoLookup();
    podcast.resetTrackInfoState();
    podcast.trackInfoTitle = item.title;
    podcast.trackInfoArtist = "";
    podcast.trackInfoAlbum = "";
    podcast.trackInfoYear = "";
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.formatTrackInfo();
    podcast.showingTrackInfo = true;
    podcast.showDialog(2);
  }
}
