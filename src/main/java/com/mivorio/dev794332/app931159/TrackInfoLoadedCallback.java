/*
 * Fills the activity's track info fields once fetched info arrives, then replaces dialog 3 with
 * dialog 2, following the same steps as TrackInfoFallbackRunnable except that artist, album and
 * year come from the result.
 */
package com.mivorio.dev794332.app931159;

final class TrackInfoLoadedCallback implements InfoCallback {
	final Audio496111 activity;
	final AudioItem item;
	
	TrackInfoLoadedCallback(final Audio496111 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(final TrackInfo result) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		// A null result falls back to empty strings, giving the same display as the fallback path;
		// shoutcast and description never come from the result.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
