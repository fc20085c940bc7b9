/*
 * Handles a track-info lookup result for one AudioItem: it removes dialog 3, stops the lookup and
 * fills Podcast11962's track-info fields before showing dialog 2. Title and description come from
 * the item; artist, album and year come from trackInfo, or are blank when it is null, and the
 * Shoutcast field is always cleared.
 */
package com.zalnodor.murottalalquran.quranmp3;

class Podcast11962$16
  implements TrackInfoCallback
{
  final Podcast11962 podcast;
  
  final AudioItem item;
  
  Podcast11962$16(Podcast11962 podcast, AudioItem item)
  {
    this.podcast = podcast;
    this.item = item;
  }
  
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    podcast.removeDialog(3);
    podcast.stopTrackInfoLookup();
    podcast.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      podcast.trackInfoArtist = trackInfo.artist;
      podcast.trackInfoAlbum = trackInfo.album;
      podcast.trackInfoYear = trackInfo.year;
    }
    else
    {
      podcast.trackInfoArtist = "";
      podcast.trackInfoAlbum = "";
      podcast.trackInfoYear = "";
    }
    podcast.trackInfoShoutcast = "";
    podcast.trackInfoDescription = item.description;
    podcast.formatTrackInfo();
    podcast.showingTrackInfo = true;
    podcast.resetTrackInfoState();
    podcast.showDialog(2);
  }
}
