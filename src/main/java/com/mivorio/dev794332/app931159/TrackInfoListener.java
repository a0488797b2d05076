/*
 * Handles a track-info result for one item in the same way as ShowTrackInfoTask. Artist, album and
 * year come from the TrackInfo when one arrives and are blanked when it is null; title and
 * description come from the item, and shoutcast and the scroll offset are reset.
 */
package com.mivorio.dev794332.app931159;

final class TrackInfoListener implements InfoCallback {
	
	private final Audio525526 owner;
	private final AudioItem item;

	TrackInfoListener(Audio525526 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo info) {
		owner.removeDialog(3);
		owner.metadataTask = null;
		owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (info == null) {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		} else {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		// Set before showDialog(2).
		owner.showingTrackInfo = true; 
		owner.showDialog(2);
	}
	
}
