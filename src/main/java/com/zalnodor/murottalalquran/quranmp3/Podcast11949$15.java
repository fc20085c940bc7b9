package com.zalnodor.murottalalquran.quranmp3;

/*
 * Receive the stream info lookup's result
 */
// Anonymous class
final class Podcast11949$15 implements TrackInfoTask.Listener {
    Podcast11949$15(Podcast11949 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo details) {
        // A null result is a failed lookup of this item's stream, error code -1.
        if (details == null) {
            onError(this.item.uri, -1);
        }
        // Forwards the loaded details together with the item this listener was created for.
        this.podcast.showTrackInfo(this.item, details);
    }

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
