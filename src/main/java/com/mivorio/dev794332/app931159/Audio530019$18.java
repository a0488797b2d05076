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
		// Clear track info 
		Audio530019.clearTrackInfo(owner);
		// The state is reset before the fields are set, the opposite order to the info callback.
		Audio530019.resetTrackInfoState(owner);
		// Set to use recorded data from the item
		owner.trackTitle = item.title;
		// Only the title and description come from the item; all other fields are blanked.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// Refresh track info
		Audio530019.refreshTrackInfoView(owner);
		// Mark info as visible and show track info dialog
		owner.infoVisible = true;
		owner.showDialog( 2 );
	}

}
