/*
 * Callback for a stream metadata lookup. On success it passes the item and the loaded metadata to
 * the activity's showTrackInfo; on failure it may record the stream URL in lastBadStreamUrl.
 */
package com.mivorio.dev794332.app931159;

final class StreamMetadataHandler implements StreamMetadataTask.LoadCallback
{
   final Audio520077 activity;
   final AudioItem item;

   StreamMetadataHandler(Audio520077 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata trackMetadata)
   {
      activity.showTrackInfo(item, trackMetadata);
   }

   @Override
   public final void onError(String streamUrl, int errorCode)
   {
      // Only error codes -3 and -1 keep the stream URL; every other failure is ignored.
      if (errorCode == -3 || errorCode == -1)
      {
         activity.lastBadStreamUrl = streamUrl;
      }
   }
}
