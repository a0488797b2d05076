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
   * @param pathName the pathName
   * @param errorCode the errorCode
   */
 @Override
 public final void onError(String pathName, int errorCode) {
	 // Only error codes -3 and -1 record the path; any other code is ignored.
	 if (errorCode == -3 ||
             errorCode == -1) {
         // Stores the failing path on the activity for its own later use.
         activity.lastBadHtml = pathName;
		 }
   }
}
