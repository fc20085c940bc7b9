/*
 * Callback that removes dialog 3, fills the podcast's track-info fields from one audio item and
 * its track details, and then shows dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11963$16 implements TrackInfoCallback
{
    Podcast11963$16(Podcast11963 podcast11963, AudioItem audioItem)
    {
        podcast = podcast11963;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        Podcast11963.clearLoadingState(podcast);
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, but artist, album and year are set to empty
        // strings so values from an earlier item are not shown.
        if(trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // updateTrackViews runs only after every field has been assigned.
        Podcast11963.updateTrackViews(podcast);
        podcast.showingTrackInfo = true;
        Podcast11963.prepareInfoDialog(podcast);
        podcast.showDialog(2);
    }

    final Podcast11963 podcast;
    final AudioItem item;
}
