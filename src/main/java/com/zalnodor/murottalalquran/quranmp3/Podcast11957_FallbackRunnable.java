/*
 * Fallback for track info: closes dialog 3, unbinds the audio service, stops the lookup, fills the
 * track-info fields from the item alone and opens dialog 2.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11957_FallbackRunnable implements Runnable {

    final Podcast11957 podcast;

    final AudioItem item;

    Podcast11957_FallbackRunnable(Podcast11957 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);

        this.podcast.unbindAudioService();

        this.podcast.stopTrackInfoLookup();

        /* Show the item's own title and description without track details */
        this.podcast.trackInfoTitle = item.title;
        // Fields with no source here are set to empty strings, not left from an earlier lookup.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;

        this.podcast.showTrackInfoData();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
