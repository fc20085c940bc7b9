/*
 * Runnable that shows track info for an audio item using only the item's own title and
 * description. It removes dialog 3, calls access$4700 and access$4900, fills the owner's track
 * fields, calls access$4500, sets showingTrackInfo and shows dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class ShowTrackInfoTask implements Runnable {
    final Podcast11965 owner;
    final AudioItem item;
    ShowTrackInfoTask(Podcast11965 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Podcast11965.access$4700(this.owner);
        Podcast11965.access$4900(this.owner);
        this.owner.trackTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so values from an earlier track do not
        // remain.
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackShoutcast = "";
        this.owner.trackDescription = this.item.description;
        Podcast11965.access$4500(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
