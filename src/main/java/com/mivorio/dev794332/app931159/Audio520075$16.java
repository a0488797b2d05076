package com.mivorio.dev794332.app931159;

final class Audio520075$16 implements StreamMetadataTask.LoadCallback
{
	final /* synthetic */ Audio520075		this$0;
	final /* synthetic */ AudioItem			val$audioItem;

	Audio520075$16(Audio520075 audio520075, AudioItem audioItem)
	{
		this.this$0 = audio520075;
		this.val$audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata downloadResult)
	{
		// On success, the track metadata is handed on together with the item it was requested
		// for.
		this.this$0.showTrackInfo(this.val$audioItem, downloadResult);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only error codes -3 and -1 keep the returned HTML. Other errors leave lastBadHtml
		// unchanged.
		if (errorCode == -3 || errorCode == -1)
			this.this$0.lastBadHtml = html;
	}
}
