package com.mivorio.dev794332.app931159;

/**
 * Receives the metadata lookup result for an audio item.
 */
final class Audio530021$16 implements StreamMetadataTask.LoadCallback
{
    final Audio530021 activity;
    final AudioItem item;

    Audio530021$16(Audio530021 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * @param metadata
     *            the metadata
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

  /**
   * @param streamUrl the streamUrl
   * @param errorCode the errorCode
   */
 @Override
 public final void onError(String streamUrl, int errorCode) {
	 // Only error codes -3 and -1 record the stream URL; any other code is ignored.
	 if (errorCode == -3 ||
             errorCode == -1) {
         // Stores the failing stream URL on the activity for its own later use.
         activity.lastBadStreamUrl = streamUrl;
		 }
   }
}
