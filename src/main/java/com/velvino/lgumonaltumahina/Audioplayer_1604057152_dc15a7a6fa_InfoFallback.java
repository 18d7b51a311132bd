package com.velvino.lgumonaltumahina;

final class Audioplayer_1604057152_dc15a7a6fa$18 implements Runnable {
  final Audioplayer_1604057152_dc15a7a6fa this$0;
  final AudioItem item;

  Audioplayer_1604057152_dc15a7a6fa$18(Audioplayer_1604057152_dc15a7a6fa this$0, AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  /**
   * Same fields as the info callback but with no track info, and access$5500 runs before the
   * fields are set.
   */
  @Override public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1604057152_dc15a7a6fa.access$5300(this$0);
    Audioplayer_1604057152_dc15a7a6fa.access$5500(this$0);
    this$0.trackTitle = item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackUrl = item.location;
    Audioplayer_1604057152_dc15a7a6fa.access$5100(this$0);
    this$0.infoLoaded = true;
    this$0.showDialog(2);
  }
}
