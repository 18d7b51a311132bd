/*
 * Runs on the main thread when the downloaded file's tags can't be read. It shows dialog 2 with
 * only the item's title and description, because the empty tag fields are skipped by lines.
 */
package com.velvino.lgumonaltumahina;

final class Audioplayer_1604049707_3d1b2d104e_InfoFallback implements Runnable
{
    final Audioplayer_1604049707_3d1b2d104e outer;
    final AudioItem item;

    Audioplayer_1604049707_3d1b2d104e_InfoFallback(Audioplayer_1604049707_3d1b2d104e outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1604049707_3d1b2d104e.clearDownloadError(outer);
        // Removing the old dialog before the fields are set is enough, as long as it happens
        // before showDialog.
        Audioplayer_1604049707_3d1b2d104e.removeInfoDialog(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1604049707_3d1b2d104e.fillInfoDialog(outer);
        outer.showingInfo = true;
        outer.showDialog(2);
    }
}
