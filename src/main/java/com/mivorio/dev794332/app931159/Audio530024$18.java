/*
 * Shows the description dialog for an item without a lookup result. It clears the wait dialog and
 * the pending lookup fields, uses the item's title and description, leaves artist, album, year and
 * shoutcast blank, and resets the scroll position.
 */
package com.mivorio.dev794332.app931159;

final class Audio530024$18 implements Runnable {
	private final Audio530024 outer;
	private final AudioItem item;
	
	Audio530024$18(final Audio530024 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(Audio530024.DIALOG_WAIT_FOR_TRACK_INFO);
		this.outer.metadataTask = null; this.outer.trackInfoItem = null;
		this.outer.trackInfoTitle = item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";									
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;

		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio530024.DIALOG_TRACK_DESCRIPTION);
	}
}
