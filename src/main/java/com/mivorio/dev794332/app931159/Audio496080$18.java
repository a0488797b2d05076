/*
 * Runnable that opens dialog 2 without fetched info: it closes dialog 3, clears the pending
 * request, and fills only the title and description from the item, with the other fields left
 * blank.
 */
package com.mivorio.dev794332.app931159;

final class Audio496080$18 implements Runnable
{
  final Audio496080 outer;
  final AudioItem item;

  Audio496080$18(Audio496080 outer, AudioItem item)
  {
	  this.outer = outer;
	  this.item = item;
  }

  @Override
  public final void run()
  {
	  outer.removeDialog(3);
	  outer.trackInfoTask = null;
	  outer.pendingTrack = null;
	  outer.trackInfoTitle = this.item.title;
	  outer.trackInfoArtist = "";
	  outer.trackInfoAlbum = "";
	  outer.trackInfoYear = "";
	  outer.trackInfoShoutcast = "";
	  outer.trackInfoDescription = this.item.description;
	  outer.trackInfoScrollY = 0;
	  outer.showingTrackInfo = true;
	  outer.showDialog(2);
  }
}
