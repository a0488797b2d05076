/*
 * Shows dialog 2 for one AudioItem with only its title and description. It first removes dialog 3
 * and clears the pending task and item.
 */
package com.mivorio.dev794332.app931159;

final class Audio520080$18 implements Runnable
{
  final Audio520080 owner;
  final AudioItem item;

  Audio520080$18(Audio520080 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
      this.owner.removeDialog(3);
      this.owner.trackInfoTask = null;
      this.owner.trackInfoItem = null;
      this.owner.trackInfoTitle = this.item.title;
      // Artist, album, year and shoutcast are emptied because no lookup result is available on
      // this path.
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoScrollY = 0;
      this.owner.showingTrackInfo = true;
      this.owner.showDialog(2);
  }
}
