/*
 * Receives stream-metadata results for one AudioItem. Loaded metadata goes to the owner's
 * loadTrackInfo, and on error codes -3 or -1 the owner records the failing stream URL.
 */
package com.mivorio.dev794332.app931159;

final class Audio520080$16 implements StreamMetadataTask.LoadCallback
{
  final Audio520080 owner;
  final AudioItem item;

  Audio520080$16(Audio520080 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.owner.loadTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(final String streamUrl, int code)
  {
    // keep the stream url for these codes
    if ((code == -3) || (code == -1))
      this.owner.lastBadStreamUrl = streamUrl;
  }
}
