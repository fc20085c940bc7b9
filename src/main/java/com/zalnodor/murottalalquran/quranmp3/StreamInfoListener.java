/*
 * Receives stream-info callbacks for one AudioItem: Shoutcast info is passed to the owning screen
 * together with that item, and the text of some errors is kept on it.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class StreamInfoListener implements StreamInfoTask.PlaylistListener {
	final Podcast11961 owner;
	final AudioItem item;

	StreamInfoListener(Podcast11961 podcast, AudioItem audioItem) {
	    this.owner = podcast;
	    this.item = audioItem;
	}

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        owner.showShoutcastInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes -3 and -1 keep the text, in lastBadHtml; every other code is dropped.
        if(i == -3 || i == -1) {
            owner.lastBadHtml = str;
        }
    }

}
