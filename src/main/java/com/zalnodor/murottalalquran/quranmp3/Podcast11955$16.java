/*
 * Fills the Podcast11955 track fields from the AudioItem and the fetched TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11955$16 implements TrackInfoCallback {
    final Podcast11955 podcast;
    final AudioItem item;

    Podcast11955$16(Podcast11955 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        Podcast11955.access$4700(podcast);
        podcast.trackTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            podcast.trackArtist = trackInfo.artist;
            podcast.trackAlbum = trackInfo.album;
            podcast.trackYear = trackInfo.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast11955.access$4500(podcast);
        // All fields are set before showDialog(2), so that dialog is shown with this item's
        // details.
        podcast.showingTrackInfo = true;
        Podcast11955.access$4900(podcast);
        podcast.showDialog(2);
    }
}
