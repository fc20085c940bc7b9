/*
 * Shows the track details for one AudioItem using only its title and description, clearing the
 * artist, album, year and shoutcast fields.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11955$17 implements Runnable {
    final Podcast11955 podcast;
    final AudioItem item;

    Podcast11955$17(Podcast11955 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast11955.access$4700(podcast);
        Podcast11955.access$4900(podcast);
        // Unlike the TrackInfoCallback path, access$4900 runs here before the track fields are
        // set.
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast11955.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
