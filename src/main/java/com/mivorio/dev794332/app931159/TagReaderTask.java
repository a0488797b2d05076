package com.mivorio.dev794332.app931159;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads artist, album and year of a file or asset track with MediaMetadataRetriever into a TrackInfo, and hands
 * it to the InfoCallback (null when the source cannot be read).
 */
abstract class TagReaderTask<P> extends MetadataLoadTask<P, TrackInfo> {
	private final InfoCallback callback;

	TagReaderTask(InfoCallback callback) {
		this.callback = callback;
	}

	/**
	 * Points the retriever at a file path or an asset; a RuntimeException here makes the result
	 * null.
	 */
	abstract void setDataSource(MediaMetadataRetriever retriever, P source);

	@Override
	protected TrackInfo doInBackground(P... sources) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, sources[0]);
			TrackInfo info = new TrackInfo();
			info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info;
		} catch (RuntimeException e) {
			// A missing or unreadable source gives no info.
			e.printStackTrace();
			return null;
		} finally {
			try {
				// release() declares IOException in newer SDKs, so it is only logged.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		// info is null when the source could not be read; the callback must accept that.
		callback.onInfoLoaded(info);
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes "", so fields are never null when info is not.
		return (value != null) ? value : "";
	}
}
