/*
 * Carries Downloader callbacks for one AudioItem back to the player activity: a finished download
 * goes to the activity's static onTrackDownloaded together with the item captured at construction,
 * and failure messages are stored in the activity's downloadError.
 */
package com.velvino.lgumonaltumahina;

final class Audioplayer_1604056672_c8f107a213_DownloadCallback implements Downloader.DownloadCallback
{
    final Audioplayer_1604056672_c8f107a213 activity;
    final AudioItem item;
    Audioplayer_1604056672_c8f107a213_DownloadCallback(Audioplayer_1604056672_c8f107a213 ac, AudioItem i)
    {
        super();
        activity = ac;
        item = i;
    }

    @Override
    public final void onDownloadComplete(DownloadResult downloadresult)
    {
        // Passes the item given at construction, so the result stays tied to the track whose
        // download started it.
        Audioplayer_1604056672_c8f107a213.onTrackDownloaded(activity, item, downloadresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only STATUS_INVALID_URL and STATUS_FAILED store the message. Other codes leave any earlier
        // downloadError in place.
        if(i == Downloader.STATUS_INVALID_URL || i == Downloader.STATUS_FAILED)
            activity.downloadError = s;
    }
}
