package com.mivorio.dev794332.app931159;

/**
 * Fills the track info fields from the looked-up info and shows the track
 * info dialog.
 */
final class Audio530021$17 implements InfoCallback
{
    final Audio530021 outer;
    final AudioItem item;

    Audio530021$17(Audio530021 outer, AudioItem item)
    {
        this.outer = outer;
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
        outer.removeDialog(3);

        outer.metadataLoadTask = null; outer.pendingTrackInfoItem = null;

        // Title and description always come from the item; artist, album and year come from the lookup
        // when there is one.
        outer.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        }
        else
        {
            // A null result leaves the lookup fields blank rather than keeping values from an
            // earlier track.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        // Set only after every field is filled so readers of the flag see a complete record.
        outer.showingTrackInfo = true;

        // Dialog 2 is shown last, after every field and showingTrackInfo are set.
        outer.showDialog(2);
    }
}
