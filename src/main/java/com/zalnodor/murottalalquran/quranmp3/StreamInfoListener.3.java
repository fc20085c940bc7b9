/*
 * Listener for a StreamInfoTask that hands the Shoutcast info found for one item to showTrackInfo
 * on Podcast12070.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class StreamInfoListener implements StreamInfoTask.PlaylistListener {
	final Podcast12070 podcast;
	
	final AudioItem item;
	
	StreamInfoListener(Podcast12070 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	
	/**
	 * @see com.zalnodor.murottalalquran.quranmp3.StreamInfoTask.PlaylistListener#onShoutcastInfo(
	 * com.zalnodor.murottalalquran.quranmp3.ShoutcastInfo)
	 */
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		podcast.showTrackInfo(item, info);
	}

	/**
	 * @see com.zalnodor.murottalalquran.quranmp3.StreamInfoTask.PlaylistListener#onError(java.lang.String, int)
	 */
	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 record the URL in lastFailedUrl; any other error status changes
		// nothing.
		if (status == -3 || status == -1) {
			podcast.lastFailedUrl = url;
		}
	}

}
