/*
 * Fills outer's track fields from fetched info and the item's title and location, then closes
 * dialog 3, fills the info dialog and shows dialog 2.
 */
package com.velvino.lgumonaltumahina;

final class Audioplayer_1604057152_dc15a7a6fa_InfoCallback implements InfoCallback {
  final Audioplayer_1604057152_dc15a7a6fa outer;
  final AudioItem item;

  Audioplayer_1604057152_dc15a7a6fa_InfoCallback(Audioplayer_1604057152_dc15a7a6fa outer,
      AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override public final void onTrackInfo(TrackInfo info) {
    outer.removeDialog(3);
    Audioplayer_1604057152_dc15a7a6fa.clearDownloadError(outer);
    outer.trackTitle = item.title;
    // Null info blanks artist, album and genre instead of leaving the previous track's values in
    // place.
    if(info != null) {
      outer.trackArtist = info.artist;
      outer.trackAlbum = info.album;
      outer.trackGenre = info.genre;
    } else {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    outer.trackComment = "";
    outer.trackUrl = item.location;
    Audioplayer_1604057152_dc15a7a6fa.fillInfoDialog(outer);
    // Set only after fillInfoDialog has run, just before dialog 2 is shown.
    outer.infoLoaded = true;
    Audioplayer_1604057152_dc15a7a6fa.removeInfoDialog(outer);
    outer.showDialog(2);
  }
}
