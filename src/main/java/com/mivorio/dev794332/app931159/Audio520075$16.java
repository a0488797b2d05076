package com.mivorio.dev794332.app931159;

final class Audio520075$16 implements StreamMetadataTask.LoadCallback
{
	final Audio520075		outer;
	final AudioItem			audioItem;

	Audio520075$16(Audio520075 outer, AudioItem audioItem)
	{
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		// On success, the track metadata is handed on together with the item it was requested
		// for.
		this.outer.showTrackInfo(this.audioItem, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode)
	{
		// Only error codes -3 and -1 keep the stream URL. Other errors leave lastBadStreamUrl
		// unchanged.
		if (errorCode == -3 || errorCode == -1)
			this.outer.lastBadStreamUrl = streamUrl;
	}
}
