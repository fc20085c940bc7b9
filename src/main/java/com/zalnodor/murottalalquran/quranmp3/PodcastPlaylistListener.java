/*
 * Passes stream info received for one audio item on to the Podcast11969 screen, and records the
 * failing URL for two specific error codes.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class PodcastPlaylistListener implements StreamInfoTask.PlaylistListener {

    final Podcast11969 podcast;
    final AudioItem item;

    PodcastPlaylistListener(Podcast11969 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }


    @Override
    public final void onInfoReceived(ShoutcastInfo info) {
        podcast.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int numRetries) {
        // Only retry counts of -3 or -1 store the URL; any other count is ignored and leaves
        // lastBadHtml as it was.
        if ((-3 == numRetries)
                || (-1 == numRetries)) {
            podcast.lastBadHtml = url;
        }
    }
}
