package com.mivorio.dev794332.app931159;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file path, or of a remote http(s) file, into a TrackInfo.
 */
public class FileMetadataTask extends TagReaderTask<String> {

	public FileMetadataTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, String uri) {
		if (uri.startsWith("http://") || uri.startsWith("https://"))
			retriever.setDataSource(uri, new HashMap<String, String>());
		else
			retriever.setDataSource(uri);
	}
}
