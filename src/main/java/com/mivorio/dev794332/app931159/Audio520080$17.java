/*
 * Handles a finished track-info lookup for one AudioItem. It removes dialog 3, clears the pending
 * task and item, and fills the owner's track info fields from the result before dialog 2 is shown.
 */
package com.mivorio.dev794332.app931159;

final class Audio520080$17 implements InfoCallback
{
  final Audio520080 owner;
  final AudioItem item;

  Audio520080$17(Audio520080 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.trackInfoTask = null;
    this.owner.trackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and year blanked to empty strings.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // The flag and the reset scroll position are set before showDialog(2) so the dialog starts at
    // the top.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
