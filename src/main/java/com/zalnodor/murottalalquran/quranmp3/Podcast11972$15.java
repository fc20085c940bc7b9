/*
 * Listener for one audio item's stream info request. A result is passed with the item to
 * Podcast11972.showTrackInfo, and an error with status -1 or -3 keeps the response text in
 * outer.lastBadHtml.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11972$15 implements StreamInfoTask.PlaylistListener 
{
	Podcast11972$15(Podcast11972 podcast11972, AudioItem audioItem) 
	{
		super();
		this.outer = podcast11972;
		this.audioItem = audioItem;
	}

	final Podcast11972 outer; private final AudioItem audioItem;
	
	@Override
	public final void onInfoReceived(ShoutcastInfo result) 
	{
    	Podcast11972.showTrackInfo(this.outer, this.audioItem, result);
	}
	
	@Override
	public final void onError(String html, int status) 
	{
		// Keep the response text for these error codes.
    	if ((status == -3) || (status == -1))
    	{
        	outer.lastBadHtml = html;
    	}
	}
}
