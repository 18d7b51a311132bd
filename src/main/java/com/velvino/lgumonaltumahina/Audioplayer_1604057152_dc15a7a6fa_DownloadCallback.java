/*
 * Adapter handed to the downloader: a finished download goes to the outer class's static
 * onTrackDownloaded together with the item captured at construction, and failure text from two
 * status codes is kept on outer.
 */
package com.velvino.lgumonaltumahina;

final class Audioplayer_1604057152_dc15a7a6fa_DownloadCallback implements Downloader.DownloadCallback {
  final Audioplayer_1604057152_dc15a7a6fa outer;
  final AudioItem item;

  Audioplayer_1604057152_dc15a7a6fa_DownloadCallback(Audioplayer_1604057152_dc15a7a6fa outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override public final void onDownloadComplete(DownloadResult result) {
    // Passing the stored item pairs each result with the track that requested it.
    Audioplayer_1604057152_dc15a7a6fa.onTrackDownloaded(outer, item, result);
  }

  @Override public final void onStatus(String errorMessage, int statusCode) {
    // Only STATUS_INVALID_URL and STATUS_FAILED store the message on outer. Other codes are ignored.
    if (statusCode == Downloader.STATUS_INVALID_URL || statusCode == Downloader.STATUS_FAILED) {
      outer.errorMessage = errorMessage;
    }
  }
}
