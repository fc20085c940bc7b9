/*
 * Listener that passes the stream details for one audio item to the owner's access$2700 and keeps
 * some status messages in the owner's statusMessage.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class StreamInfoListener implements StreamInfoTask.PlaylistListener {
    final Podcast11965 owner;
    final AudioItem item;
    StreamInfoListener(Podcast11965 podcast, AudioItem audioItem) {
        this.owner = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onDetails(AudioDetails details) {
        Podcast11965.access$2700(this.owner, this.item, details);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 are stored; any other code leaves statusMessage unchanged.
        if(code == -3 || code == -1) {
            this.owner.statusMessage = message;
        }

    }
}
