/*
 * Listens for stream info for one AudioItem: info goes to Podcast11952.showTrackInfo for that
 * item.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11952$15 implements StreamInfoTask.PlaylistListener {
    final Podcast11952 owner;
    final AudioItem val$item;

    Podcast11952$15(Podcast11952 podcast, AudioItem item) {
        this.owner = podcast;
        this.val$item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        Podcast11952.showTrackInfo(this.owner, this.val$item, info);
    }

    @Override
    public final void onMessage(String message, int code) {
        // Only codes -3 and -1 store the message on the owner; others are dropped.
        if (code == -3 || code == -1) {
            this.owner.streamMessage = message;
        }
    }
}
