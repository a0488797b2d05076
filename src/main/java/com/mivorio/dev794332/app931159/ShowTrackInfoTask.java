/*
 * Fills the owner's track-info fields from the item alone, blanking artist, album, year and
 * shoutcast and resetting the scroll offset. It clears the pending metadata task and item, removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev794332.app931159;

final class ShowTrackInfoTask implements Runnable {

	private final Audio525526 owner;
	private final AudioItem item;

	ShowTrackInfoTask(Audio525526 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true; 
		owner.showDialog(2);
	}
	
}
