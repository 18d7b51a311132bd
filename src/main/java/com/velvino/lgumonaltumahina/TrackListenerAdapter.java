/*
 * Download callback bound to one track. A finished download is passed to the player's
 * onTrackDownloaded along with that track, and failure messages are kept as the player's last
 * track error.
 */
package com.velvino.lgumonaltumahina;

final class TrackListenerAdapter
  implements Downloader.DownloadCallback
{
  final Audioplayer_1604050051_84485c3d7e outer;

  final AudioItem item;

  TrackListenerAdapter(Audioplayer_1604050051_84485c3d7e audioplayer_1604050051_84485c3d7e, AudioItem item)
  {
    this.outer = audioplayer_1604050051_84485c3d7e;
    this.item = item;
  }

  @Override
  public final void onDownloadComplete(DownloadResult result)
  {
    Audioplayer_1604050051_84485c3d7e.onTrackDownloaded(this.outer, this.item, result);
  }

  @Override
  public final void onStatus(String error, int errCode)
  {
    // Only codes STATUS_INVALID_URL and STATUS_FAILED are stored. Any other code is dropped.
    if ((errCode == Downloader.STATUS_INVALID_URL) || (errCode == Downloader.STATUS_FAILED))
      this.outer.lastTrackError = error;
  }
}
