package com.mivorio.dev794332.app931159;

final class Audio525525$16 implements StreamMetadataTask.LoadCallback
{
   final AudioItem item;
   final Audio525525 audio;

   Audio525525$16(Audio525525 audio, AudioItem item)
   {
     this.audio = audio;
     this.item = item;
   }

   @Override
   public final void onMetadataLoaded(TrackMetadata metadata)
   {
     audio.showTrackInfo(item, metadata);
   }

   @Override
   public final void onError(String streamUrl, int code)
   {
	// Only codes -3 and -1 keep the stream url; other error codes are ignored.
	if (code == -3 || code == -1) { audio.lastBadStreamUrl = streamUrl; }
   }
}
