/*
 * Listener that passes the Shoutcast lookup result for one audio item to the owning Podcast12068,
 * recording the item's uri in lastBadHtml when the lookup returns null.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast12068$15
    implements TrackInfoTask.Listener
{

    @Override
    public final void onTrackInfo(ShoutcastInfo info)
    {
        // A null result is a failed lookup of this item's stream, error code -1.
        if(info == null)
            onStreamError(item.uri, -1);
        outer.showTrackInfo(item, info);
    }

    public final void onStreamError(String html, int errorCode)
    {
        // Only codes -3 and -1 overwrite lastBadHtml; other codes leave it unchanged.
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
