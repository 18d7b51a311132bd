/*
 * Shows the tags of a track whose file could be read. On the main thread it closes waiting dialog
 * 3, clears the stored download error and sets the screen's info fields from the item and the
 * TrackInfo. It then composes the dialog text and shows a freshly built dialog 2.
 */
package com.velvino.lgumonaltumahina;

final class Audioplayer_1604049707_3d1b2d104e_InfoCallback implements InfoCallback
{
    final Audioplayer_1604049707_3d1b2d104e outer;
    final AudioItem item;

    Audioplayer_1604049707_3d1b2d104e_InfoCallback(Audioplayer_1604049707_3d1b2d104e outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Audioplayer_1604049707_3d1b2d104e.clearDownloadError(outer);
        outer.infoTitle = item.title;
        // A null result leaves artist, album and genre as empty strings rather than null. The
        // comment is always blank.
        if(trackinfo != null)
        {
            outer.infoArtist = trackinfo.artist;
            outer.infoAlbum = trackinfo.album;
            outer.infoGenre = trackinfo.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1604049707_3d1b2d104e.fillInfoDialog(outer);
        outer.showingInfo = true;
        // The old dialog 2 is removed after fillInfoDialog and before showDialog, so showDialog
        // builds it from the new title and text.
        Audioplayer_1604049707_3d1b2d104e.removeInfoDialog(outer);
        outer.showDialog(2);
    }

}
