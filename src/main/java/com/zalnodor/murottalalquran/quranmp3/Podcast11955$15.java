/*
 * Forwards the stream details fetched for one AudioItem to the Podcast11955 screen through
 * access$2700, and keeps the source text of failed fetches with code -3 or -1 in lastBadHtml.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11955$15 implements StreamInfoFetcher.PlaylistListener {
    final Podcast11955 podcast;
    final AudioItem item;

    Podcast11955$15(Podcast11955 podcast, AudioItem audioItem) {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(AudioDetails details) {
        Podcast11955.access$2700(podcast, item, details);
    }

    @Override
    public final void onStreamError(String source, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.podcast.lastBadHtml = source;
        }
    }
}
