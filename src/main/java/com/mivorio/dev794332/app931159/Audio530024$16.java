package com.mivorio.dev794332.app931159;

/**
 * Stream metadata callback bound to one audio item, which forwards the result to the owning activity.
 */
final class Audio530024$16 implements StreamMetadataTask.LoadCallback
{	
	private final AudioItem item;
	private final Audio530024 outer;
	
	Audio530024$16(final Audio530024 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		this.outer.showTrackInfo(this.item, metadata);
	}
	
	@Override
	public final void onError(String streamUrl, int code) {
		// Only codes -3 and -1 keep their stream url; other error codes are ignored.
		if (code == -3 || code == -1) {
			// Remember the stream that failed
			this.outer.lastBadStreamUrl = streamUrl;
		}	
	}
}
