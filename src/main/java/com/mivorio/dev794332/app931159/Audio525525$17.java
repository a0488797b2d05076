/*
 * When track info arrives, closes dialog 3 and clears the pending request fields on the activity.
 * It copies the item's title and description and the info's artist, album and year, or blanks,
 * when the info is null. It then clears the shoutcast field, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev794332.app931159;

final class Audio525525$17 implements InfoCallback
{
   final AudioItem item;
   final Audio525525 audio;

   Audio525525$17(Audio525525 audio, AudioItem item)
   {
     this.audio = audio;
     this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo trackInfo)
   {
     audio.removeDialog(3);
     audio.trackInfoTask = null;
     audio.pendingTrackInfoItem = null;
     audio.trackInfoTitle = item.title;
     if (trackInfo != null)
     {
       audio.trackInfoArtist = trackInfo.artist;
       audio.trackInfoAlbum = trackInfo.album;
       audio.trackInfoYear = trackInfo.year;
     }
     else
     {
       audio.trackInfoArtist = "";
       audio.trackInfoAlbum = "";
       audio.trackInfoYear = "";
     }
     audio.trackInfoShoutcast = "";
     audio.trackInfoDescription = item.description;
     audio.trackInfoScrollY = 0;
     audio.showingTrackInfo = true;
     audio.showDialog(2);
   }
}
