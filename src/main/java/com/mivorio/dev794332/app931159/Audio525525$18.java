/*
 * Closes dialog 3, clears the pending track-info request and shows dialog 2 with only the item's
 * title and description. The artist, album, year and shoutcast fields are blanked and the scroll
 * is reset to the top.
 */
package com.mivorio.dev794332.app931159;

final class Audio525525$18 implements Runnable
{
   final AudioItem item;
   final Audio525525 audio;

   Audio525525$18(Audio525525 audio, AudioItem item)
   {
     this.audio = audio;
     this.item = item;
   }

   @Override
   public final void run()
   {
     audio.removeDialog(3);
     audio.trackInfoTask = null;
     audio.pendingTrackInfoItem = null;
     audio.trackInfoTitle = item.title;
     audio.trackInfoArtist = "";
     audio.trackInfoAlbum = "";
     audio.trackInfoYear = "";
     audio.trackInfoShoutcast = "";
     audio.trackInfoDescription = item.description;
     audio.trackInfoScrollY = 0;
     audio.showingTrackInfo = true;
     audio.showDialog(2);
   }
}
