/*
 * Receives the result of an AudioDetailsTask for one item and passes the details, with that item,
 * to the activity through access$2700. When the status is -3 or -1, it keeps the returned html in
 * lastBad7Html.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11958$15 implements AudioDetailsTask.TaskListener {
    final Podcast11958 activity;
    final AudioItem item;

    Podcast11958$15(Podcast11958 podcast, AudioItem audioItem) {
        this.activity = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onResult(AudioDetails details) {
        Podcast11958.access$2700(this.activity, this.item, details);
    }

    @Override
    public final void onStatus(String html, int status) {
        if ((status == -3) || (status == -1))
            this.activity.lastBad7Html = html;
    }
}
