/*
 * Listener for stream info about one AudioItem. On success it passes the item and the details to
 * podcast.handleStreamInfo; on failure it records the URL only for response codes -3 and -1.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast12071$15
implements StreamInfoTask.PlaylistListener {
    final AudioItem item;

    Podcast12071$15(final Podcast12071 podcast, final AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    final Podcast12071 podcast;

    @Override
    public final void onFailed(String url, int responseCode) {
        // For any other failure code, lastFailedUrl keeps its previous value.
        if (responseCode == -3 ||
            responseCode == -1) {
            podcast.lastFailedUrl = url;
        }

        return;
    }

    @Override
    public final void onSuccess(final AudioDetails response) {
        podcast.handleStreamInfo(this.item, response);

        return;
    }
}
