/*
 * Drives each screen's playlist manager through save, load, expand and cancel intents, and checks
 * the local broadcasts it sends and the status it keeps. Each manager is an IntentService found by
 * reflection from its screen id, and every test loops over all twelve ids. For each batch of
 * intents, run builds a new service, feeds it the intents as the host would, then idles the main
 * looper so the queued broadcasts reach the receiver, and returns and clears what was recorded.
 * The managers' current playlist and status are read and set through static methods reached by
 * call, so they carry over between batches of one test. A loopback HTTP server, reached through a
 * JVM-wide proxy selector, serves the feed that expand asks for; feedCode and onFeedRequest let a
 * test change the answer or act while a request is open.
 */
package com.mivorio.dev794332.app931159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs every case over the twelve playlist managers, through the intents the screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Screen ids walked by every test; each id gives the manager class name, its action prefix and
     * its playlist file name (see manager, prefix and file).
     */
    private static final String[] IDS = {"496067", "496080", "496095", "496111", "520075", "520077",
            "520080", "525525", "525526", "530019", "530021", "530024"};
    /**
     * Prefix of every extra key (FILENAME, MAX_AGE_MILLISECS, STATUS and the resource id keys);
     * unlike the action prefix, it is the same for all managers.
     */
    private static final String EXTRA = "com.mivorio.dev794332.app931159.PlaylistManager.extra.";
    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000, passed as a load's age limit.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * The feed returned by the test server: two audio/mpeg episodes around a video/mp4 item. The
     * expand test expects Episode 1 and Episode 2 as the first two tracks.
     */
    private static final String FEED = "<rss><channel><title>Show</title>"
            + "<item><title>Episode 1</title><description>First</description>"
            + "<enclosure url=\"http://localhost:8931/e1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Trailer</title><enclosure url=\"http://localhost:8931/t.mp4\" type=\"video/mp4\"/></item>"
            + "<item><title>Episode 2</title><enclosure url=\"http://localhost:8931/e2.mp3\" type=\"audio/mpeg\"/></item>"
            + "</channel></rss>";

    private Application app;
    /**
     * Each broadcast received, recorded as the action's last part, plus ":" and the STATUS extra
     * when one is present.
     */
    private final List<String> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(EXTRA + "STATUS");
            // The greedy pattern strips everything up to the last "broadcast.", so an ERROR
            // broadcast with status CANCELLED_LOADING is recorded as ERROR:CANCELLED_LOADING.
            broadcasts.add(intent.getAction().replaceAll(".*broadcast\\.", "") + (status == null ? "" : ":" + status));
        }
    };
    private HttpServer server;
    private ProxySelector proxySelector;
    /**
     * Status code of the feed answer. It is volatile because server threads read it while the test
     * thread changes it; 404 drives the expand error case.
     */
    private volatile int feedCode = 200;
    /**
     * Run on the server thread at the start of each feed request, before any response is sent. The
     * cancel test uses it to deliver CANCEL while the manager waits for the feed.
     */
    private volatile Runnable onFeedRequest;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An intent matches only if the filter holds each of its categories, so adding DEFAULT
        // lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One receiver takes the five outcome broadcasts of all twelve managers, so a broadcast on
        // any id's action is recorded.
        for (String id : IDS) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
                filter.addAction(prefix(id) + "broadcast." + b);
        }
        // The application's LocalBroadcastManager instance lives beyond the test, which is why
        // tearDown has to unregister the receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The screens' feed URLs (localhost:8931) reach this server, on an ephemeral loopback
        // port, through a proxy selector.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only the feed path named by the Audio520077 arrays is served here.
        server.createContext("/Audio520077/feed.xml", exchange -> {
            if (onFeedRequest != null)
                onFeedRequest.run();
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            // The body is sent with whatever code is set, so a failed expand can come only from
            // the status code, not from the content.
            exchange.sendResponseHeaders(feedCode, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Keeps the previous default so tearDown can restore it. While the replacement is set,
        // every connection that consults the default selector is sent to this server, whatever its
        // host.
        proxySelector = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
    }

    @After
    public void tearDown() {
        // Restores the JVM-wide selector before stopping the server, so later tests do not route
        // through a dead address.
        ProxySelector.setDefault(proxySelector);
        server.stop(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Action prefix of one manager. Actions are prefix+"action."+NAME and broadcasts are
     * prefix+"broadcast."+NAME.
     */
    private static String prefix(String id) {
        return "com.mivorio.dev794332.app931159.Audio" + id + ".PlaylistManager.";
    }

    /**
     * asSubclass throws ClassCastException if a manager class is not an IntentService.
     */
    private static Class<? extends IntentService> manager(String id) throws ClassNotFoundException {
        return Class.forName("com.mivorio.dev794332.app931159.Audio" + id + "_PlaylistManager").asSubclass(IntentService.class);
    }

    /** Calls the manager's own static method of one of these names. */
    private static Object call(String id, String names, Object... args) throws Exception {
        // names is a comma-separated list of accepted method names. The first declared method with
        // one of them and the same argument count is used, so overloads are told apart only by
        // count.
        for (Method m : manager(id).getDeclaredMethods()) {
            if (Arrays.asList(names.split(",")).contains(m.getName()) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                // A null receiver means the method must be static.
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(names);
    }

    private static void setPlaylist(String id, Playlist p) throws Exception {
        call(id, "setCurrentPlaylist", p);
    }

    private static Playlist getPlaylist(String id) throws Exception {
        return (Playlist) call(id, "getCurrentPlaylist");
    }

    /**
     * Needs no service instance: the status is asked of the manager class with the application
     * context, so tests can read it after the service is destroyed.
     */
    private PlaylistStatus status(String id) throws Exception {
        return (PlaylistStatus) call(id, "getStatus", app);
    }

    /**
     * The component is the manager of that id. A null filename leaves the FILENAME extra out,
     * which the error test uses to make a load fail.
     */
    private Intent intent(String id, String action, String filename) throws Exception {
        Intent intent = new Intent(prefix(id) + "action." + action, null, app, manager(id));
        if (filename != null)
            intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /**
     * A null maxAge leaves the extra out so the manager's own default applies; the age test shows
     * that default rejects a file a day and an hour old.
     */
    private Intent load(String id, Long maxAge) throws Exception {
        Intent intent = intent(id, "LOAD", file(id));
        if (maxAge != null)
            intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge.longValue());
        return intent;
    }

    /**
     * Always uses the Audio520077 arrays, whose feed track points at the one path the server
     * answers. The save flag explains why a successful expand reports PLAYLIST_EXPANDED and then
     * PLAYLIST_SAVED.
     */
    private Intent expand(String id) throws Exception {
        return intent(id, "EXPAND", file(id))
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio520077_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio520077_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio520077_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio520077_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static String file(String id) {
        return "Audio" + id + "_playlist.json";
    }

    /** What IntentServiceController.handleIntent does, for a further intent to the same instance. */
    private static void handle(IntentService service, Intent intent) {
        // Calls the protected onHandleIntent directly, so the intent runs to the end on the test
        // thread, without the service's worker queue.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    /** Runs the intents on one manager as the host would (CANCEL reaches onStartCommand) and returns its broadcasts. */
    private String run(String id, Intent... intents) throws Exception {
        // A new service for each batch. Only create runs, so handled intents never pass through
        // onStartCommand.
        IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager(id)).create();
        for (Intent intent : intents) {
            // CANCEL goes to onStartCommand on the same instance. A LOAD or EXPAND handled after
            // it then reports CANCELLED_LOADING or CANCELLED_EXPANDING, as
            // cancelStopsALoadAndAnExpansion expects.
            if (intent.getAction().endsWith("CANCEL"))
                controller.get().onStartCommand(intent, 0, 1);
            else
                handle(controller.get(), intent);
        }
        // Destroy, then idle the main looper: the broadcasts queued there are delivered, so the
        // record is complete before it is read.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        String result = broadcasts.toString();
        // Cleared so the next batch, or the next id in the loop, starts with an empty record.
        broadcasts.clear();
        return result;
    }

    /**
     * Two tracks, one asset and one stream, with non-default repeat and shuffle modes and a path,
     * so a save and load round trip can be seen to keep every field the first test compares.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio" + id, "Screen " + id);
        expander.path = "Audio" + id + "/playlist_931159_794332_" + id;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The four arrays are files, titles, descriptions and types, index by index. Track 1 is
        // uri .../live, title Live, description Stream and type stream, which loads back as
        // STREAM.
        return expander.expand(new String[] {"a.mp3", "http://localhost:8931/live"}, new String[] {"A", "Live"},
                new String[] {"Asset", "Stream"}, new String[] {"asset", "stream"}).build();
    }

    /**
     * Rewrites only the timestamp field of the saved JSON, making the file look as if it had been
     * saved at another time.
     */
    private void setTimestamp(String id, long timestamp) throws Exception {
        File f = new File(app.getFilesDir(), file(id));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        Files.write(f.toPath(), json.put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void savesAndLoadsAFreshFile() throws Exception {
        for (String id : IDS) {
            Playlist saved = playlist(id);
            // Index 1, not 0, so the load is seen to restore the current index instead of
            // resetting it.
            saved.setCurrentIndex(1);
            setPlaylist(id, saved);
            assertEquals(id, "[PLAYLIST_SAVED]", run(id, intent(id, "SAVE", file(id))));
            // Cleared before loading, so the playlist checked below can only have come from the
            // file.
            setPlaylist(id, null);
            assertEquals(id, "[PLAYLIST_LOADED]", run(id, load(id, DAY)));
            Playlist p = getPlaylist(id);
            assertEquals(PlaylistStatus.FRESH, status(id));
            assertEquals("Audio" + id + " Screen " + id + " Audio" + id + " ALL_TRACKS SHUFFLE 1 2",
                    p.id + " " + p.title + " " + p.folder + " " + p.repeatMode + " " + p.shuffleMode + " " + p.getCurrentIndex() + " " + p.size());
            assertEquals("http://localhost:8931/live Live Stream STREAM", p.getItem(1).uri + " " + p.getItem(1).title
                    + " " + p.getItem(1).description + " " + p.getItem(1).type);
        }
    }

    @Test
    public void ageLimitMakesPastAndFutureFilesStale() throws Exception {
        for (String id : IDS) {
            setPlaylist(id, playlist(id));
            run(id, intent(id, "SAVE", file(id)));
            // A day and an hour in the past: just beyond the one-day limit.
            setTimestamp(id, System.currentTimeMillis() - DAY - 3600000);
            // No MAX_AGE extra: the one-day default applies; a limit of 0 accepts any age.
            assertEquals(id, "[PLAYLIST_NOT_LOADED:STALE, PLAYLIST_LOADED]", run(id, load(id, null), load(id, 0L)));
            // An hour in the future is rejected as STALE as well, although its age is negative.
            setTimestamp(id, System.currentTimeMillis() + 3600000);
            assertEquals(id, "[PLAYLIST_NOT_LOADED:STALE]", run(id, load(id, DAY)));
            assertEquals(PlaylistStatus.STALE, status(id));
        }
    }

    @Test
    public void missingBrokenAndUnnamedFilesReportTheirStatus() throws Exception {
        for (String id : IDS) {
            assertEquals(id, "[PLAYLIST_NOT_LOADED:NOT_FOUND]", run(id, load(id, DAY)));
            // A cut-off JSON object, so the file exists but cannot be parsed.
            Files.write(new File(app.getFilesDir(), file(id)).toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
            // The second LOAD carries no FILENAME and is reported through ERROR rather than
            // PLAYLIST_NOT_LOADED.
            assertEquals(id, "[PLAYLIST_NOT_LOADED:ERROR_LOADING, ERROR:ERROR_LOADING]",
                    run(id, load(id, DAY), intent(id, "LOAD", null)));
            // The status outlives the service: it is read back from the preferences.
            assertEquals(PlaylistStatus.ERROR_LOADING, status(id));
        }
    }

    @Test
    public void expandsTheFeedAndSavesTheResult() throws Exception {
        for (String id : IDS) {
            Playlist template = playlist(id);
            setPlaylist(id, template);
            assertEquals(id, "[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", run(id, expand(id)));
            Playlist p = getPlaylist(id);
            // Six tracks after expansion. Id and folder are still the template's, so expansion
            // fills in the tracks but keeps the playlist's identity.
            assertEquals("Audio" + id + " 6 Audio" + id, p.id + " " + p.size() + " " + p.folder);
            AudioItem episode = p.getItem(0);
            assertEquals("http://localhost:8931/e1.mp3 Episode 1 First REMOTE", episode.uri + " " + episode.title
                    + " " + episode.description + " " + episode.type);
            assertEquals("Episode 2 STREAM REMOTE", p.getItem(1).title + " " + p.getItem(2).type + " " + p.getItem(3).type);
            // Putting the template back and then loading shows that the six tracks come from the
            // saved file.
            setPlaylist(id, template);
            assertEquals(id, "[PLAYLIST_LOADED]", run(id, load(id, DAY)));
            assertEquals(6, getPlaylist(id).size());
        }
    }

    @Test
    public void expandAndSaveErrorsReportTheirStatus() throws Exception {
        for (String id : IDS) {
            // With no current playlist, expand fails, and so does the save that follows in the
            // same batch.
            setPlaylist(id, null);
            assertEquals(id, "[ERROR:ERROR_EXPANDING, ERROR:ERROR_SAVING]", run(id, expand(id), intent(id, "SAVE", file(id))));
            setPlaylist(id, playlist(id));
            // A 404 feed makes expand fail; the following save has no filename and fails too.
            feedCode = 404;
            assertEquals(id, "[ERROR:ERROR_EXPANDING, ERROR:ERROR_SAVING]", run(id, expand(id), intent(id, "SAVE", null)));
            // Restored because the field is kept across loop iterations within this test.
            feedCode = 200;
            assertEquals(PlaylistStatus.ERROR_SAVING, status(id));
        }
    }

    @Test
    public void cancelStopsALoadAndAnExpansion() throws Exception {
        for (String id : IDS) {
            Playlist template = playlist(id);
            setPlaylist(id, template);
            // Saved first, so the cancelled load has a file to stop on.
            run(id, intent(id, "SAVE", file(id)));
            assertEquals(id, "[ERROR:CANCELLED_LOADING]", run(id, intent(id, "CANCEL", null), load(id, DAY)));
            assertEquals(id, "[ERROR:CANCELLED_EXPANDING]", run(id, intent(id, "CANCEL", null), expand(id)));
            // The cancelled expand leaves the very same playlist object current.
            assertSame(template, getPlaylist(id));
            // The cancel arrives while the manager waits for the feed.
            IntentServiceController<? extends IntentService> controller = Robolectric.buildIntentService(manager(id)).create();
            // The server thread sends CANCEL to the same instance while the test thread is still
            // inside onHandleIntent, waiting for the feed.
            onFeedRequest = () -> controller.get().onStartCommand(new Intent(prefix(id) + "action.CANCEL"), 0, 2);
            handle(controller.get(), expand(id));
            onFeedRequest = null;
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // Only the cancel is reported: no PLAYLIST_EXPANDED or PLAYLIST_SAVED follows once the
            // feed arrives.
            assertEquals(id, "[ERROR:CANCELLED_EXPANDING]", broadcasts.toString());
            broadcasts.clear();
            assertSame(template, getPlaylist(id));
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status(id));
        }
    }

    @Test
    public void storeLeavesACancelledLoadUnread() throws Exception {
        // One store saves the file. A fresh store is set to CANCELLED before loading, so its load
        // reads nothing and getPlaylist returns null.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore(playlist("496080"));
        store.save(app, "p.json");
        store = new Playlist.PlaylistStore();
        store.state = Playlist.PlaylistStore.FileState.CANCELLED;
        store.load(app, "p.json");
        assertEquals(true, store.isCancelled());
        assertNull(store.getPlaylist(app));
    }
}
