/*
 * Handles a track-info result for one AudioItem: it closes dialog 3 and clears the download error,
 * copies the item's title and location and the artist, album and genre from the TrackInfo into the
 * activity's info fields, then fills and shows dialog 2. A null TrackInfo leaves those three
 * fields empty.
 */
package com.velvino.lgumonaltumahina;

final class Audioplayer_1604056672_c8f107a213_InfoCallback implements InfoCallback
{
    final Audioplayer_1604056672_c8f107a213 activity;
    final AudioItem item;
    Audioplayer_1604056672_c8f107a213_InfoCallback(Audioplayer_1604056672_c8f107a213 ac, AudioItem i)
    {
        super();
        activity = ac;
        item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is closed before the info dialog is built, as the failure path in the
        // InfoFailure runnable also does.
        activity.removeDialog(3);
        Audioplayer_1604056672_c8f107a213.clearDownloadError(activity);
        activity.infoTitle = item.title;
        // Each field is overwritten on every call, so a null result shows empty values instead of
        // those of an earlier track.
        if(trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoGenre = trackinfo.genre;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoGenre = "";
        }
        activity.infoComment = "";
        activity.infoLocation = item.location;
        // Runs only after every info field has been assigned, so it sees values for this item
        // only.
        Audioplayer_1604056672_c8f107a213.fillInfoDialog(activity);
        activity.infoDialogShown = true;
        Audioplayer_1604056672_c8f107a213.removeInfoDialog(activity);
        activity.showDialog(2);
    }
}
