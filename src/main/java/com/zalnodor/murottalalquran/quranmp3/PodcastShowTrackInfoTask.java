/*
 * Fills the track info fields from the audio item's own title and description only, blanking
 * artist, album, year and Shoutcast text, then refreshes the views and opens dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class PodcastShowTrackInfoTask implements Runnable {

    final Podcast11969 podcast;
    final AudioItem item;

    PodcastShowTrackInfoTask(Podcast11969 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    public final void run() {
        // close the progress dialog
        podcast.removeDialog(3);
        // resetTrackInfo runs before the assignments below, so the values set here are the ones
        // the refreshed views show.
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfo();
        // open the track info dialog
        podcast.showDialog(2);
    }
}
