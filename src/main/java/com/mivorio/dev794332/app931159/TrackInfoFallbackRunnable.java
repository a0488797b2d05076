/*
 * Shows track info built only from the item's own title and description: it clears the pending
 * task and track, blanks artist, album, year and shoutcast, resets the scroll, and replaces dialog
 * 3 with dialog 2.
 */
package com.mivorio.dev794332.app931159;

final class TrackInfoFallbackRunnable implements Runnable {
	final Audio496111 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(final Audio496111 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
