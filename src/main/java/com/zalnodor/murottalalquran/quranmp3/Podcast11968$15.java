package com.zalnodor.murottalalquran.quranmp3;

/**
 * Listener for a stream info request tied to one AudioItem; results are forwarded to the outer
 * instance.
 */
final class Podcast11968$15 implements StreamInfoTask.PlaylistListener {

	final Podcast11968 outer;
    final AudioItem item;

    Podcast11968$15(Podcast11968 podcast_this, AudioItem audioItem){
        // Store the referenced instance of the enclosing class.
        super();
        outer = podcast_this;
        this.item = audioItem;
    }

    @Override
    public final void onInfoRetrieved(ShoutcastInfo results){
        // Update the track info.
        Podcast11968.access$2700(outer, item, results);
    }

    @Override
    public final void onFailure(String html, int responseCode){

        // Keep the HTML returned with these response codes.
        if((responseCode == -3)
                || (responseCode == -1)){
            // Only response codes -3 and -1 keep the HTML; any other code leaves lastBadHtml
            // unchanged.
            outer.lastBadHtml = html;
        }
    }
}
