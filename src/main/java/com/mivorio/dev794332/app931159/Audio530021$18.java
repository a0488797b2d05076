package com.mivorio.dev794332.app931159;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Audio530021$18 implements Runnable
{
    final Audio530021 outer;
    final AudioItem item;

    Audio530021$18(Audio530021 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    /**
     * Close dialog 3 and display track information dialog
     */
    public void run()
    {
        outer.removeDialog(3);

        outer.metadataLoadTask = null; outer.pendingTrackInfoItem = null;

        outer.trackInfoTitle = item.title;
        // Lookup fields are cleared so nothing from an earlier track shows in the dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.trackInfoScrollY = 0;

        outer.showingTrackInfo = true;

                // Dialog 2 opens only after showingTrackInfo is set.
                outer.showDialog(2);
    }
}
