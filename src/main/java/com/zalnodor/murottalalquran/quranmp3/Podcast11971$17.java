/*
 * Runnable that shows dialog 2 for an AudioItem with no fetched track info: after dialog 3 is
 * removed, title and description come from the item and every other field is set empty.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11971$17 implements Runnable
{
    Podcast11971$17(final Podcast11971 parent, final AudioItem item)
    {
        this.this$0 = parent;
        this.val$item = item;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Podcast11971.access$4700(this.this$0);
        // Here access$4900 runs before the fields are filled, whereas Podcast11971$16 calls it
        // after access$4500.
        Podcast11971.access$4900(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.shoutcastInfo = "";
        this.this$0.trackDescription = this.val$item.description;
        Podcast11971.access$4500(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
    final Podcast11971 this$0;
    
    final AudioItem val$item;
}
