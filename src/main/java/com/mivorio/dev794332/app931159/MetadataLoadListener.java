package com.mivorio.dev794332.app931159;

final class MetadataLoadListener implements StreamMetadataTask.LoadCallback {

	private final Audio525526 owner;
	private final AudioItem item;

	MetadataLoadListener(Audio525526 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		owner.onMetadataLoaded(item, metadata);
	}

	@Override
	public final void onError(String streamUrl, int errorCode) {
		// Only error codes -3 and -1 keep the stream URL; other failures are dropped silently.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadStreamUrl = streamUrl;
		}
	}
	
}
