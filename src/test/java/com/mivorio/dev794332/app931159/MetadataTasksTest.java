/*
 * Tests three metadata tasks. StreamMetadataTask reads a stream server's status page over HTTP,
 * while FileMetadataTask and AssetMetadataTask read tags from a path or from an asset descriptor.
 * A local server serves fixed pages, and Robolectric's shadow retriever is primed with tags for
 * each data source. Each test runs a task, waits for its background work, idles the main looper,
 * and then inspects the callbacks in calls. record asserts that every callback runs on the main
 * looper.
 */
package com.mivorio.dev794332.app931159;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
	private HttpServer server;
	private String base;
	// Callbacks in order: "error <url> <code>", a TrackMetadata, a TrackInfo or "info null".
	private final List<Object> calls = new ArrayList<>();

	/**
	 * Records both outcomes; a failed load is expected to give an error and then onMetadataLoaded
	 * with the empty result, so it adds two calls.
	 */
	private final StreamMetadataTask.LoadCallback streamCallback = new StreamMetadataTask.LoadCallback() {
		@Override
		public void onMetadataLoaded(TrackMetadata m) {
			record(m);
		}

		@Override
		public void onError(String streamUrl, int code) {
			record("error " + streamUrl + " " + code);
		}
	};

	/**
	 * A null TrackInfo is stored as the string "info null" so the list can hold and compare it.
	 */
	private final InfoCallback infoCallback = info -> record(info != null ? info : "info null");

	private void record(Object call) {
		// Fails the test if a callback arrives off the main thread.
		assertSame(getMainLooper(), Looper.myLooper());
		calls.add(call);
	}

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Status page wrapped in HTML tags: seven comma-separated fields for current, status,
		// peak, max and unique listeners, bitrate, then the title, read only once the tags are
		// stripped.
		serve("/good/7.html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,30,100,9,128,Artist - Song</body></html>");
		// Bare page whose title contains commas; everything after the sixth field has to stay
		// together as the title.
		serve("/commas/7.html", "3,0,5,50,2,64,Crosby, Stills, Nash & Young - Helplessly Hoping\n");
		// This page has no fields at all, and the next has seven fields that are not numbers; both
		// must be rejected with code -3.
		serve("/html/7.html", "<html><body>It works!</body></html>");
		serve("/text/7.html", "a,b,c,d,e,f,g");
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * The tasks are given base plus "/good" and similar, so these contexts only answer if the task
	 * adds "/7.html" to the URL itself.
	 */
	private void serve(String path, String body) {
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Sends an exact Content-Length for the UTF-8 bytes.
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
	}

	// Waits for the background part, then runs what it posted to the main thread.
	private void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// get waits for the background result, but onPostExecute is posted to the main looper, so
		// idling is what delivers the callback.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(getMainLooper()).idle();
	}

	private TrackMetadata loadStream(String url) throws Exception {
		StreamMetadataTask task = new StreamMetadataTask(streamCallback);
		task.execute(url);
		finish(task);
		// The last call is the TrackMetadata on success, or the empty result that follows the
		// error on failure.
		return (TrackMetadata) calls.get(calls.size() - 1);
	}

	@Test
	public void streamStatusPageIsReadWithTagsStrippedAndCommasKeptInTheTitle() throws Exception {
		TrackMetadata m = loadStream(base + "/good");
		assertEquals(12, m.currentListeners);
		assertEquals(1, m.streamStatus);
		assertEquals(30, m.peakListeners);
		assertEquals(100, m.maxListeners);
		assertEquals(9, m.uniqueListeners);
		assertEquals(128, m.bitrate);
		assertEquals("Artist - Song", m.getSongTitle());

		m = loadStream(base + "/commas");
		assertEquals(0, m.streamStatus);
		assertEquals(64, m.bitrate);
		assertEquals("Crosby, Stills, Nash & Young - Helplessly Hoping", m.getSongTitle());
		// Each successful load makes exactly one callback.
		assertEquals(2, calls.size());
	}

	@Test
	public void unreachableServerReportsMinusOneThenTheEmptyResult() throws Exception {
		int port;
		// Binding port 0 and closing the socket again yields a port with nothing listening, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String url = "http://127.0.0.1:" + port;
		// A refused connection gives code -1 and then the shared empty instance, compared by
		// identity.
		assertSame(TrackMetadata.empty(), loadStream(url));
		assertEquals("error " + url + " -1", calls.get(0));
		assertEquals("", TrackMetadata.empty().getSongTitle());
	}

	@Test
	public void pageThatIsNotAStatusPageReportsMinusThreeThenTheEmptyResult() throws Exception {
		assertSame(TrackMetadata.empty(), loadStream(base + "/html"));
		assertSame(TrackMetadata.empty(), loadStream(base + "/text"));
		// Each load adds an error and then the empty result, so the errors sit at 0 and 2 among
		// four calls.
		assertEquals("error " + base + "/html -3", calls.get(0));
		assertEquals("error " + base + "/text -3", calls.get(2));
		assertEquals(4, calls.size());
	}

	@Test
	public void fileTagsAreReadAndAMissingTagIsEmpty() throws Exception {
		DataSource source = DataSource.toDataSource("/sdcard/Music/track.mp3");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
		FileMetadataTask task = new FileMetadataTask(infoCallback);
		task.execute("/sdcard/Music/track.mp3");
		finish(task);
		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals("The Artist", info.artist);
		assertEquals("The Album", info.album);
		// No year was registered, so it comes back as an empty string, not null.
		assertEquals("", info.year);
	}

	@Test
	public void missingFileGivesNullInfo() throws Exception {
		// The platform retriever throws for a path it cannot open.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/none.mp3"), new IllegalArgumentException());
		FileMetadataTask task = new FileMetadataTask(infoCallback);
		task.execute("/sdcard/none.mp3");
		finish(task);
		// The retriever's exception makes the task report null instead of a TrackInfo.
		assertEquals("info null", calls.get(0));
	}

	@Test
	public void assetTagsAreReadFromTheDescriptorRangeAndItIsClosed() throws Exception {
		File file = File.createTempFile("asset", ".mp3");
		file.deleteOnExit();
		// A 64-byte file, so the asset range of 32 bytes from offset 16 lies inside it.
		java.nio.file.Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor afd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
		// The shadow matches on descriptor, offset 16 and length 32, so the task has to pass the
		// asset's range rather than the whole file.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		AssetMetadataTask task = new AssetMetadataTask(infoCallback);
		task.execute(afd);
		finish(task);
		TrackInfo info = (TrackInfo) calls.get(0);
		assertEquals("Asset Artist", info.artist);
		assertEquals("", info.album);
		assertEquals("1999", info.year);
		// The task owns the descriptor the screen opened.
		assertFalse(afd.getFileDescriptor().valid());
	}
}
