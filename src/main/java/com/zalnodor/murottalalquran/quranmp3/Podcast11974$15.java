/*
 * Receives the stream info result for one AudioItem and hands it to the Podcast11974 activity
 * through access$2700.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11974$15 implements StreamInfoTask.PlaylistListener {
    final Podcast11974 activity;
    final AudioItem audioItem;

    Podcast11974$15(Podcast11974 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Podcast11974.access$2700(this.activity, this.audioItem, shoutcastInfo);
    }

    @Override
    public final void onFailed(String html, int reason) {
        // Only reason codes -3 and -1 keep the returned html in lastBadHtml; other failures are
        // ignored.
        if(reason == -3 || reason == -1) {
            this.activity.lastBadHtml = html;
        }
    }
}
