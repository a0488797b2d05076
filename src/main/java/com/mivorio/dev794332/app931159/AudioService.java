/*
 * Plays a playlist's tracks one MediaPlayer at a time and reports every change to the screens
 * through local broadcasts. onStartCommand turns the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions
 * into play, pause, stop and playlist moves, each ending in playTrack or stop. playTrack prepares
 * asynchronously, and onPrepared starts playback. onCompletion advances the playlist
 * automatically, and onError stops with an error broadcast. A PLAY for a playlist the service does
 * not hold records a pending resume and fires the load intent. The static onPlaylistLoaded later
 * hands the loaded playlist to the running instance on the main thread.
 */
package com.mivorio.dev794332.app931159;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with a MediaPlayer. Screens bind to it (START), send it the play, pause,
 * stop, next and previous actions, and follow it through local broadcasts. A PLAY that carries
 * extra.PLAYLIST_LOAD_INTENT for a playlist the service does not hold (extra.PLAYLIST_ID) first has the playlist
 * reloaded, and plays extra.TRACK_INDEX once it is loaded; from the playlist it holds, it plays that track at once.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Moves from Stopped to Preparing in playTrack, to Playing in onPrepared, between Playing and
     * Paused through pause and play, and back to Stopped through stop or fail.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev794332.app931159.";
    private static final String ACTION_PREFIX = PREFIX + "audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    // The running service, for the playlist managers' static calls. Only touched on the main thread.
    private static AudioService instance;

    /** The track that play-on-load starts once its playlist is loaded. */
    public int startPosition;
    /**
     * Set with resumePlaylistId and startPosition while a play-on-load waits. It is cleared when
     * the matching playlist arrives, when the load intent cannot be sent, or by
     * setResumeEnabled(false).
     */
    private boolean resumeEnabled;
    private String resumePlaylistId;

    private Playlist playlist;
    /**
     * Used only while no playlist is held. Once a playlist is set, the playlist's own repeatMode
     * is read instead.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private State state = State.Stopped;
    private String nowPlayingText;
    /**
     * A fresh player for each track. It is null after releasePlayer.
     */
    MediaPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // A newer instance may already have replaced this one, so only a matching reference is
        // cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent counts as no action and falls through to START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The playlist is reloaded when none is held, when the held one has no id, or when its
            // id differs from the extra. Holding "a" with an extra of "b", or of null, reloads; an
            // extra of "a" plays at once.
            if (loadIntent != null && (playlist == null || playlist.id == null
                    || !playlist.id.equals(intent.getStringExtra(EXTRA_PLAYLIST_ID)))) {
                playOnLoad(loadIntent, intent);
            } else {
                // -1 means no index was sent; play treats it as resume or as the current track.
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // A manual next on the last track without ALL_TRACKS stays on that track, so
                // playTrack restarts it.
                playlist.next(Playlist.AdvanceType.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Previous on the first track stays there, so the first track restarts.
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /** Has the playlist reloaded from its file; onPlaylistLoaded then plays the track the intent names. */
    private void playOnLoad(PendingIntent loadIntent, Intent intent) {
        // Unlike play, a missing index defaults here to the first track.
        startPosition = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        resumePlaylistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        resumeEnabled = true;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            // The title is shown while the load is still running.
            setNowPlayingText(title);
        }
        try {
            // The load runs elsewhere; playback starts only when onPlaylistLoaded arrives with the
            // matching id.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            resumeEnabled = false;
            sendError(e.getMessage());
        }
    }

    /** Resumes a paused track when the index is that track's (or -1), and otherwise plays the track at index. */
    private void play(int index) {
        // Paused on track 2: a PLAY with 2 or -1 resumes, while 3 starts track 3 fresh. When not
        // paused, -1 plays the current track, or track 0 when the current index is -1.
        if (state == State.Paused && (index == -1 || playlist != null && playlist.isCurrentIndex(index))) {
            player.start();
            setState(State.Playing);
        } else if (playlist != null) {
            playTrack(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void playTrack(int index) {
        // getItem is null for any invalid index. An automatic next past the end sets the index to
        // -1, which stops the service here.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        // The index is set before preparing, so onError's getCurrentItem names this track.
        playlist.setCurrentIndex(index);
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // An empty or null title falls back to the uri.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        try {
            if (item.isAsset()) {
                // An asset path is relative to the playlist folder: folder "Audio3" with uri
                // "a.mp3" gives "Audio3/a.mp3".
                String path = playlist.folder == null || playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri;
                // MediaPlayer allows the descriptor to be closed once setDataSource returns, so
                // try-with-resources closes it right away.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is broadcast before prepareAsync, so it always comes before onPrepared's
            // Playing.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item.uri + ": " + e.getMessage());
        }
    }

    private void pause() {
        // A pause while Preparing or Stopped is ignored.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // This ends the started state; a bound service keeps running until its clients unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // Stopping first means screens receive Stopped before the error.
        stop();
        sendError(message);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(State.Playing);
    }

    /** Moves on as the playlist's repeat and shuffle modes say, and stops after the last track. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        // With ONE_TRACK the index stays put and the same track replays. Past the last track
        // without repeat, the index becomes -1 and playTrack stops.
        playlist.next(Playlist.AdvanceType.AUTOMATIC);
        playTrack(playlist.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = getCurrentItem();
        fail((item != null ? item.uri : "") + ": player error " + what + "/" + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // 0 is PlayerType.STREAM's ordinal.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    // The screens' filters carry CATEGORY_DEFAULT, so every broadcast does too.
    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** True while the current track comes from the network rather than from a file. */
    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return !isStopped() && item != null && item.isRemote();
    }

    /** True while a track is loaded in the player, so its duration and position are known. */
    public boolean isPrepared() {
        // Only Playing and Paused have a prepared player; other states report -1 for duration and
        // position.
        return state == State.Playing || state == State.Paused;
    }

    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int ms) {
        // A seek before preparation is dropped without a broadcast.
        if (isPrepared()) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode is also kept on the service, so it still applies while no playlist is held.
        this.repeatMode = repeatMode;
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, shuffle always reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** false cancels a pending play-on-load. */
    public void setResumeEnabled(boolean enabled) {
        resumeEnabled = enabled;
    }

    /** Called by the playlist managers on their worker thread after a fresh load, with or without a service. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // The loaders call this on a worker thread, so the work is posted to the main thread,
        // where instance and the resume fields are read.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Playback starts only when a resume is pending and the loaded id equals
                // resumePlaylistId. A load with another id is ignored.
                if (service != null && service.resumeEnabled && loaded != null
                        && loaded.id != null && loaded.id.equals(service.resumePlaylistId)) {
                    // Cleared first, so a second load of the same playlist does not restart
                    // playback.
                    service.resumeEnabled = false;
                    service.setPlaylist(loaded);
                    service.playTrack(service.startPosition);
                }
            }
        });
    }

    /** Called by the playlist managers after an expansion, with the playlist as it was before. */
    public static void onPlaylistExpanded(Playlist beforeExpansion) {
    }
}
