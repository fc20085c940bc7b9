package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11970$15 implements TrackInfoTask.Listener {
	final Podcast11970 outer;
	final AudioItem item;
	
	Podcast11970$15(Podcast11970 paramPodcast11970, AudioItem paramAudioItem)
	{
		this.outer = paramPodcast11970;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo paramShoutcastInfo)
	{
		// No result is the lookup's failure (-1), so the item's uri is kept as the bad page.
		if (paramShoutcastInfo == null)
			onError(this.item.uri, -1);
		// Forwards together with the item captured when this listener was created.
		this.outer.showTrackInfo(this.item, paramShoutcastInfo);
	}

	public final void onError(String paramString, int paramInt)
	{
		// Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this.outer.lastBadHtml = paramString;
	}
}
