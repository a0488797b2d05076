package com.mivorio.dev794332.app931159;

/**
 * Fills the track info fields and replaces dialog 3 with dialog 2 once info arrives.
 */
final class TrackInfoHandler implements InfoCallback
{
   final Audio520077 audio;
   final AudioItem item;

   TrackInfoHandler(Audio520077 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo trackInfo)
   {
      audio.removeDialog(3);
      audio.trackInfoTask = null;
      audio.pendingTrack = null;
      audio.trackInfoTitle = this.item.title;
      if (trackInfo != null)
      {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      }
      else
      {
         // With no info, these fields are blanked so values from a previous track are not shown.
         audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
      }

      audio.trackInfoShoutcast = "";

      audio.trackInfoDescription = this.item.description;
      audio.trackInfoScrollY = 0;
      audio.showingTrackInfo = true;
      // Fields are set before the dialog is shown, so it opens with current
      // values.
      audio.showDialog(2);
   }
}
