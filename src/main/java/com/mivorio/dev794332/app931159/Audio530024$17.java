/*
 * Handles the track info lookup result for one audio item. It clears the activity's pending lookup
 * fields, copies the item's title and description plus the result's artist, album and year into
 * the activity's trackInfo fields, resets the scroll position, and shows the description dialog.
 */
package com.mivorio.dev794332.app931159;

final class Audio530024$17 implements InfoCallback {
	private final Audio530024 outer;
	private final AudioItem item;
	
	Audio530024$17(final Audio530024 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 shows the details. A null trackInfo blanks artist,
		// album and year instead of leaving earlier values.
		this.outer.removeDialog(Audio530024.DIALOG_WAIT_FOR_TRACK_INFO);
		// With both fields cleared, no lookup is marked as pending.
		this.outer.metadataTask = null; this.outer.trackInfoItem = null;
		this.outer.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;								
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";	
		}
		
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = item.description;

		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(Audio530024.DIALOG_TRACK_DESCRIPTION);
	}
}
