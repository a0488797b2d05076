package com.mivorio.dev794332.app931159;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, opened by the screen, into a TrackInfo, and closes the descriptor.
 */
public class AssetMetadataTask extends TagReaderTask<AssetFileDescriptor> {

	public AssetMetadataTask(InfoCallback callback) {
		super(callback);
	}

	/**
	 * The descriptor is closed even when setDataSource throws. The offset and length are passed
	 * because an asset descriptor points into the package file, not into a file of its own.
	 */
	@Override
	void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd) {
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		} finally {
			try {
				fd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
