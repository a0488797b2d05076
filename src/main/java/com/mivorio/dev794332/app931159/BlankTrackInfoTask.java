package com.mivorio.dev794332.app931159;

/**
 * Shows the track info dialog with only the item's title and description and every other field
 * blank.
 */
final class BlankTrackInfoTask implements Runnable
{
   final Audio520077 audio;
   final AudioItem item;

   BlankTrackInfoTask(Audio520077 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.trackInfoTask = null;
      audio.pendingTrack = null;
      audio.trackInfoTitle = this.item.title;
      audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = this.item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
