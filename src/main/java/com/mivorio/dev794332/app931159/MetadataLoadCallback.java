/*
 * Adapts a StreamMetadataTask callback to Audio496111: loaded metadata is passed on together with
 * the item it was requested for, while errors at most record the stream URL in lastBadStreamUrl.
 */
package com.mivorio.dev794332.app931159;

final class MetadataLoadCallback implements StreamMetadataTask.LoadCallback {
	final Audio496111 activity;
	final AudioItem item;

	MetadataLoadCallback(final Audio496111 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata result) {
		activity.onTrackInfoLoaded(item, result);
	}

	@Override
	public final void onError(final String streamUrl, final int errorCode) {
		// only the -3 and -1 error codes keep the stream URL
		if (errorCode == -3 ||
						errorCode == -1)
			activity.lastBadStreamUrl = streamUrl;
	}
}
