/*
 * Tests AudioCacheService against a local HTTP server that returns a fixed body, a 404 for
 * missing.mp3, and a body that slow.mp3 holds open until a latch is released. Each test drives the
 * service through start-command intents or its direct methods. Downloads finish asynchronously, so
 * the tests poll the cache item's status and then check the files under getPath. New service
 * instances read the same saved index, which lets the last test check what was persisted. tearDown
 * releases any held response before it destroys the service and stops the server, so a blocked
 * handler can finish.
 */
package com.mivorio.dev794332.app931159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the app's action and extra names, which each test joins to the bare name.
     */
    private static final String PREFIX = "com.mivorio.dev794332.app931159.";
    /**
     * Body of every successful response; downloaded files must match it byte for byte.
     */
    private static final byte[] TRACK = "ID3 a short track".getBytes();
    /**
     * Counts down once slow.mp3 has sent its first bytes, so the cancel test knows the download is
     * under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Keeps slow.mp3 open after its first bytes until a test or tearDown counts it down, or for
     * ten seconds at most.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // A length of -1 sends no body, so the client gets only the 404 status.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            // A length of 0 means a chunked body of unknown length, so the client reads until the
            // stream closes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    slowStarted.countDown();
                    // await returns false after the timeout instead of throwing, so a forgotten
                    // release cannot hang the server thread.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(TRACK);
                }
            } catch (Exception e) {
                // the client hung up
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        service.onDestroy();
        server.stop(0);
    }

    private void awaitStatus(String uri, CacheItem.CacheStatus status) throws InterruptedException {
        // Polls every 10 ms for at most 500 rounds, about five seconds, then asserts so that a
        // timeout fails showing the last status seen.
        for (int i = 0; i < 500 && service.getCacheItem(uri).status != status; i++) {
            Thread.sleep(10);
        }
        assertEquals(status, service.getCacheItem(uri).status);
    }

    private File cached(String uri) {
        // Resolves the item's fileName through the service; tests also use it for items left at
        // NONE to check that no file remains.
        return new File(service.getPath(service.getCacheItem(uri).fileName));
    }

    @Test
    public void downloadIntentsSendTheAutoplayIntentOnlyWithAutoplay() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        // As the screens' background download (ctx 12), then download and play (ctx 11).
        Intent plain = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        plain.putExtra(PREFIX + "extra.FROM_URI", base + "a.mp3").putExtra(PREFIX + "extra.AUTOPLAY", false);
        service.onStartCommand(plain, 0, 1);
        Intent play = new Intent(PREFIX + "audio.action.PLAY").setPackage(app.getPackageName());
        Intent autoplay = new Intent(PREFIX + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        autoplay.putExtra(PREFIX + "extra.FROM_URI", base + "b.mp3").putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, 0));
        service.onStartCommand(autoplay, 0, 2);

        // Waits up to about five seconds for the first started service, which only the autoplay
        // download should produce.
        for (int i = 0; i < 500 && shadowApp.peekNextStartedService() == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(PREFIX + "audio.action.PLAY", shadowApp.getNextStartedService().getAction());
        // A second started service would mean the plain download sent an intent as well.
        assertNull(shadowApp.getNextStartedService());
        for (String uri : new String[] { base + "a.mp3", base + "b.mp3" }) {
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
            assertTrue(Arrays.equals(TRACK, Files.readAllBytes(cached(uri).toPath())));
        }
        assertFalse(service.getCacheItem(base + "a.mp3").autoplay);
        assertTrue(service.getCacheItem(base + "b.mp3").autoplay);
    }

    @Test
    public void cancelStopsTheDownloadAndTheQueueGoesOn() throws Exception {
        String slow = base + "slow.mp3";
        service.download(slow);
        // Cancelling only after the first bytes arrive tests a running download rather than one
        // still waiting in the queue.
        assertTrue(slowStarted.await(5, TimeUnit.SECONDS));
        service.cancelDownload(slow);
        // NONE is expected as soon as cancelDownload returns, with no waiting.
        assertEquals(CacheItem.CacheStatus.NONE, service.getCacheItem(slow).status);
        slowRelease.countDown();

        // A later download that reaches DOWNLOADED shows the queue keeps working after a cancel
        // and gives the cancelled one time to leave files behind.
        service.download(base + "a.mp3");
        awaitStatus(base + "a.mp3", CacheItem.CacheStatus.DOWNLOADED);
        assertEquals(CacheItem.CacheStatus.NONE, service.getCacheItem(slow).status);
        assertFalse(cached(slow).exists());
        // Neither the final file nor a ".part" file beside it may remain.
        assertFalse(new File(cached(slow).getPath() + ".part").exists());
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        String uri = base + "missing.mp3";
        service.download(uri);
        // A 404 ends at NONE instead of DOWNLOADED.
        awaitStatus(uri, CacheItem.CacheStatus.NONE);
        assertFalse(cached(uri).exists());
    }

    @Test
    public void deleteIntentRemovesFileAndEntry() throws Exception {
        String uri = base + "a.mp3";
        service.download(uri);
        awaitStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        File file = cached(uri);
        assertTrue(file.exists());

        Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        // The delete has to complete inside onStartCommand, because the checks that follow do not
        // poll.
        service.onStartCommand(delete.putExtra(PREFIX + "extra.FROM_URI", uri), 0, 3);
        assertFalse(file.exists());
        assertFalse(service.contains(uri));
        // A freshly created service must not find the entry either, so the removal reached the
        // saved index.
        assertFalse(Robolectric.buildService(AudioCacheService.class).create().get().contains(uri));
    }

    @Test
    public void indexAndScreenFileAreSavedAndReadBack() {
        String uri = base + "a.mp3";
        // The values set below go both to the selected index and to the screen file loaded here;
        // the last part of the test reads the screen file back.
        service.selectFile("audio_cache.dat");
        service.loadIfAvailable("Audio530021_cache.dat");
        service.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        service.setAutoplay(uri, true);
        service.setProgress(uri, 42000);

        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.selectFile("audio_cache.dat");
        CacheItem item = other.getCacheItem(uri);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.autoplay);
        assertEquals(42000, item.position);
        // The saved position is reset in the index.
        other.setProgress(uri, 0);
        AudioCacheService third = Robolectric.buildService(AudioCacheService.class).create().get();
        assertEquals(0, third.getCacheItem(uri).position);

        // Another index lacks the track; the screen's file supplies it (written before the reset).
        third.selectFile("other_cache.dat");
        assertFalse(third.contains(uri));
        // Loading the screen file brings back the 42000 it was given before the reset.
        third.loadIfAvailable("Audio530021_cache.dat");
        assertEquals(42000, third.getCacheItem(uri).position);
        // Loading another screen's file, which nothing here wrote, must leave the track present.
        third.loadIfAvailable("Audio520075_cache.dat");
        assertTrue(third.contains(uri));
    }
}
