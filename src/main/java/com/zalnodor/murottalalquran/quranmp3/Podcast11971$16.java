/*
 * Fills the parent's track-info fields when track info for an AudioItem arrives, then shows dialog
 * 2. Dialog 3 is removed first. Title and description always come from the item, shoutcastInfo is
 * cleared, and artist, album and year come from trackInfo.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11971$16 implements TrackInfoCallback
{
    Podcast11971$16(final Podcast11971 parent, final AudioItem item)
    {
        this.this$0 = parent;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        this.this$0.removeDialog(3);
        Podcast11971.access$4700(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set empty.
        if (trackInfo != null)
        {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        }
        else
        {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.shoutcastInfo = "";
        this.this$0.trackDescription = this.val$item.description;
        Podcast11971.access$4500(this.this$0);
        // The flag is set before access$4900 runs and the dialog opens.
        this.this$0.showingTrackInfo = true;
        Podcast11971.access$4900(this.this$0);
        this.this$0.showDialog(2);
    }
    final Podcast11971 this$0;
    
    final AudioItem val$item;
}
