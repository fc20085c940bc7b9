package com.zalnodor.murottalalquran.quranmp3;

/* 
 * Receives the results of a stream info lookup for a track and passes 
 * them on to the activity.
 */
final class TrackPlaylistListener implements
		StreamInfoTask.PlaylistListener {

	final Podcast12069 owner;
	private final AudioItem item;

    TrackPlaylistListener(Podcast12069 aPodcast12068, AudioItem anItem) {
        owner = aPodcast12068;
        item = anItem;
    }

    @Override
	public final void onInfoLoaded(ShoutcastInfo result) {
		// Hands the result to the owner for display together with the item it was requested for.
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onResponse(String html, int mHttpStatus) {
		// Keep the returned page for the -3 and -1 result codes
		if ((mHttpStatus == -3) 
				|| (mHttpStatus == -1)) {
			// Any other status code leaves owner.lastBadHtml unchanged, so it may still hold an
			// earlier page.
			owner.lastBadHtml = html;
		}
	}

}
