package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11970$15 implements ShoutcastPlaylistLoader.PlaylistListener {
	final Podcast11970 outer;
	final AudioItem item;
	
	Podcast11970$15(Podcast11970 paramPodcast11970, AudioItem paramAudioItem)
	{
		this.outer = paramPodcast11970;
		this.item = paramAudioItem;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo paramShoutcastInfo)
	{
		// Forwards together with the item captured when this listener was created.
		Podcast11970.access$2700(this.outer, this.item, paramShoutcastInfo);
	}

	@Override
	public final void onError(String paramString, int paramInt)
	{
		// Only error codes -3 and -1 keep the message in lastBadHtml. Other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1))
			this.outer.lastBadHtml = paramString;
	}
}
