/*
 * Passes Downloader callbacks for one AudioItem back to its owning
 * Audioplayer_1604049707_3d1b2d104e instance. Completion goes to the static onTrackDownloaded
 * along with the owner and item, and failure status text is kept on the owner's
 * lastDownloadMessage.
 */
package com.velvino.lgumonaltumahina;

final class Audioplayer_1604049707_3d1b2d104e_DownloadCallback
    implements Downloader.DownloadCallback
{
    final Audioplayer_1604049707_3d1b2d104e outer;
    final AudioItem item;
    
    Audioplayer_1604049707_3d1b2d104e_DownloadCallback(Audioplayer_1604049707_3d1b2d104e outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        // Both the owner and the item are passed in, so the static handler knows which track
        // finished.
        Audioplayer_1604049707_3d1b2d104e.onTrackDownloaded(outer, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only STATUS_INVALID_URL and STATUS_FAILED update lastDownloadMessage; other codes are ignored.
        if(i == Downloader.STATUS_INVALID_URL || i == Downloader.STATUS_FAILED)
        {
            outer.lastDownloadMessage = s;
        }
    }
}
