package com.zalnodor.murottalalquran.quranmp3;

final class Podcast12068$15
    implements StreamInfoTask.PlaylistListener
{

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        Podcast12068.access$2700(outer, item, info);
    }

    @Override
    public final void onStreamError(String html, int errorCode)
    {
        // Only error codes -3 and -1 keep the returned HTML; every other code is ignored.
        if(errorCode == -3 || errorCode == -1)
            outer.lastBadHtml = html;
    }

    Podcast12068$15(Podcast12068 podcast12068, AudioItem audioitem)
    {
        outer = podcast12068;
        item = audioitem;
    }

    final Podcast12068 outer;
    final AudioItem item;
}
