/*
 * Fills the activity's track fields from the item alone and blanks artist, album, year and stream
 * text so none of them are left from an earlier track. It then refreshes the views, closes dialog
 * 3 and opens dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

// Anonymous class.
final class Podcast11949$17 implements Runnable {
    Podcast11949$17(Podcast11949 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as the track-info callback but with no details.
        this.podcast.removeDialog(3);
        this.podcast.resetTrackInfo();
        this.podcast.trackTitle = this.item.title;
        this.podcast.trackArtist = "";
        this.podcast.trackAlbum = "";
        this.podcast.trackYear = "";

        this.podcast.trackShoutcast = "";

        this.podcast.trackDescription = this.item.description;

        this.podcast.updateTrackViews();
        this.podcast.showingTrackInfo = true;

        this.podcast.showDialog(2);
    }

    final Podcast11949 podcast;
    final AudioItem item;    
}
