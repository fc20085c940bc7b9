/*
 * Listens for Shoutcast info about one AudioItem: a result goes with the item to
 * Podcast11971.access$2700, while an error with code -3 or -1 stores the response in the parent's
 * lastErrorPage.
 */
package com.zalnodor.murottalalquran.quranmp3;

final class Podcast11971$15 implements ShoutcastInfoFetcher.PlaylistListener
{
    Podcast11971$15(final Podcast11971 parent, final AudioItem item)
    {
        this.this$0 = parent;
        this.val$item = item;
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info)
    {
        Podcast11971.access$2700(this.this$0, this.val$item, info);
    }

    @Override
    public final void onError(final String response, final int error)
    {
        // Any other error code is ignored, so lastErrorPage keeps its earlier value.
        if (error == -3 || error == -1)
        {
            this.this$0.lastErrorPage = response;
        }
    }
    final Podcast11971 this$0;
    
    final AudioItem val$item;
}
