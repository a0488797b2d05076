package com.mivorio.dev794332.app931159;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Audio530021$18 implements Runnable
{
    final Audio530021 activity;
    final AudioItem item;

    Audio530021$18(Audio530021 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Close dialog 3 and display track information dialog
     */
    public void run()
    {
        activity.removeDialog(3);

        activity.metadataLoadTask = null; activity.pendingTrackInfoItem = null;

        activity.trackInfoTitle = item.title;
        // Lookup fields are cleared so nothing from an earlier track shows in the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;

                // Dialog 2 opens only after showingTrackInfo is set.
                activity.showDialog(2);
    }
}
