/*
 * Runnable that shows dialog 2 for one audio item with only its title and description after
 * removing dialog 3.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast12068$17
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // Every tag field is cleared to "" so no earlier track's tags show.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Podcast12068$17(Podcast12068 podcast12068, AudioItem audioitem)
    {
        outer = podcast12068;
        item = audioitem;
    }

    final Podcast12068 outer;
    final AudioItem item;
}
