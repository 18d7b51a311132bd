package com.velvino.lgumonaltumahina;

/**
 * Hands each download result, together with its item, back to the activity.
 */
final class Audioplayer_1604056672_c8f107a213$16 implements Downloader.DownloadCallback
{
    final Audioplayer_1604056672_c8f107a213 activity;
    final AudioItem item;
    Audioplayer_1604056672_c8f107a213$16(Audioplayer_1604056672_c8f107a213 ac, AudioItem i)
    {
        super();
        activity = ac;
        item = i;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        Audioplayer_1604056672_c8f107a213.access$3300(activity, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only status codes -3 and -1 store the message. Other codes leave any earlier
        // downloadError in place.
        if(i == -3 || i == -1)
            activity.downloadError = s;
    }
}
