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
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    this.activity.showTrackInfo(this.item, paramTrackMetadata);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the returned text on the activity. Other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
