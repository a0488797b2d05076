/*
 * Callback that, once track info arrives, removes dialog 3, clears the activity's pending load
 * fields and fills its track-info fields from the item's title and description plus the info's
 * artist, album and year, leaving those three blank when the info is null, then resets scrolling
 * and shows dialog 2.
 */
package com.mivorio.dev794332.app931159;

final class Audio496095$17
  implements InfoCallback
{
  final Audio496095 activity;
  final AudioItem item;

  Audio496095$17(Audio496095 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.metadataLoadTask = null; this.activity.pendingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
