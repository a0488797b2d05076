package com.mivorio.dev794332.app931159;

/**
 * Forwards stream metadata results for one item to the activity.
 */
final class Audio496095$16
  implements StreamMetadataTask.LoadCallback
{
  final Audio496095 activity;
  final AudioItem item;

  Audio496095$16(Audio496095 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String streamUrl, int errorCode)
  {
    // Only error codes -3 and -1 keep the stream URL on the activity. Other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastBadStreamUrl = streamUrl;
  }
}
