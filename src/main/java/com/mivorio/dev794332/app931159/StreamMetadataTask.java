package com.mivorio.dev794332.app931159;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status page, <stream url>/7.html: seven comma-separated fields, current listeners,
 * status, peak, max and unique listeners, bitrate and the song title (which may hold commas).
 * On failure it calls onError(streamUrl, code), -1 when the page cannot be read and -3 when it is not a status
 * page, then onMetadataLoaded(TrackMetadata.empty()), so the callback always gets one result.
 */
public class StreamMetadataTask extends MetadataLoadTask<String, TrackMetadata> {

	public interface LoadCallback {
		void onMetadataLoaded(TrackMetadata m);

		void onError(String streamUrl, int code);
	}

	private final LoadCallback callback;
	private String streamUrl;
	private int errorCode;

	public StreamMetadataTask(LoadCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		// Kept in a field so onPostExecute can report the failed URL.
		streamUrl = urls[0];
		String page;
		try {
			page = read(streamUrl + "/7.html");
		} catch (IOException e) {
			e.printStackTrace();
			errorCode = -1;
			return null;
		}
		// The fields may come wrapped in HTML tags.
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields means the reply is not a status page.
		if (fields.length < 7) {
			errorCode = -3;
			return null;
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.streamStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			errorCode = -3;
			return null;
		}
		metadata.songTitle = fields[6];
		return metadata;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		// Null means failure, and errorCode says which kind.
		if (metadata == null) {
			callback.onError(streamUrl, errorCode);
			metadata = TrackMetadata.empty();
		}
		callback.onMetadataLoaded(metadata);
	}

	private static String read(String pageUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(pageUrl).openConnection();
		// Stream servers send the stream itself, not the page, to a client that is not a browser.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) != -1; )
				out.write(buffer, 0, n);
			in.close();
			// Decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
