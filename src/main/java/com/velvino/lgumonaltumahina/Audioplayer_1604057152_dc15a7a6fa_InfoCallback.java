package com.velvino.lgumonaltumahina;

final class Audioplayer_1604057152_dc15a7a6fa$17 implements InfoCallback {
  final Audioplayer_1604057152_dc15a7a6fa this$0;
  final AudioItem item;

  Audioplayer_1604057152_dc15a7a6fa$17(Audioplayer_1604057152_dc15a7a6fa this$0,
      AudioItem item) {
    this.this$0 = this$0;
    this.item = item;
  }

  @Override public final void onTrackInfo(TrackInfo info) {
    this$0.removeDialog(3);
    Audioplayer_1604057152_dc15a7a6fa.access$5300(this$0);
    this$0.trackTitle = item.title;
    // When info is null, artist, album and genre become empty strings rather than null. Title and
    // url always come from item.
    if(info != null) {
      this$0.trackArtist = info.artist;
      this$0.trackAlbum = info.album;
      this$0.trackGenre = info.genre;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackUrl = item.location;
    Audioplayer_1604057152_dc15a7a6fa.access$5100(this$0);
    // infoLoaded is set before dialog 2 is shown.
    this$0.infoLoaded = true;
    Audioplayer_1604057152_dc15a7a6fa.access$5500(this$0);
    this$0.showDialog(2);
  }
}
