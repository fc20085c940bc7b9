/*
 * Shows the track dialog using only the item: dialog 3 is removed, title and location come from
 * val$item, and artist, album, genre and comment are set empty before the views refresh and dialog
 * 2 opens.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11952$17 implements Runnable {
    final Podcast11952 owner;
    final AudioItem val$item;

    Podcast11952$17(Podcast11952 podcast, AudioItem item) {
        this.owner = podcast;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Podcast11952.resetTrackInfo(this.owner);
        this.owner.trackTitle = this.val$item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackComment = "";
        this.owner.trackLocation = this.val$item.location;
        Podcast11952.updateTrackInfoViews(this.owner);
        this.owner.trackInfoReady = true;
        Podcast11952.refreshTrackInfoState(this.owner);
        this.owner.showDialog(2);
    }
}
