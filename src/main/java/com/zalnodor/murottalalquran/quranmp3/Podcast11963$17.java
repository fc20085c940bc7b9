/*
 * Fallback that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * setting the other track-info fields to empty strings.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11963$17 implements Runnable
{
    Podcast11963$17(Podcast11963 podcast11963, AudioItem audioItem)
    {
        podcast = podcast11963;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast11963.clearLoadingState(podcast);
        // Unlike the track-info callback, prepareInfoDialog runs here before the fields are
        // assigned.
        Podcast11963.prepareInfoDialog(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast11963.updateTrackViews(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    final Podcast11963 podcast;
    final AudioItem item;
}
