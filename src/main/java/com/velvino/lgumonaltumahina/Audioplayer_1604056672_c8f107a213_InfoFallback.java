/*
 * Fallback runnable handed to deliverTrackInfo. When run, it shows the info dialog for the
 * captured item with only its title and location.
 */
package com.velvino.lgumonaltumahina;

final class Audioplayer_1604056672_c8f107a213_InfoFallback implements Runnable
{
    final Audioplayer_1604056672_c8f107a213 activity;
    final AudioItem item;
    Audioplayer_1604056672_c8f107a213_InfoFallback(Audioplayer_1604056672_c8f107a213 ac, AudioItem i)
    {
        super();
        activity = ac;
        item = i;
    }

    @Override
    public final void run()
    {
        // Fallback that shows the info dialog with only the item's title and location. Artist,
        // album, genre and comment are blanked.
        activity.removeDialog(3);
        // Drops any message the download callback stored through onStatus.
        Audioplayer_1604056672_c8f107a213.clearDownloadError(activity);
        Audioplayer_1604056672_c8f107a213.removeInfoDialog(activity);
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoGenre = "";
        activity.infoComment = "";
        activity.infoLocation = item.location;
        // Every info field must already be written here, because fillInfoDialog reads all six.
        Audioplayer_1604056672_c8f107a213.fillInfoDialog(activity);
        // The flag is set only after the dialog text is built, and before dialog 2 is shown.
        activity.infoDialogShown = true;
        activity.showDialog(2);
    }
}
