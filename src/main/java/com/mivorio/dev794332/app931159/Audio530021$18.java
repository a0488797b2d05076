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

        Audio530021.access$4500(outer);

        // Unlike the lookup callback, this runs access$4700 before filling the fields instead of
        // after.
        Audio530021.access$4700(outer);

        outer.trackInfoTitle = item.title;
        // Lookup fields are cleared so nothing from an earlier track shows in the dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoComment = "";
        outer.trackInfoUrl = item.url;

        Audio530021.access$4300(outer);

        outer.trackInfoReady = true;

                // Dialog 2 opens only after trackInfoReady is set.
                outer.showDialog(2);
    }
}
