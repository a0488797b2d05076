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
	public final void onMetadataLoaded(TrackMetadata downloadResult) {
		this.outer.showTrackInfo(this.item, downloadResult);
	}
	
	@Override
	public final void onError(String message, int reason) {
		// Only reasons -3 and -1 keep their message; other error codes are ignored.
		if (reason == -3 || reason == -1) {
			// Save error message for the download result
			this.outer.lastBadHtml = message;
		}	
	}
}
