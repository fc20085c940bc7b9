/*
 * Receives fetch results for one audio item: details are handed to displayAudioDetails together
 * with that item, and a raw response body is stored on the podcast only for the codes checked
 * below.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11957_StreamInfoListener implements AudioDetailsFetcher.PlaylistListener {

    final Podcast11957 podcast;

    final AudioItem item;

    Podcast11957_StreamInfoListener(Podcast11957 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onAudioDetails(com.zalnodor.murottalalquran.quranmp3.AudioDetails details) {
        this.podcast.displayAudioDetails(this.item, details);
    }

    @Override
    public final void onResponse(String html, int responseCode) {

        /* Keep the response body for response codes -3 and -1 */
        if ((responseCode == -3) || (responseCode == -1)) {
            this.podcast.lastBadHtml = html;
        }
    }
}
