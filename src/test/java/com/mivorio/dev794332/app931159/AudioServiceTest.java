/*
 * Tests AudioService's play, pause, seek, stop, completion and error handling on Robolectric's
 * shadow media player. setUp registers three fake tracks lasting one, two and three minutes, plus
 * a local broadcast receiver that records each broadcast as a short string. Each test sends start
 * commands or calls the service directly, idles the main looper so posted work and broadcasts run,
 * and compares the drained events as one list string. A recorded event is either a state name
 * followed by the player type, or "text:", "pos:", "error:" or "track".
 */
package com.mivorio.dev794332.app931159;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev794332.app931159.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order, written by the receiver and emptied by drain.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        for (int i = 0; i < 3; i++) {
            // Track i lasts 60000 * (i + 1) ms, so track 1 reports the 120000 ms asserted below.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri(i)), new ShadowMediaPlayer.MediaInfo(60000 * (i + 1), 0));
        }
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix so each branch can compare the bare action name.
                String action = intent.getAction().substring((P + "broadcast.").length());
                if (action.equals("STATE_CHANGED")) {
                    // For example, state "Playing" with player type 0 is recorded as "Playing0"; a
                    // missing type would show as -1.
                    events.add(intent.getStringExtra(P + "extra.STATE") + intent.getIntExtra(P + "extra.PLAYER_TYPE", -1));
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("text:" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
                } else if (action.equals("POSITION_CHANGED")) {
                    events.add("pos:" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1));
                } else if (action.equals("ERROR")) {
                    events.add("error:" + intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
                } else {
                    // TRACK_CHANGED is the only action in the filter left for this branch.
                    events.add("track");
                }
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static String uri(int i) {
        return "/music/" + i + ".mp3";
    }

    private static Playlist playlist(String id) {
        Playlist p = new Playlist();
        p.id = id;
        for (int i = 0; i < 3; i++) {
            // Titles are "T" + i, so playing index 1 broadcasts "text:T1".
            p.add(new AudioItem(uri(i), "T" + i, null, AudioItem.TrackType.FILE));
        }
        return p;
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        // A negative index sends no TRACK_INDEX extra, as pause and stop take none.
        if (index >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs the work the service posted to the main looper, so its broadcasts arrive before the
        // next assertion.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Returns the events as "[a, b]" and clears them, so each assertion sees only what the step
     * just before it produced.
     */
    private String drain() {
        shadowOf(getMainLooper()).idle();
        String s = events.toString();
        events.clear();
        return s;
    }

    private int index() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void playsPausesResumesSeeksAndStops() {
        ServiceBinder binder = (ServiceBinder) service.onBind(new Intent(P + "audio.action.START"));
        // The binder keeps a reference back to the service instance.
        assertSame(service, binder.serviceReference.get());
        assertEquals(P + "audio.action.PLAY", service.getPlayAction());

        service.setPlaylist(playlist("a"));
        send(service.getPlayAction(), 1);
        // Playing a track sends its title, a track change, then Preparing and Playing.
        assertEquals("[text:T1, track, Preparing0, Playing0]", drain());
        assertEquals(120000, service.getDuration());

        service.seekTo(5000);
        // A seek sends only a position event, with no change of state.
        assertEquals("[pos:5000]", drain());
        assertEquals(5000, service.getCurrentPosition());

        send(service.getPauseAction(), -1);
        assertEquals("[Paused0]", drain());
        send(service.getPlayAction(), 1);
        // Resuming after a pause gives only Playing and keeps position 5000, so the track was not
        // prepared again.
        assertEquals("[Playing0]", drain());
        assertEquals(5000, service.getCurrentPosition());

        send(service.getStopAction(), -1);
        assertEquals("[Stopped0]", drain());
        // After a stop, position and duration both read -1.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void completionAdvancesUnderRepeatModesAndStopsAfterTheLastTrack() {
        service.setPlaylist(playlist("a"));
        send(service.getPlayAction(), 1);
        drain();
        // Completion of track 1 moves on to track 2 and starts it.
        shadowOf(service.player).invokeCompletionListener();
        assertEquals("[text:T2, track, Preparing0, Playing0]", drain());

        shadowOf(service.player).invokeCompletionListener();
        // Completion of the last track in the default mode stops playback and sets the current
        // index to -1.
        assertEquals("[Stopped0]", drain());
        assertEquals(-1, index());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK, completion keeps index 2; under ALL_TRACKS the next completion wraps
        // from the last track to 0 and playback continues.
        send(service.getPlayAction(), 2);
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, index());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        shadowOf(service.player).invokeCompletionListener();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, index());
        assertEquals(AudioService.State.Playing, service.getState());
    }

    @Test
    public void playerErrorsStopAndReachTheErrorBroadcast() {
        service.setPlaylist(playlist("a"));
        send(service.getPlayAction(), 0);
        drain();
        // The error message has the form "<uri>: player error what/extra", here built from what 1
        // and extra -1004.
        shadowOf(service.player).invokeErrorListener(1, -1004);
        assertEquals("[Stopped0, error:" + uri(0) + ": player error 1/-1004]", drain());

        // The shadow player throws this exception when track 1's data source is set, and its
        // message becomes the error text after the uri.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri(1)), new IOException("unreadable"));
        send(service.getPlayAction(), 1);
        // The title and track events still come first, then Stopped and the error, with no
        // Preparing.
        assertEquals("[text:T1, track, Stopped0, error:" + uri(1) + ": unreadable]", drain());
    }

    @Test
    public void playOnLoadPlaysTheTrackOnceItsPlaylistIsLoadedOrAtOnceWhenHeld() throws Exception {
        String file = "Audio496080_playlist.json";
        // The saved playlist has the id the play intent names, so the load triggered below can
        // find it.
        new Playlist.PlaylistStore(playlist("p496080")).save(app, file);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 2);
        play.putExtra(P + "extra.PLAYLIST_ID", "p496080");
        play.putExtra(P + "extra.TITLE", "Downloaded");
        // The service has to start this load intent when it does not hold playlist p496080; the
        // test later takes it from the started services.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, IdGenerator.next(),
                Audio496080_PlaylistManager.createLoadIntent(app, file), 0));
        service.onStartCommand(play, 0, 1);
        // Until the playlist loads, only the TITLE extra is broadcast as the now-playing text.
        assertEquals("[text:Downloaded]", drain());

        // Another playlist's load plays nothing.
        AudioService.onPlaylistLoaded(playlist("other"));
        // A loaded callback for another playlist id must not start playback.
        assertEquals("[]", drain());

        Intent load = shadowOf(app).getNextStartedService();
        // Runs the manager's handler by hand; its loaded playlist reaches the service, which then
        // plays index 2.
        Robolectric.buildIntentService(Audio496080_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals("[text:T2, track, Preparing0, Playing0]", drain());
        assertEquals("p496080", service.getPlaylist().id);
        assertEquals(2, index());

        // The playlist the service holds plays at once, with no reload.
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        service.onStartCommand(play, 0, 2);
        assertEquals("[text:T0, track, Preparing0, Playing0]", drain());
        // No load intent was started this time.
        assertNull(shadowOf(app).getNextStartedService());

        // setResumeEnabled(false), as the screens call it before their own play requests, disarms it.
        service.setPlaylist(playlist("other"));
        // With another playlist held, the request starts a load again, but calling
        // setResumeEnabled(false) before the load completes means only the TITLE text is
        // broadcast.
        service.onStartCommand(play, 0, 3);
        service.setResumeEnabled(false);
        load = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(Audio496080_PlaylistManager.class, load).create().get().onHandleIntent(load);
        assertEquals("[text:Downloaded]", drain());
    }
}
