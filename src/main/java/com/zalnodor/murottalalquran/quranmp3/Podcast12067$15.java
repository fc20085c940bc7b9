package com.zalnodor.murottalalquran.quranmp3;

/**
 * Listener for track info retrieval
 */
final class Podcast12067$15 implements ShoutcastInfoFetcher.PlaylistListener {

    final Podcast12067 podcast;       // Outer class
    final AudioItem item;             // Audio item

    /**
     * Constructor
     */
    Podcast12067$15(Podcast12067 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Show the track info with the Shoutcast data
     */
    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        podcast.showTrackInfo(item, shoutcastInfo);
    }

    /**
     * Keep the returned text for error codes -3 and -1
     */
    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            // The text is kept only for error codes -3 and -1. Any other code leaves lastBadHtml
            // with its previous value.
            podcast.lastBadHtml = html;
        }
    }
}
