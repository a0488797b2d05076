/*
 * Callback for a track-info request: it closes dialog 3, clears the activity's pending request,
 * fills the activity's track-info fields from the item and the result, resets the scroll position
 * and opens dialog 2.
 */
package com.mivorio.dev794332.app931159;

final class Audio496080$17 implements InfoCallback {
	final Audio496080 outer;
	final AudioItem item;

	Audio496080$17(Audio496080 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.trackInfoTask = null;
		outer.pendingTrack = null;
		outer.trackInfoTitle = this.item.title;
		// When the result is null, artist, album and year are set to empty strings and the item
		// still supplies the title and description.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = this.item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
