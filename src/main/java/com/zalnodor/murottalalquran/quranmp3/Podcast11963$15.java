/*
 * Listener tied to one podcast screen and one audio item: audio details it receives go, with that
 * item, to Podcast11963.access$2700, and error HTML may be kept in the screen's lastErrorHtml.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11963$15 implements StreamInfoTask.PlaylistListener
{
    Podcast11963$15(Podcast11963 podcast11963, AudioItem audioItem)
    {
        podcast = podcast11963;
        item = audioItem;
    }

    @Override
    public final void onAudioDetails(AudioDetails audioDetails)
    {
        Podcast11963.access$2700(podcast, item, audioDetails);
    }

    @Override
    public final void onErrorHtml(String html, int code)
    {
        // Only error codes -3 and -1 keep the returned HTML
        if(code == -3 || code == -1)
            podcast.lastErrorHtml = html;
    }

    final Podcast11963 podcast;
    final AudioItem item;
}
