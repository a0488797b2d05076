/*
 * Runnable for one audio item that closes dialog 3, clears the pending request and opens dialog 2
 * with only the item's title and description.
 */
package com.mivorio.dev794332.app931159;

final class Audio520075$18 implements Runnable
{
	final Audio520075		outer;
	final AudioItem			audioItem;

	Audio520075$18(Audio520075 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		this.outer.pendingTask = null; this.outer.pendingItem = null;
		this.outer.trackTitle = this.audioItem.title;
		// Artist, album and year are blank, matching the null-trackInfo case in Audio520075$17.
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackShoutcast = "";
		this.outer.trackDescription = this.audioItem.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
