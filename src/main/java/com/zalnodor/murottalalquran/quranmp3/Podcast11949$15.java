package com.zalnodor.murottalalquran.quranmp3;

/*
 * Receive PlaylistListener callbacks
 */
// Anonymous class
final class Podcast11949$15 implements StreamInfoTask.PlaylistListener {
    Podcast11949$15(Podcast11949 startPlaylist, AudioItem val) {
        this.podcast = startPlaylist;
        this.item = val;
    }

    @Override
    public final void onDetailsLoaded(AudioDetails details) {
        // Forwards the loaded details together with the item this listener was created for.
        Podcast11949.access$2700(this.podcast, this.item, details);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only codes -3 and -1 store the message in lastBadHtml; all other error codes are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.podcast.lastBadHtml = message;
        }
    }

    final Podcast11949 podcast;
    final AudioItem item;    
}
