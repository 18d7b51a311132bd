/*
 * Callback that fills the outer player's info fields from a TrackInfo result and then opens the
 * info dialog. A null result leaves artist, album and genre empty, and the comment is cleared in
 * both cases.
 */
package com.velvino.lgumonaltumahina;

final class TrackInfoResultHandler
  implements InfoCallback
{
  final Audioplayer_1604050051_84485c3d7e outer;

  final AudioItem item;

  TrackInfoResultHandler(Audioplayer_1604050051_84485c3d7e audioplayer_1604050051_84485c3d7e, AudioItem item)
  {
    this.outer = audioplayer_1604050051_84485c3d7e;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audioplayer_1604050051_84485c3d7e.clearDownloadError(this.outer);
    this.outer.infoTitle = this.item.title;
    // Only these three fields come from the result; the title and location always come from the
    // item.
    if (trackInfo != null)
    {
      this.outer.infoArtist = trackInfo.artist;
      this.outer.infoAlbum = trackInfo.album;
      this.outer.infoGenre = trackInfo.genre;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
    }
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    Audioplayer_1604050051_84485c3d7e.fillInfoDialog(this.outer);
    this.outer.infoDialogShown = true;
    Audioplayer_1604050051_84485c3d7e.removeInfoDialog(this.outer);
    this.outer.showDialog(2);
  }
}
