package com.velvino.lgumonaltumahina;

final class Audioplayer_1604057152_dc15a7a6fa$16 implements Downloader.DownloadCallback {
  final Audioplayer_1604057152_dc15a7a6fa this$0;
  final AudioItem item;

  Audioplayer_1604057152_dc15a7a6fa$16(Audioplayer_1604057152_dc15a7a6fa this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  /**
   * Passes on the item captured when this callback was created, together with the result.
   */
  @Override public final void onDownloadComplete(DownloadResult result) {
    Audioplayer_1604057152_dc15a7a6fa.access$3300(this$0, item, result);
  }

  @Override public final void onStatus(String errorMessage, int statusCode) {
    // Only codes -3 and -1 store the message on this$0. All other codes are ignored.
    if (statusCode == -3 || statusCode == -1) {
      this$0.errorMessage = errorMessage;
    }
  }
}
