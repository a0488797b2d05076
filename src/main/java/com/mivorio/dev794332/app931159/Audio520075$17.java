/*
 * Callback for one audio item: on info load it clears the outer object's pending request, copies
 * the item and info fields into the track fields, then opens dialog 2.
 */
package com.mivorio.dev794332.app931159;

final class Audio520075$17 implements InfoCallback
{
	final Audio520075		outer;
	final AudioItem			audioItem;

	Audio520075$17(Audio520075 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is closed before dialog 2 opens. The track details are filled in before
		// showDialog(2) reads them.
		this.outer.removeDialog(3);
		this.outer.pendingTask = null; this.outer.pendingItem = null;
		this.outer.trackTitle = this.audioItem.title;
		// A null trackInfo still opens the dialog, with artist, album and year left blank.
		if (trackInfo != null)
		{
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackYear = trackInfo.year;
		}
		else
		{
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.audioItem.description;
		// The scroll position restarts at 0 for each newly shown item.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
