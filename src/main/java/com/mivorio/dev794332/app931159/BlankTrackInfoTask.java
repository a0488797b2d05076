/*
 * Runnable that shows track info without fetched details. It clears the activity's pending lookup,
 * fills only title and description from the item, blanks the other fields, removes dialog 3 and
 * opens dialog 2.
 */
package com.mivorio.dev794332.app931159;

final class BlankTrackInfoTask implements Runnable
{
   final Audio520077 activity;
   final AudioItem item;

   BlankTrackInfoTask(Audio520077 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      activity.removeDialog(3);
      activity.trackInfoTask = null;
      activity.pendingTrack = null;
      activity.trackInfoTitle = this.item.title;
      activity.trackInfoArtist = activity.trackInfoAlbum = activity.trackInfoYear = activity.trackInfoShoutcast = "";
      activity.trackInfoDescription = this.item.description;
      activity.trackInfoScrollY = 0;
      activity.showingTrackInfo = true;
      activity.showDialog(2);
   }
}
