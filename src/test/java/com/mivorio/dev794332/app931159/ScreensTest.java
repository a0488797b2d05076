package com.mivorio.dev794332.app931159;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of every audio screen, each started from the launcher's intent, with the screen's services run by the
 * test as the host would run them. Each screen's track URLs point at a server on localhost:8931 that the test runs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Package prefix shared by the screen classes, service actions and extras, and the preferences
	 * file name.
	 */
	private static final String P = "com.mivorio.dev794332.app931159.";

	/**
	 * Each row is one screen class name; name={0} labels each run with it.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ "Audio496067" }, { "Audio496080" }, { "Audio496095" }, { "Audio496111" },
				{ "Audio520075" }, { "Audio520077" }, { "Audio520080" }, { "Audio525525" },
				{ "Audio525526" }, { "Audio530019" }, { "Audio530021" }, { "Audio530024" }
		});
	}

	private final String name;
	/**
	 * The screen's activity class, loaded from name in the constructor.
	 */
	private final Class<? extends Activity> screen;
	private Application app;
	/**
	 * Shadow of the application: it records started services and bound connections and returns the
	 * binders set in hostServices.
	 */
	private ShadowApplication host;
	private HttpServer server;
	/**
	 * While true, the stream page path gets 404 instead of its body. Volatile because the server
	 * thread reads it.
	 */
	private volatile boolean streamDown;
	private volatile CountDownLatch gate;	// holds the server's answers while set
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	/**
	 * Created before the screen so their binders answer its binds; destroyed in tearDown after the
	 * screen.
	 */
	private ServiceController<AudioService> audio;
	private ServiceController<AudioCacheService> cache;

	@SuppressWarnings("unchecked")
	public ScreensTest(String name) throws ClassNotFoundException {
		this.name = name;
		this.screen = (Class<? extends Activity>) Class.forName(P + name);
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		host = shadowOf(app);
		// Every source the player opens reports 60000 ms of duration and no preparation delay, so
		// play and seek work on blank mp3 bodies.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Other test runs on this machine may hold the port for a while.
		for (int tries = 0; server == null; tries++) {
			try {
				// The port is fixed because the screens' track URLs name localhost:8931.
				server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8931), 0);
			} catch (BindException e) {
				// Gives up after 1200 failed binds and as many 100 ms sleeps, about two minutes.
				if (tries == 1200)
					throw e;
				Thread.sleep(100);
			}
		}
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = null;
			// Read once, so setting or clearing the gate in the middle of a request does not
			// change how this answer waits.
			CountDownLatch latch = gate;
			if (latch != null) {
				try {
					// Waits at most ten seconds, so a gate that is never released still lets the
					// answer through.
					latch.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// Keeps the interrupt flag set for the server's thread.
					Thread.currentThread().interrupt();
				}
			}
			// The fields of this page become the stream's track info: the tests expect its song
			// text in the title text and a bitrate of 128.
			if (path.endsWith("/live/7.html") && !streamDown) {
				body = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8);
			} else if (path.endsWith(".mp3")) {
				// Any mp3 gets 4096 zero bytes, which is enough for the cache to hold a file.
				body = new byte[4096];
			} else if (path.endsWith("/feed.xml")) {
				// The one episode points into this screen's own folder on the server; the tests
				// look for its title, Episode 1, among the rows.
				body = ("<rss><channel><item><title>Episode 1</title><description>First</description>"
						+ "<enclosure url=\"http://localhost:8931/" + name + "/episode1.mp3\" type=\"audio/mpeg\"/>"
						+ "</item></channel></rss>").getBytes(StandardCharsets.UTF_8);
			}
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null)
					out.write(body);
			}
		});
		server.start();
	}

	// The broadcast manager outlives the test, so the screen and its services end here.
	@After
	public void tearDown() {
		// Released first, so no server thread stays held while the screen and the server shut
		// down.
		if (gate != null)
			gate.countDown();
		// controller is null only when the test failed before building a screen. audio and cache
		// are set whenever it is, because every test that builds a screen calls hostServices
		// first.
		if (controller != null) {
			// The screen goes through its lifecycle down to destroy before the services it is
			// bound to are destroyed.
			controller.pause().stop().destroy();
			audio.destroy();
			cache.destroy();
		}
		if (server != null)
			server.stop(0);
	}

	// The intent the launcher starts when the user taps this screen's title.
	private Intent launcherIntent() {
		Activity launcher = Robolectric.buildActivity(AudioLauncher.class).setup().get();
		ListView list = ((AudioLauncher) launcher).getListView();
		for (int i = 0; i < list.getCount(); i++) {
			// Clicks each row in turn; the intents of other rows are taken and dropped until this
			// screen's intent shows up.
			shadowOf(list).performItemClick(i);
			Intent intent = shadowOf(launcher).getNextStartedActivity();
			if (intent.getComponent().getClassName().equals(screen.getName()))
				return intent;
		}
		throw new AssertionError(name + " is not listed by the launcher");
	}

	// Starts the screen with AudioService and AudioCacheService handed to its binds.
	private void start() {
		// Uses the launcher's intent, so the screen gets the same extras the launcher sets.
		Intent intent = launcherIntent();
		// Binders are registered before setup because the screen binds during its lifecycle calls.
		hostServices();
		controller = Robolectric.buildActivity(screen, intent).setup();
		activity = controller.get();
		// Runs what the screen started during setup, such as its playlist manager's load or
		// expand.
		runServices();
	}

	// Hands AudioService and AudioCacheService to the screen's binds, as the host would.
	private void hostServices() {
		audio = Robolectric.buildService(AudioService.class).create();
		cache = Robolectric.buildService(AudioCacheService.class).create();
		// The shadow hands this binder back only for a bind intent equal to the screen's own: the
		// audio bind carries the START action, the cache bind only its component.
		Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
		host.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioService.class),
				audio.get().onBind(bind));
		bind = new Intent(app, AudioCacheService.class);
		host.setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, AudioCacheService.class),
				cache.get().onBind(bind));
	}

	private void idle() {
		shadowOf(getMainLooper()).idle();
	}

	// Runs the services the app started, as the host would, until none is left.
	private void runServices() {
		idle();
		// Takes one started service at a time and idles the main looper after each, since its
		// broadcasts can lead the screen to start further services.
		for (Intent intent; (intent = host.getNextStartedService()) != null; idle()) {
			String cls = intent.getComponent().getClassName();
			if (cls.equals(AudioService.class.getName())) {
				// The bound instances are reused, so the screen and the test see the same
				// AudioService and AudioCacheService.
				audio.withIntent(intent).startCommand(0, 1);
			} else if (cls.equals(AudioCacheService.class.getName())) {
				cache.withIntent(intent).startCommand(0, 1);
			} else {
				// Any other started service is taken as an IntentService: it is built fresh and
				// its onHandleIntent is called directly, so its work is done before the loop goes
				// on.
				try {
					Class<?> c = Class.forName(cls);
					IntentService service = (IntentService) Robolectric.buildService(c.asSubclass(IntentService.class), intent).create().get();
					Method handle = c.getDeclaredMethod("onHandleIntent", Intent.class);
					handle.setAccessible(true);
					handle.invoke(service, intent);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		}
	}

	/**
	 * Polls up to 1000 times, 10 ms apart, idling the main looper each time (about ten seconds),
	 * then asserts the condition, so a timeout fails the test instead of hanging it.
	 */
	private void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private PlaylistAdapter adapter() {
		return (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
	}

	// The first row holding a track of the type.
	private int row(AudioItem.TrackType type) {
		for (int i = 0; i < adapter().getItemCount(); i++)
			if (adapter().getItem(i).type == type)
				return i;
		throw new AssertionError("no " + type + " track");
	}

	/**
	 * Lays the list out at 480 by 4000 pixels, tall enough for the rows the tests use to get view
	 * holders. An unlaid row has no holder, and reading its itemView then throws
	 * NullPointerException.
	 */
	private View rowView(int position) {
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		runServices();
	}

	private void clickRow(int position) {
		rowView(position).performClick();
		runServices();
	}

	// Long-presses the row and returns its context menu entry of the group, which must be offered.
	private MenuItem entry(int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		rowView(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getGroupId() == group)
				return menu.getItem(i);
		throw new AssertionError("no context entry " + group + " on row " + position);
	}

	private void contextItem(int position, int group) {
		activity.onContextItemSelected(entry(position, group));
		runServices();
	}

	private void menuItem(int id) {
		shadowOf(activity).clickMenuItem(id);
		runServices();
	}

	/**
	 * A fresh menu passed through both create and prepare, so items hidden or checked in
	 * onPrepareOptionsMenu show the current state.
	 */
	private Menu optionsMenu() {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * Both the parent item and its submenu entry must exist; a missing one throws
	 * NullPointerException.
	 */
	private boolean checked(int parent, int id) {
		return optionsMenu().findItem(parent).getSubMenu().findItem(id).isChecked();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	// Whether the current time shows after each of the next two blinker periods.
	private String blinks() {
		boolean[] shown = new boolean[2];
		for (int i = 0; i < shown.length; i++) {
			// Moves the main looper's clock on by half a second each time. A time that keeps
			// showing reads [true, true]; one that blinks gives at least one false.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
			shown[i] = visible(R.id.time_current);
		}
		return Arrays.toString(shown);
	}

	/**
	 * Looks the array up by name at run time, for example Audio520077_track_titles for that
	 * screen.
	 */
	private String[] array(String suffix) {
		return app.getResources().getStringArray(
				app.getResources().getIdentifier(name + suffix, "array", app.getPackageName()));
	}

	/**
	 * Reads the AudioActivity preferences file, where the modes are kept; null when the key is
	 * unset.
	 */
	private String prefs(String key) {
		return app.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	private String sharedText() {
		// Each call takes one started activity, which must be an ACTION_SEND; its EXTRA_TEXT is
		// the shared message.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	// Asks for the row's track info and waits until the info dialog shows the expected text in the view.
	private Dialog trackInfo(int position, int id, String expected) throws Exception {
		// The info can arrive from another thread, so the dialog's text is polled until it
		// matches.
		contextItem(position, 6);
		await(() -> {
			Dialog dialog = infoDialog();
			return dialog != null && expected.equals(text(dialog, id));
		});
		return infoDialog();
	}

	// Closes the info dialog with its button and turns the device, so the next request builds a new dialog
	// (Robolectric's showDialog prepares a dialog only when it creates it).
	private void closeAndRecreate() {
		((AlertDialog) infoDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// A recreated screen has new views, so activity is read again from the controller.
		controller.recreate();
		activity = controller.get();
		runServices();
	}

	// Robolectric keeps no managed dialogs across recreation; the test restores one as the framework would.
	private void restoreDialog(int id) {
		activity.showDialog(id);
		runServices();
	}

	/**
	 * Returns the last shown dialog that is still showing and has a title_text view; other dialogs
	 * are skipped.
	 */
	private static Dialog infoDialog() {
		Dialog shown = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
				shown = dialog;
		return shown;
	}

	/**
	 * A hidden view reads as "", so a field the dialog hides compares equal to the empty string.
	 */
	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void trackListComesFromTheArraysOrTheExpandedAndSavedPlaylist() {
		start();
		String[] titles = array("_track_titles");
		String[] types = array("_track_types");
		boolean expandable = false;
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < titles.length; i++) {
			// A feed track is expected to show as the feed's one episode; any other track keeps
			// its array title.
			boolean feed = AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED;
			expandable |= feed;
			expected.append(feed ? "Episode 1" : titles[i]).append('|');
		}
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < adapter().getItemCount(); i++)
			rows.append(((TextView) rowView(i).findViewById(R.id.row_title)).getText()).append('|');
		assertEquals(expected.toString(), rows.toString());
		// Only a screen with a feed track has an expanded and saved playlist file.
		assertEquals(expandable, app.getFileStreamPath(name + "_playlist.json").exists());
	}

	@Test
	public void playbackControlsDriveTheServiceAndFollowItsBroadcasts() {
		start();
		int remote = row(AudioItem.TrackType.REMOTE);
		clickRow(remote);
		AudioService service = audio.get();
		assertTrue(service.isPlaying());
		assertEquals(remote, service.getPlaylist().getCurrentIndex());
		assertEquals(adapter().getItem(remote).title, text(R.id.track_title));
		assertTrue(visible(R.id.pause));
		assertFalse(visible(R.id.play));

		click(R.id.pause);
		assertTrue(service.isPaused());
		assertTrue(visible(R.id.play));
		// The paused time blinks only while the screen is shown.
		controller.pause().stop();
		// Paused and stopped: the time shows in both periods.
		assertEquals("[true, true]", blinks());
		controller.restart().resume();
		runServices();
		// Shown again and still paused, the time blinks.
		assertTrue(blinks().contains("false"));
		click(R.id.play);
		assertTrue(service.isPlaying());
		assertEquals(remote, service.getPlaylist().getCurrentIndex());

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// Fires the listener as from the user, with fromUser true, at 5000 ms, which the screen
		// shows as 0:05.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
		idle();
		assertEquals(5000, service.getCurrentPosition());
		assertEquals("0:05", text(R.id.time_current));

		// next and prev each move one track from the playing one, so the test needs the remote row
		// not to be the last.
		click(R.id.next);
		assertEquals(remote + 1, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(remote, service.getPlaylist().getCurrentIndex());

		menuItem(R.id.stop);
		assertTrue(service.isStopped());
		assertTrue(visible(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(0, seekBar.getProgress());

		// A service error is shown as the title.
		Intent error = new Intent(P + "broadcast.ERROR").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(P + "extra.ERROR_MESSAGE", "Cannot play");
		// Sent straight to the screen's receiver, with no service involved; the message replaces
		// the track title.
		android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(error);
		idle();
		assertEquals("Cannot play", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatFromIndicatorsAndMenusAreKept() {
		start();
		click(R.id.indicator_shuffle);
		// The shuffle indicator both changes the service's playlist and stores SHUFFLE under
		// PLAYLIST_MODE.
		assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getPlaylist().shuffleMode);
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_on));
		menuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));
		assertTrue(checked(R.id.shuffle_mode, R.id.shuffle_mode_off));

		// The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; the first press
		// from OFF stores ONE_TRACK.
		click(R.id.indicator_repeat);
		assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("OFF", prefs("REPEAT_MODE"));
		menuItem(R.id.repeat_mode_single);
		assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_single));

		// A new visit starts in the kept modes.
		controller.pause().stop().destroy();
		// start creates new service instances too, so only the preferences can carry the modes
		// into this visit.
		start();
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
		assertTrue(checked(R.id.repeat_mode, R.id.repeat_mode_single));
	}

	@Test
	public void refreshReexpandsOnlyAnExpandablePlaylist() {
		start();
		// The refresh item is present only for an expandable playlist, known here from the saved
		// file.
		MenuItem refresh = optionsMenu().findItem(R.id.refresh);
		boolean expandable = app.getFileStreamPath(name + "_playlist.json").exists();
		assertEquals(expandable, refresh != null);
		if (expandable) {
			// The file is deleted first, so its return shows that refresh wrote it again.
			app.deleteFile(name + "_playlist.json");
			menuItem(R.id.refresh);
			assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());
			assertEquals("Episode 1", adapter().getItem(row(AudioItem.TrackType.REMOTE)).title);
		}
	}

	@Test
	public void shareFromTheMenuAndFromARow() {
		start();
		int remote = row(AudioItem.TrackType.REMOTE);
		AudioItem item = adapter().getItem(remote);
		// Nothing playing or selected: the app is named.
		menuItem(R.id.share);
		// With nothing playing or selected, the shared text names the app.
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());
		clickRow(remote);
		menuItem(R.id.share);
		// A playing remote track shares its title followed by its uri.
		assertEquals(app.getString(R.string.listening_to, item.title) + " " + item.uri, sharedText());
		// Context group 4 shares that row; a FILE track shares its title alone.
		contextItem(row(AudioItem.TrackType.FILE), 4);
		assertEquals(app.getString(R.string.listening_to, adapter().getItem(row(AudioItem.TrackType.FILE)).title),
				sharedText());
		// A track with neither title nor uri: the app is named.
		AudioItem untitled = adapter().getItem(row(AudioItem.TrackType.FILE));
		// Cleared in place on the adapter's item, which the context entry reads.
		untitled.title = null;
		untitled.uri = null;
		contextItem(row(AudioItem.TrackType.FILE), 4);
		assertEquals(app.getString(R.string.listening_to, app.getString(R.string.app_name)), sharedText());
	}

	@Test
	public void trackInfoForAStreamAndItsErrorPath() throws Exception {
		start();
		int stream = row(AudioItem.TrackType.STREAM);
		AudioItem item = adapter().getItem(stream);
		String bitrate = app.getString(R.string.metadata_bitrate, 128);
		// Expected title text: the item's title, a blank line, then the song text from the stream
		// page.
		Dialog dialog = trackInfo(stream, R.id.title_text,
				item.title + System.lineSeparator() + System.lineSeparator() + "Artist - Song");
		assertTrue(text(dialog, R.id.shoutcast_text).endsWith(bitrate));
		assertEquals(item.description, text(dialog, R.id.description_text));

		// A stream whose page fails shows the item alone, and is not asked again.
		closeAndRecreate();
		// With the page down, only the item's title shows and the page text is empty.
		streamDown = true;
		dialog = trackInfo(stream, R.id.title_text, item.title);
		assertEquals("", text(dialog, R.id.shoutcast_text));
		closeAndRecreate();
		streamDown = false;
		// With the page back, the text stays empty: a stream whose page failed is not asked again.
		dialog = trackInfo(stream, R.id.shoutcast_text, "");
		assertEquals(item.title, text(dialog, R.id.title_text));
	}

	@Test
	public void trackInfoForAFileAndAnAssetWithTheirErrorPaths() throws Exception {
		start();
		int file = row(AudioItem.TrackType.FILE);
		AudioItem item = adapter().getItem(file);
		// Metadata is registered against the same data source the retriever is given for the
		// track's uri.
		DataSource source = DataSource.toDataSource(item.uri);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		Dialog dialog = trackInfo(file, R.id.artist_text, "The Artist");
		assertEquals(item.title, text(dialog, R.id.title_text));
		assertEquals("", text(dialog, R.id.album_text));
		assertEquals("2001", text(dialog, R.id.year_text));

		// Unreadable tags leave artist, album and year blank.
		closeAndRecreate();
		// Every later read of this source throws.
		ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
		dialog = trackInfo(file, R.id.artist_text, "");
		assertEquals("", text(dialog, R.id.year_text));

		// An asset is read from the playlist folder; one that cannot be opened shows the item alone.
		closeAndRecreate();
		int asset = row(AudioItem.TrackType.ASSET);
		item = adapter().getItem(asset);
		dialog = trackInfo(asset, R.id.title_text, item.title);
		assertEquals(item.description, text(dialog, R.id.description_text));
		closeAndRecreate();
		item = adapter().getItem(asset);
		// An asset that cannot be opened: the dialog falls back to the item's own fields, with no
		// tags.
		item.uri = "missing.wav";
		item.description = "gone";
		dialog = trackInfo(asset, R.id.description_text, "gone");
		assertEquals("", text(dialog, R.id.artist_text));
	}

	@Test
	public void trackInfoIsKeptAcrossRecreation() throws Exception {
		start();
		int stream = row(AudioItem.TrackType.STREAM);
		AudioItem item = adapter().getItem(stream);
		String bitrate = app.getString(R.string.metadata_bitrate, 128);
		trackInfo(stream, R.id.title_text, item.title + System.lineSeparator() + System.lineSeparator() + "Artist - Song");
		controller.recreate();
		activity = controller.get();
		runServices();
		// Restored as dialog 2, the info shows the kept stream text without a new fetch.
		restoreDialog(2);
		assertTrue(text(infoDialog(), R.id.shoutcast_text).endsWith(bitrate));

		// A fetch cut off by recreation starts again when its progress dialog comes back.
		closeAndRecreate();
		// Asks for the info without waiting and then recreates the screen, cutting the fetch off.
		activity.onContextItemSelected(entry(stream, 6));
		controller.recreate();
		activity = controller.get();
		restoreDialog(3);
		await(() -> infoDialog() != null && text(infoDialog(), R.id.shoutcast_text).endsWith(bitrate));

		// An asset's fetch comes back before a loaded playlist does: the item is shown.
		closeAndRecreate();
		int asset = row(AudioItem.TrackType.ASSET);
		String title = adapter().getItem(asset).title;
		activity.onContextItemSelected(entry(asset, 6));
		controller.recreate();
		activity = controller.get();
		restoreDialog(3);
		await(() -> infoDialog() != null && title.equals(text(infoDialog(), R.id.title_text)));
	}

	@Test
	public void ringtoneNotificationAndAlarmWithPermissionAndWriteSettingsPaths() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings access is refused first, so the request goes through the system settings
		// screen.
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ERRORED);
		start();
		int asset = row(AudioItem.TrackType.ASSET);

		// Without write-settings access the user is sent to the system screen first.
		contextItem(asset, 3);
		// Accepting the explanation sends the user to the settings screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings;
		// Skips any other activity started for a result until the settings one is found.
		do {
			settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		} while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(settings.getAction()));
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
				AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		// Then storage permission is asked for, and the sound is set once it is granted.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		// The grant is delivered by hand, with the same request code 3 that was asked for.
		host.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		// Only the start intent is checked; SetRingtoneService itself is not run.
		Intent set = host.getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		assertEquals(adapter().getItem(asset).uri,
				((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).uri);
		assertEquals(name, set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));

		// With the permission held it is set at once (the test only looks at what the screen hands the service).
		activity.onContextItemSelected(entry(asset, 2));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION,
				host.getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
		// Group 1 asks for the ringtone type.
		activity.onContextItemSelected(entry(asset, 1));
		assertEquals(RingtoneManager.TYPE_RINGTONE,
				host.getNextStartedService().getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));

		// A live stream is refused; a declined permission sets nothing.
		contextItem(row(AudioItem.TrackType.STREAM), 2);
		// A live stream cannot be set as a sound; only a toast is shown.
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
				ShadowToast.getTextOfLatestToast());
		// Deny the permission and turn the rationale flag on, so the screen shows its explanation
		// dialog; declining that dialog and the permission starts no service.
		host.denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		contextItem(asset, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertNull(host.getNextStartedService());
	}

	@Test
	public void downloadThenPlayBackgroundDownloadCancelClearProgressAndDelete() throws Exception {
		start();
		int remote = row(AudioItem.TrackType.REMOTE);
		AudioItem item = adapter().getItem(remote);
		AudioCacheService cacheService = cache.get();

		// Download then play: once the file is in, the player plays the track of this playlist.
		contextItem(remote, 11);
		// The download runs on another thread; the PLAY start shows that it has finished.
		await(() -> host.peekNextStartedService() != null);
		// Peeked, not taken, so the runServices call below still runs the PLAY.
		Intent play = host.peekNextStartedService();
		assertEquals(P + "audio.action.PLAY", play.getAction());
		assertEquals(remote, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertEquals(screen.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cacheService.getCacheItem(item.uri).status);
		File file = new File(cacheService.getPath(cacheService.getCacheItem(item.uri).fileName));
		assertTrue(file.exists());
		runServices();
		assertEquals(AudioService.State.Playing, audio.get().getState());
		assertEquals(remote, audio.get().getPlaylist().getCurrentIndex());

		// Delete removes the file; a background download brings it back.
		contextItem(remote, 19);
		assertFalse(cacheService.contains(item.uri));
		assertFalse(file.exists());
		// Group 12 downloads in the background: the file comes back, but no service is started.
		contextItem(remote, 12);
		await(() -> cacheService.contains(item.uri)
				&& cacheService.getCacheItem(item.uri).status == CacheItem.CacheStatus.DOWNLOADED);
		assertNull(host.getNextStartedService());
		// On the next visit the cache sync finds the file, with or without a network, and marks it to play.
		controller.pause().stop().restart().resume();
		// Stopping and resuming the screen makes it sync the cache again.
		runServices();
		await(() -> cacheService.getCacheItem(item.uri).autoplay);

		// Clear progress resets the saved position.
		cacheService.setProgress(item.uri, 5000);
		// The position was set directly, so group 18 has a value to reset.
		contextItem(remote, 18);
		assertEquals(0, cacheService.getCacheItem(item.uri).position);

		// Cancel stops a download under way.
		contextItem(remote, 19);
		// The gate holds the server's answer, so the download is still under way when group 13
		// cancels it.
		gate = new CountDownLatch(1);
		contextItem(remote, 12);
		contextItem(remote, 13);
		gate.countDown();
		// Gives the released download time to end before its status is read, which must be NONE
		// rather than DOWNLOADED.
		Thread.sleep(200);
		assertEquals(CacheItem.CacheStatus.NONE, cacheService.getCacheItem(item.uri).status);
	}

	@Test
	public void servicesAreUnboundWhenTheScreenStopsBeforeTheyConnect() {
		Intent intent = launcherIntent();
		hostServices();
		// The screen stops before the main looper runs, so its binds have not connected yet.
		controller = Robolectric.buildActivity(screen, intent).create().start().stop();
		// Nothing is left bound after the stop.
		assertEquals(0, host.getBoundServiceConnections().size());
		controller.restart().resume();
		runServices();
		activity = controller.get();
		// Resuming binds both services again.
		assertEquals(2, host.getBoundServiceConnections().size());
	}

	@Test
	public void upReturnsToTheLauncher() {
		start();
		// Home in the action bar starts the launcher and finishes the screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(AudioLauncher.class.getName(), up.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
