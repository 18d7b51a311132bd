package com.velvino.lgumonaltumahina;

final class Audioplayer_1604057152_dc15a7a6fa_InfoFallback implements Runnable {
  final Audioplayer_1604057152_dc15a7a6fa outer;
  final AudioItem item;

  Audioplayer_1604057152_dc15a7a6fa_InfoFallback(Audioplayer_1604057152_dc15a7a6fa outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Same fields as the info callback but with no track info, and removeInfoDialog runs before the
   * fields are set.
   */
  @Override public final void run() {
    outer.removeDialog(3);
    Audioplayer_1604057152_dc15a7a6fa.clearDownloadError(outer);
    Audioplayer_1604057152_dc15a7a6fa.removeInfoDialog(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackUrl = item.location;
    Audioplayer_1604057152_dc15a7a6fa.fillInfoDialog(outer);
    outer.infoLoaded = true;
    outer.showDialog(2);
  }
}
