package com.velvino.lgumonaltumahina;

/**
 * Download callback bound to one item. Completion is forwarded to the outer class together with
 * that item.
 */
final class Audioplayer_1604049707_3d1b2d104e$16
    implements Downloader.DownloadCallback
{
    final Audioplayer_1604049707_3d1b2d104e this$0;
    final AudioItem val$item;
    
    Audioplayer_1604049707_3d1b2d104e$16(Audioplayer_1604049707_3d1b2d104e downloadmanager1604049707_3d1b2d104e, AudioItem audioitem)
    {
        this$0 = downloadmanager1604049707_3d1b2d104e;
        val$item = audioitem;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        Audioplayer_1604049707_3d1b2d104e.access$3300(this$0, val$item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 update lastDownloadMessage; all other codes are ignored.
        if(i == -3 || i == -1)
        {
            this$0.lastDownloadMessage = s;
        }
    }
}
