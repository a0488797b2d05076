package com.mivorio.dev794332.app931159;

/**
 * Callback to deal with results of track info request.
 */
final class Audio530019$17 implements InfoCallback {
	final Audio530019 owner;
	final AudioItem item;

	Audio530019$17(final Audio530019 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo resultInfo) {
		// Hide waiting dialog
		owner.removeDialog( 3 );							
		// Clear the task and pending item regardless of whether succeeded 
		owner.pendingTask = null; owner.pendingItem = null;
		// Use the item's title
		owner.trackTitle = item.title;
		// If track info successfully retrieved then set in values to display
		if ( resultInfo != null ) {
			owner.trackArtist = resultInfo.artist;
			owner.trackAlbum = resultInfo.album;
			owner.trackYear = resultInfo.year;
		}
		// Otherwise set to no values
		else {
			// Empty strings rather than null, so the view shows blank fields.
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Clear shoutcast and use the item's description
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		// The new info dialog starts at the top
		owner.trackInfoScrollY = 0;
		// Mark info as visible and show track info dialog
		owner.showingTrackInfo = true;
		owner.showDialog( 2 );
	}
	
}
