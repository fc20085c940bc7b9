package com.zalnodor.murottalalquran.quranmp3;

final class Podcast12068$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        Podcast12068.access$4700(outer);
        outer.trackInfoTitle = item.title;
        // A null info blanks artist, album and year so dialog 2 never shows the previous track's
        // values.
        if(info != null)
        {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Podcast12068.access$4500(outer);
        // The flag is set before showDialog so the dialog sees it.
        outer.showingTrackInfo = true;
        Podcast12068.access$4900(outer);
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
