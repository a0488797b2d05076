/*
 * Callback for a track info lookup. It clears the activity's pending request and fills the track
 * info fields from the item and the result before showing dialog 2.
 */
package com.mivorio.dev794332.app931159;

final class TrackInfoHandler implements InfoCallback
{
   final Audio520077 activity;
   final AudioItem item;

   TrackInfoHandler(Audio520077 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo trackInfo)
   {
      activity.removeDialog(3);
      activity.trackInfoTask = null;
      activity.pendingTrack = null;
      activity.trackInfoTitle = this.item.title;
      // A null result sets artist, album and year to empty strings, so the dialog does not show
      // values left from an earlier track.
      if (trackInfo != null)
      {
         activity.trackInfoArtist = trackInfo.artist;
         activity.trackInfoAlbum = trackInfo.album;
         activity.trackInfoYear = trackInfo.year;
      }
      else
      {
         activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = "";
      }

      activity.trackInfoShoutcast = "";

      activity.trackInfoDescription = this.item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      // Fields are set before the dialog is shown, so it opens with current
      // values.
      activity.showDialog(2);
   }
}
