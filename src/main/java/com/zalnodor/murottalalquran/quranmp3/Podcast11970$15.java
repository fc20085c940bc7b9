package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11970$15 implements TrackInfoTask.Listener {
	final Podcast11970 outer;
	final AudioItem item;
	
	Podcast11970$15(Podcast11970 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastInfo)
	{
		// No result is the lookup's failure (-1), so the item's uri is kept as the bad page.
		if (shoutcastInfo == null)
			onError(this.item.uri, -1);
		// Forwards together with the item captured when this listener was created.
		this.outer.showTrackInfo(this.item, shoutcastInfo);
	}

	public final void onError(String errorHtml, int responseCode)
	{
		// Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
		if ((responseCode == -3) || (responseCode == -1))
			this.outer.lastBadHtml = errorHtml;
	}
}
