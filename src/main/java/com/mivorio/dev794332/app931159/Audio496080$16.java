package com.mivorio.dev794332.app931159;

final class Audio496080$16 implements StreamMetadataTask.LoadCallback {
	final Audio496080 outer;
	final AudioItem item;

	Audio496080$16(Audio496080 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata result) {
		this.outer.onTrackInfoLoaded(this.item, result);
	}

	@Override
	public final void onError(String streamUrl, int code) {
		// Only for error codes -3 and -1 is the stream url kept on the activity.
		if ((code == -3) || (code == -1))
			this.outer.lastBadStreamUrl = streamUrl;
	}
}
