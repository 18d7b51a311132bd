/*
 * Runnable that opens the info dialog for one track with only its title and location, after
 * clearing the progress dialog and any download error. Artist, album, genre and comment are
 * blanked, so nothing from an earlier track is shown.
 */
package com.velvino.lgumonaltumahina;

final class TrackInfoApplier
  implements Runnable
{
  final Audioplayer_1604050051_84485c3d7e outer;

  final AudioItem item;

  TrackInfoApplier(Audioplayer_1604050051_84485c3d7e audioplayer_1604050051_84485c3d7e, AudioItem item)
  {
    this.outer = audioplayer_1604050051_84485c3d7e;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audioplayer_1604050051_84485c3d7e.clearDownloadError(this.outer);
    // Here removeInfoDialog runs before the fields are filled in, unlike in TrackInfoResultHandler.
    Audioplayer_1604050051_84485c3d7e.removeInfoDialog(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoGenre = "";
    this.outer.infoComment = "";
    this.outer.infoLocation = this.item.location;
    Audioplayer_1604050051_84485c3d7e.fillInfoDialog(this.outer);
    this.outer.infoDialogShown = true;
    this.outer.showDialog(2);
  }
}
