/*
 * Fills the owner's track fields from the item and the fetched TrackInfo, refreshes the views and
 * state, marks the info ready and swaps dialog 3 for dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11952$16 implements TrackInfoCallback {
    final Podcast11952 owner;
    final AudioItem val$item;

    Podcast11952$16(Podcast11952 podcast, AudioItem item) {
        this.owner = podcast;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Podcast11952.resetTrackInfo(this.owner);
        this.owner.trackTitle = this.val$item.title;
        // A null trackInfo still shows the dialog, with title and location from the item and
        // artist, album and genre left empty.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackComment = "";
        this.owner.trackLocation = this.val$item.location;
        Podcast11952.updateTrackInfoViews(this.owner);
        this.owner.trackInfoReady = true;
        Podcast11952.refreshTrackInfoState(this.owner);
        this.owner.showDialog(2);
    }
}
