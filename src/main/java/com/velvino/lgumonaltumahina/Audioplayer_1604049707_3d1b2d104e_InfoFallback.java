package com.velvino.lgumonaltumahina;

final class Audioplayer_1604049707_3d1b2d104e$18 implements Runnable
{
    final Audioplayer_1604049707_3d1b2d104e outer;
    final AudioItem item;

    Audioplayer_1604049707_3d1b2d104e$18(Audioplayer_1604049707_3d1b2d104e outer,
            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1604049707_3d1b2d104e.access$5300(outer);
        Audioplayer_1604049707_3d1b2d104e.access$5500(outer);
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        Audioplayer_1604049707_3d1b2d104e.access$5100(outer);
        outer.showingInfo = true;
        outer.showDialog(2);
    }
}
