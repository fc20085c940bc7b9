/*
 * Listener that fills Podcast12068's track-info fields from tag strings read for one audio item
 * and shows dialog 2 in place of dialog 3.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast12068$16
    implements TrackInfoTask.Listener
{

    @Override
    public final void onTrackInfo(String title, String album, String artist, String year)
    {
        // The fields are set and the views updated before showDialog(2), so the dialog opens with
        // this item's title and description plus the given tags.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        // A tag that cannot be read comes as "", so dialog 2 never shows the previous track's
        // values.
        outer.trackInfoArtist = artist;
        outer.trackInfoAlbum = album;
        outer.trackInfoYear = year;
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Podcast12068$16(Podcast12068 podcast12068, AudioItem audioitem)
    {
        outer = podcast12068;
        item = audioitem;
    }

    final Podcast12068 outer;
    final AudioItem item;
}
