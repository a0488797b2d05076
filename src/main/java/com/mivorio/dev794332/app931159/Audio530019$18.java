package com.mivorio.dev794332.app931159;

/**
 * Shows track info using only the item's own data.
 */
final class Audio530019$18 implements Runnable {
	final Audio530019 owner;
	final AudioItem item;

	Audio530019$18(final Audio530019 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Hide waiting dialog
		owner.removeDialog( 3 );
		// Clear the task and pending item 
		owner.pendingTask = null; owner.pendingItem = null;
		// Set to use recorded data from the item
		owner.trackTitle = item.title;
		// Only the title and description come from the item; all other fields are blanked.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The new info dialog starts at the top
		owner.trackInfoScrollY = 0;
		// Mark info as visible and show track info dialog
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}

}
