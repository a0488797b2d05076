package com.mivorio.dev794332.app931159;

/**
 * Fills the track info fields from the looked-up info and shows the track
 * info dialog.
 */
final class Audio530021$17 implements InfoCallback
{
    final Audio530021 activity;
    final AudioItem item;

    Audio530021$17(Audio530021 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * @param trackInfo
     *            TrackInfo object containing track information, or null
     */
    @Override
    public final void onInfoLoaded(TrackInfo trackInfo)
    {
        // Close dialog 3 and display track information dialog
        activity.removeDialog(3);

        activity.metadataLoadTask = null; activity.pendingTrackInfoItem = null;

        // Title and description always come from the item; artist, album and year come from the lookup
        // when there is one.
        activity.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result leaves the lookup fields blank rather than keeping values from an
            // earlier track.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;

        // Set only after every field is filled so readers of the flag see a complete record.
        activity.showingTrackInfo = true;

        // Dialog 2 is shown last, after every field and showingTrackInfo are set.
        activity.showDialog(2);
    }
}
