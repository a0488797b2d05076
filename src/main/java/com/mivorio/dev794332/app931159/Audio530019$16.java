package com.mivorio.dev794332.app931159;

/**
 * Callback for stream metadata loading.
 */
final class Audio530019$16 implements StreamMetadataTask.LoadCallback {
	final Audio530019 owner;
	final AudioItem item;

	Audio530019$16(final Audio530019 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		owner.showTrackInfo(item, trackMetadata);
	}
	
	@Override
	public final void onError(final String streamUrl, final int errorCode) {
		// Only keep the stream URL for error codes -3 and -1
		if ( ( errorCode == -3 ) || ( errorCode == -1 ) )
			owner.lastBadStreamUrl = streamUrl;
	}
	
}
