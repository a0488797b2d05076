/*
 * Runnable that removes dialog 3, clears the activity's pending load fields, fills the track-info
 * fields from the item's title and description with artist, album and year left blank, resets
 * scrolling and shows dialog 2.
 */
package com.mivorio.dev794332.app931159;

final class Audio496095$18
  implements Runnable
{
  final Audio496095 activity;
  final AudioItem item;

  Audio496095$18(Audio496095 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.metadataLoadTask = null; this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
