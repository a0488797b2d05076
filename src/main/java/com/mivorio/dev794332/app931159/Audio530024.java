/*
 * An activity that lists audio tracks, controls playback through a bound AudioService and keeps
 * per-track cache status in step with AudioCacheService. The playlist is either built directly
 * from four parallel resource arrays or requested from the Audio530024_PlaylistManager service.
 * That service answers with local broadcasts, which PlaylistManagerReceiver turns into the
 * activity's playlist and hands on to the audio service. onStart binds both services and registers
 * three receivers, and onStop undoes all of this, so every listener and connection lives only
 * while the activity is visible. Each row's context menu can set the track as a ringtone,
 * notification or alarm sound after a WRITE_SETTINGS and storage-permission chain, share it, or
 * open a track-info dialog filled by background metadata tasks. Shuffle and repeat modes are
 * stored in shared preferences and applied to both the local playlist and the service's playlist.
 */
package com.mivorio.dev794332.app931159;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons, and as both the item-click and
 * context-menu listener handed to PlaylistAdapter. Row taps therefore arrive in onItemClick and
 * long-press menus in onCreateItemContextMenu.
 */
public class Audio530024 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{    
    private static boolean sResumeEnabled = true;

    /**
     * Determines the parent (i.e. back-navigation) activity.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();
    
    /**
     * App ID.
     */
    int appNameId = -1;

    /**
     * Type and track number of the item waiting for a permission.
     */
    private int pendingType = -1;
    /**
     * pendingType and pendingItemId carry a context-menu request across the permission dialogs,
     * and -1 in both means nothing is pending. A granted check, a permission result, a dialog
     * cancel and a refused settings grant each reset both fields.
     */
    private int pendingItemId = -1;

    /**
     * True if the playlist has to be expanded by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * True while the activity is being recreated for a configuration change.
     */
    private boolean retainingInstance;

    /**
     * Created in onCreate and dereferenced without a null check in playTrack, updatePlaybackUi,
     * the receivers and CacheUpdateTask, so all of these rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    /**
     * Restores the list position that savePrefs stores under listIndex; updateAdapter scrolls to
     * that stored index.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * True if we'll start playing the first track automatically.
     */
    private boolean pendingAutoPlay;

    /**
     * Our background downloader for metadata.
     */
    MetadataLoadTask metadataTask;
    
    /**
     * Dialogs controlled by this activity.
     */
    static final int DIALOG_TRACK_DESCRIPTION = 2, DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * Keep the url of the last stream whose status page wasn't valid for metadata.
     */
    volatile String lastBadStreamUrl;
    
    /**
     * The menu item that displays the "refresh" control.
     */
    private MenuItem refreshItem;

    /**
     * If the refresh menu item is not ready, this flag lets us know we
     * need to show it when it is.
     */
    private boolean startProgressWhenReady;

    /**
     * Flag, set if we need to find and save the menu item that displays the
     * "refresh" control.
     */
    private boolean needRefreshAction;

    /**
     * Flag for showing the Track Description.
     */
    boolean showingTrackInfo;
    
    /**
     * Information for the track to show the description of.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it only while
     * the dialog is showing, onPrepareDialog reapplies it with a posted scrollTo, and
     * showTrackInfo resets it to 0 for each new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, read by onPrepareDialog and
     * round-tripped through the saved-state bundle, so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null only between choosing the info action
     * and the lookup finishing or failing, and it is parcelled into the saved state so the lookup
     * restarts after recreation.
     */
    AudioItem trackInfoItem;
    
    /**
     * The three receiver fields also serve as registration flags: onStart registers a receiver
     * only while its field is null, and onStop unregisters it and sets the field back to null, so
     * a receiver is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects, and cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The activity's own playlist. The audio service may hold a separate instance of the same
     * list, and isSamePlaylist decides whether the two are treated as one.
     */
    private Playlist playlist;
    private RefreshTask refreshTask;
    /**
     * All three receivers are registered through this local broadcast manager, so they only see
     * broadcasts sent within the app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the cache connection is made. While it is null, the context-menu download and
     * delete actions send start intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;

    /**
     * This is true when the cache service is connected.
     */
    private boolean cacheBound;

    /**
     * Null until the bound service connects and again after onDestroy. Callers either check it
     * directly or go through isPlayingPlaylist, which returns false while it is null.
     */
    private AudioService audioService;
    /**
     * The last text passed to setTitleText. It is saved in the bundle, and it is compared with the
     * no_track string to decide whether a later update may replace the title.
     */
    private String statusText;

    /**
     * The receiver for the set ringtone service results.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * The type of the player currently in use.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    /**
     * Toast used for the shuffle and repeat messages.
     */
    private Toast toast = null;
    
    /**
     * Colors of the controls, which depend on the theme.
     */
    private int activeColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * Starts equal to activeColor and is then derived from it by applyTheme. It tints the shuffle
     * and repeat icons while those modes are off.
     */
    private int inactiveColor = ThemeUtils.DEFAULT_COLOR;
    /**
     * The last usable swatch from onToolbarSwatchReady, painted as the background of the music
     * controls.
     */
    private int toolbarSwatch;

    /**
     * serviceBound becomes true in onServiceConnected, and bindPending becomes true whenever
     * bindService is called. onStart binds only when both are false. bindPending is cleared only
     * in onStop, so once a connection is made both flags can be true together.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Allow setting file as ringtone?
     */
    private boolean enableRingtone = true;

    /**
     * Allow setting file as notification sound?
     */
    private boolean enableNotificationSound = true;

    /**
     * Allow setting file as alarm sound?
     */
    private boolean enableAlarmSound = true;

    /**
     * Allow sharing file?
     */
    private boolean enableShare = true;

    /**
     * Show the share action in the options menu?
     */
    private boolean enableShareMenu = true;

    /**
     * Toggled to make the current time blink.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on the main thread. showTrackInfo and the metadata error paths
     * post to it, so dialog work runs on the UI thread even when a background task delivers the
     * result.
     */
    private final Handler handler = new Handler();

    /**
     * The current display rotation.
     */
    private int displayRotation = -1;

    /**
     * The playback views are looked up lazily and cached. onStop clears titleView and seekBar so
     * they are looked up again after a restart.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    /**
     * If this is not -1, then we will start this track. It comes from the Intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Blinks the current time while playback is paused.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        // Each run flips blinkOn, so successive ticks alternate the current time between visible
        // and invisible. stopBlink stops the ticks and leaves the time visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The toggle happens only once the time view exists, so the first tick after the
                // view is found shows it as invisible.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * A runnable to update the seek bar as the track progresses.
     */
    private Runnable progressRunnable = new Runnable() {
        // Keeps the seek bar and current time moving while a track plays.
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                // getCurrentPosition returns -1 when no position is available, and the time text
                // then falls back to 0:00.
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                // Reschedules itself once a second only while the service reports playing, so
                // pausing or stopping ends the loop. updatePlaybackUi starts it again on Playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Defers to the shared static checker with a fixed key and returns its answer unchanged.
        if (sParentChecker.isReachable(this, "material")) {
            return true;
        }
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities for back navigation come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio530024_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        boolean restoringTrackInfo = false;
        // super.onCreate runs first, presumably so the superclass can set the content view, which
        // the findViewById calls below depend on.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio530024_activity_title);
        // The music_controls stub is replaced by the controls layout. With NO_ID as the inflated
        // id, the inflated root keeps whatever id its own layout gives it. When the stub is
        // absent, the controls are expected to be in the layout already.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is optional: a missing button is simply not wired, and the later lookups
        // tolerate null.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size, which lets it skip a relayout of the parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        //set up the layout manager for the RecyclerView
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The app-name resource id is resolved once and reused when building share text.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }
        // Every key read here must match the key written in onSaveInstanceState. The keys are used
        // exactly as they stand.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Restoring an open or pending track-info dialog later forces the playlist load to
            // ignore the cached copy.
            restoringTrackInfo = showingTrackInfo || (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is shown right away, so the title survives rotation before
            // the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is -1 when the launching intent has no such extra. A value of 0 or
            // more is played once the playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // When the manager is already loading or expanding, the playlist arrives later through
        // PlaylistManagerReceiver, so it is not rebuilt here.
        pendingAutoPlay = false;
        if (!Audio530024_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio530024_track_types,
                    R.array.Audio530024_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day, so the cached playlist file is
                // accepted if it is at most a day old. A max age of 0 forces the manager to treat
                // the cache as stale.
                loadPlaylist(showingTrackInfo || restoringTrackInfo ? 0L : 86400000L);
            } else {
                // Without expansion, the playlist is built synchronously from the files, titles,
                // descriptions and types arrays. It uses the shuffle and repeat modes from
                // preferences, and its id is the class name, the same id expandPlaylist gives its
                // builder.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio530024/playlist_931159_794332_530024";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio530024_track_files,
                        R.array.Audio530024_track_titles,
                        R.array.Audio530024_track_descriptions,
                        R.array.Audio530024_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                // updateAdapter also handles any pending autoplay, though only once the audio
                // service is connected.
                updateAdapter();
            }
        }
        else {
            // Without saved state the expandable flag has not been restored, so it is recomputed.
            // needRefreshAction follows it, so the refresh menu item is kept only for expandable
            // lists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio530024_track_types,
                                        R.array.Audio530024_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio530024_PlaylistManager.isExpanding(this)) {
                // If the options menu does not exist yet, showRefresh only records the request,
                // and onCreateOptionsMenu replays it.
                showRefresh();
            }
        }
        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // Initialize the rotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyTheme take its colors from the toolbar theme.
        applyTheme(-1);
    }

    /**
     * Applies the control colors, either from the toolbar theme or from the given color.
     * @param themeColor The color we're changing to, or -1 to use the theme.
     */
    private void applyTheme(int themeColor)
    {
        // -1 means the colors come from the toolbar theme. Since -1 as an int is 0xFFFFFFFF,
        // passing opaque white also takes this path. If the theme attribute does not resolve (0),
        // activeColor keeps its previous value, which is initially DEFAULT_COLOR.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Resources.Theme theme = ThemeUtils.createTheme(this, toolbarTheme);
                activeColor = ThemeUtils.getForegroundColor(theme);
            }
        }
        else {
            activeColor = themeColor;
        }
        
        // The inactive color defaults to the active one and is replaced by the theme's inactive
        // variant only when the toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme theme = ThemeUtils.createTheme(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(theme, activeColor);
        }
        // Play, pause, previous, next, title and both times get the active color. Shuffle and
        // repeat start inactive, and updateShuffleIcon and updateRepeatIcon later retint them for
        // the current mode.
        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) tv.setTextColor(activeColor);
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) tv.setTextColor(activeColor);
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) tv.setTextColor(activeColor);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int themeColor)
    {
        // A swatch of -1 means none is available, so the controls keep their background and only
        // the colors are reapplied.
        if (toolbarSwatch != -1)
        {
            this.toolbarSwatch = toolbarSwatch;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(this.toolbarSwatch);
        }
        // themeColor may be -1, in which case applyTheme falls back to the toolbar theme.
        applyTheme(themeColor);
    }
    
    private static String getEventKey() {
        // "Audio".toLowerCase() gives "audio", so the key is always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds to the AudioService and registers the receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start, so a preference change takes effect when
        // the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding only when neither flag is set prevents a second bind while a connection is live
        // or still pending.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            // The explicit intent carries the START action and player type 0. BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent intent = new Intent("com.mivorio.dev794332.app931159.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound comes from bindService's return value. A failed bind leaves it false, so
            // the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Registers for state, now-playing text, position, track and error broadcasts from the
        // audio service. AudioServiceReceiver ignores all of them unless the service is playing
        // this activity's playlist.
        if (audioServiceReceiver == null)
        {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Registers for the results of SetRingtoneService, which setRingtone starts.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        
        if (playlistManagerReceiver == null) {
            // Registers for the playlist manager's loaded, not-loaded, saved, expanded and error
            // replies to loadPlaylist, savePlaylist and expandPlaylist.
            final IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        
        // Before the service connects this shows the idle state, with a disabled seek bar and
        // no_track. onServiceConnected calls it again with real values.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. AdHelper.refresh runs first so the
        // ad is refreshed regardless of the playlist status.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                Audio530024_PlaylistManager.getStatus(this);
            // An EXPANDED status re-runs the expansion, while SAVED reloads the saved file with
            // the one-day maximum age. Any other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and playback state are written on every pause, so they survive even
        // if the process is killed while stopped.
        savePrefs();
        // retainingInstance stays true only from onRetainCustomNonConfigurationInstance until the
        // next pause.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * An empty override, so the superclass's onUserLeaveHint is not called for this activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        // The paused-time blink stops with the screen; the player connection starts it again.
        stopBlink();
        // The playlist is saved on stop only when it is expandable, and only while the manager is
        // neither saving nor expanding.
        if (playlistExpandable
                && !Audio530024_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            // Passing true lets the cache task be interrupted. Its loops also check isCancelled
            // and stop early.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // A bind still pending at stop is undone as well as a connected one.
        if (serviceBound || bindPending) {
            // unbindService is called once for both cases, and both flags are cleared so the next
            // onStart binds again.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            // Unbinding does not trigger onServiceDisconnected, so the flag is cleared here
            // directly.
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and set back to null, which lets onStart register a fresh
        // one.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are dropped so the next updatePlaybackUi or setTitleText looks them up again
        // after the activity returns.
        titleView = null;
        seekBar = null;

        // Collapses the refresh indicator and clears the deferred request, so a menu rebuilt after
        // a restart does not show progress unless showRefresh is called again.
        hideRefresh();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any metadata lookup still running so it does not post dialog work to an activity
        // being torn down. The service itself was already unbound in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change before delegating
        // to the superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending track is parcelled only while a lookup is in flight. onCreate then restores
        // it, and the wait dialog restarts the lookup.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing. Otherwise the last
        // stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The info strings are saved even when null. Bundle.getString later returns null for them,
        // and onPrepareDialog treats null like empty.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // The service instance comes from the binder's serviceReference, so this cast relies
            // on AudioService returning a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            // Refreshes the seek bar and buttons now that the service can be queried.
            updatePlaybackUi();
            // If the service is paused on this activity's playlist, the blinking that onStop
            // stopped is started again.
            if (audioService != null && isPlayingPlaylist()) {
                AudioService.State playerState = audioService.getState();
                if (playerState == AudioService.State.Paused) {
                    if (blinker != null) blinker.start();
                }
            }
            // Reconciles the two playlists. If the service already holds a non-empty list that
            // matches, the activity adopts the service's instance so both share one current index.
            // If the service's list is empty, it receives the activity's list. A non-empty,
            // different service list is left untouched.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = false;
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist) {
                        playlist = servicePlaylist;
                        // startPosition 0 and resume disabled make the next play start at the
                        // beginning of the track instead of a remembered position.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }
                
                // An explicit AutoPlayTrack from the intent takes precedence over pendingAutoPlay,
                // and both are cleared after one play. For example, AutoPlayTrack 3 plays track 3
                // and resets the field to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The icons are refreshed from the stored modes after the service connects.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared, and audioService is kept, so later calls may still
            // reach the old instance until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            // The cache service instance is taken from the binder in the same way as the audio
            // service.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheBound = true;
            // Selects "audio_cache.dat" as the working file, then loads "Audio530024_cache.dat" if
            // it is available. The file names are used as they stand.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadIfAvailable("Audio530024_cache.dat");
            // activity must be set before execute, because doInBackground dereferences it without
            // a null check.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio530024.this;
            cacheUpdateTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clears only the bound flag and refreshTask. cacheService keeps its last value.
            refreshTask = null;
        }
    };

    private void expandPlaylist() {
        // Asks the manager service to rebuild the playlist from the resource arrays, save it to
        // the JSON file and reply with PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.action.EXPAND",
                null, 
                getApplicationContext(),
                Audio530024_PlaylistManager.class);
        // The manager receives a playlist built with only path, modes and id through the static
        // setter. The resource ids sent below tell it where the tracks come from.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio530024/playlist_931159_794332_530024";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        // The current playlist must be set before startService, since the manager reads it when it
        // handles the intent.
        Audio530024_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra(
                "com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio530024_track_files);
        intent.putExtra(
                "com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio530024_track_titles);
        intent.putExtra(
                "com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio530024_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio530024_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the load intent in the
        // context menu, so all of them read and write the one file.
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME",
                "Audio530024_playlist.json");
        // SAVE_AFTER_EXPANDING lets the manager write the file itself. This is why the
        // PLAYLIST_EXPANDED branch does not call savePlaylist.
        intent.putExtra(
                "com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The refresh indicator stays visible until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // hides it.
        showRefresh();
    }

    /**
     * Create the playlist adapter and associate it with the RecyclerView.
     * This also plays a pending track when the audio service is connected.
     */
    private void updateAdapter() {
        // Without a RecyclerView, nothing is updated and any pending autoplay stays pending.
        if (recyclerView == null) return;
        // The first call creates the adapter with this activity as its context, click listener and
        // context-menu listener. Later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio530024));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        
        // Scrolls to the index that savePrefs stored in the activity's private preferences, which
        // is 0 when nothing was stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay starts only if the service is stopped, or paused on a different playlist. For
        // example, with the service paused on this same playlist, AutoPlayTrack is cleared without
        // playing so the paused track is left alone.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending, the method returns and pendingAutoPlay is left as it is.
                return;
            }
            // Reached only after one of the autoplay branches, so a pending start is consumed even
            // when it was skipped because the service was busy.
            pendingAutoPlay = false;
        }            
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Play the track at a particular position.
     * @param position
     */
    private void playTrack(int position) {
        // The local current index moves even when no service is connected, so the row is marked as
        // current right away.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter. A missing adapter or item, or no service, skips
        // playback without any message.
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            // The service gets the activity's playlist and starts from position 0 with resume
            // disabled, before the play intent names the track index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumeEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio530024.this, audioService.getClass());
            intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing titleView lets updatePlaybackUi replace the title, because its check treats
            // a null view as no title shown.
            titleView = null;
            // If the service is not bound yet, the same play intent is also used to bind.
            // onServiceConnected then updates the UI.
            if (!serviceBound)
            {
                bindPending = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }
    
    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes are kept in this named file, separate from the activity-private
        // preferences used for list position.
        return getSharedPreferences("com.mivorio.dev794332.app931159.AudioActivity", MODE_PRIVATE);
    }
    
    private void setRepeatMode(final Playlist.RepeatMode mode, final String text)
    {
        if (audioService != null) {
            // The mode is applied to the service, the local playlist, the icon and the stored
            // preference, in that order.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously on the UI thread, so the new mode is stored before
                // the toast appears.
                edit.commit();
            }
        }
        // Menu selections pass null text, so only the repeat button shows a toast.
        showToast(text);
    }
    
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String text)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Turning shuffle on reorders the local playlist at once. Turning it off only changes
            // the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When the service holds its own playlist, it gets the same mode. It is shuffled only if
        // hasSameOrder reports that it does not already match the local order.
        Playlist servicePlaylist = (this.audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if ((playlist != null) && servicePlaylist.hasSameOrder(playlist)) {
                    shuffle = false;
                }
                if (shuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // The mode is stored under PLAYLIST_MODE by name, and getShuffleMode reads it back
                // with valueOf.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        showToast(text);
    }

    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // The stored name defaults to OFF. valueOf throws if the stored text is not a RepeatMode
        // constant, and the fallback chain below runs only when prefs is null.
        Playlist.RepeatMode repeatMode =
            prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * The saved preference wins; valueOf throws if the stored name is not a ShuffleMode constant,
     * and the fallbacks apply only when prefs is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode =
            prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private void savePrefs() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and current index are stored only when a playlist
                        // exists. The list index is stored either way.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // When enabled, the share item is pinned to the action bar with the share icon. Otherwise
        // it is removed from the menu.
        if (enableShareMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A showRefresh that was deferred
        // before the menu existed is replayed here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefresh();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                // Every shuffle mode other than SEQUENTIAL checks the "on" radio item.
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkedItemId = (mode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem radioItem = submenu.findItem(checkedItemId);
                if (radioItem != null) radioItem.setChecked(true);
            }
        }
        
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                // OFF, and any mode not listed in the switch, checks the "off" radio item.
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                            
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem radioItem = submenu.findItem(checkedItemId);
                if (radioItem != null) radioItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // When the service is prepared, the share text is built from its now-playing text. For
            // a remote item the URI is appended: "X" gives listening_to("X") + " " + uri. If the
            // service is not prepared, the playlist's current item is described instead.
            case R.id.share:
            {
                String shareText = "";
                if ((audioService != null) &&
                        audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // A now-playing text that equals no_track is not shared.
                    if (nowPlaying != null &&
                            nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)) ) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                // With nothing else to share, the text falls back to listening_to with the app's
                // name.
                if (shareText.length() == 0) {
                    shareText = getString(
                            R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
                
            case R.id.refresh:
                // The scroll position is stored before expansion replaces the playlist, so
                // updateAdapter can scroll back to it.
                savePrefs();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
                
            case R.id.stop:
            {
                // Sends the stop action without checking whether the service is playing this
                // activity's playlist.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio530024.this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false; // do onPrepareMenu.
                break;
            }
            
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false; // do onPrepareMenu.
                break;
            }
            
            // The repeat items count as handled only when a playlist exists. Otherwise the
            // superclass gets the selection.
            case R.id.repeat_mode_single:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            
            case R.id.repeat_mode_all:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            
            case R.id.repeat_mode_off:
            {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            
            // Always shows the no_current_track message, whatever the playlist state.
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            default:
                break;
        }
        // The superclass sees the item only when no case above handled it.
        return handled || super.onOptionsItemSelected(item);
    }
    
    private boolean isPlayingPlaylist() {
        boolean same = false;
        // False while the service or playlist is missing. Otherwise the result is whether the
        // service's list is the same playlist.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            same = playlist.isSamePlaylist(servicePlaylist);
        }
        return same;
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position)
    {
        // A menu is built only for a valid playlist position. An invalid one leaves the menu
        // empty.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group ids identify the action in onContextItemSelected, and the item id carries
                // the playlist index, so position must stay a valid playlist position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A position whose item is null gets the generic header and no info entry, but
                // still gets the enabled set-as and share entries.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Groups 1, 2 and 3 map to ringtone, notification and alarm, and group 4 to share. The
            // ringtone entry appears only on devices with telephony.
            if (enableRingtone && hasPhone()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (enableNotificationSound) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (enableAlarmSound) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (enableShare) menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        Intent intent = null;
        int id = menuItem.getItemId();
        // An item id of -1 cannot be a playlist index, so it is passed to the superclass.
        if (id == -1) return super.onContextItemSelected(menuItem);
        int groupId = menuItem.getGroupId();
        // Group 6 stores the track and shows the wait dialog. onPrepareDialog then starts the
        // metadata lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(id);
                if (item != null) {
                    item.type.isLiveStream();
                    trackInfoItem = item;
                    showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
            {
                if (!enableRingtone) break;
                // On API 23 and later, WRITE_SETTINGS must be granted through system settings
                // first. onActivityResult then resumes with checkPermissionAndSet.
                if (canWriteSettings()) {
                    checkPermissionAndSet(1, id);
                } else {
                    requestWriteSettingsFor(1, id);
                }
                break;
            }
            case 2:
            {
                if (!enableNotificationSound) break;
                if (canWriteSettings()) {
                    checkPermissionAndSet(2, id);
                } else {
                    requestWriteSettingsFor(2, id);
                }
                break;
            }
            case 3:
            {
                if (!enableAlarmSound) break;
                if (canWriteSettings()) {
                    checkPermissionAndSet(3, id);
                } else {
                    requestWriteSettingsFor(3, id);
                }
                break;
            }
            case 4:
            {
                if (!enableShare) break;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(id);
                    if (item != null) {
                        // describeItem returns an empty string only when the item has neither
                        // title nor URI, and the app-name text is used instead.
                        String shareText = describeItem(item);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppInfo.getAppName(this,
                                    appNameId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) startActivity(intent);
                break;
            }

            // Groups 11 to 19 are handled in this nested switch. Any other group goes to the
            // superclass.
            default:
            {
                switch (groupId) {
                    case 11:
                    {
                        // Group 11 queues a download that starts playback once it finishes. Live
                        // streams and items that are not downloadable are skipped without a
                        // message.
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Fresh request ids from IdGenerator keep each PendingIntent
                                // distinct. PendingIntents with the same request code and an equal
                                // intent would otherwise be merged into one.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = item.title;
                                Intent startPlayIntent = new Intent("com.mivorio.dev794332.app931159.audio.action.PLAY",
                                        null, this, AudioService.class);
                                startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", id);
                                startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                                // Besides the track index and player type, the PLAY intent carries
                                // the playlist id, the manager's action prefix and the title when
                                // one exists.
                                if (currentPlaylist != null) {
                                    startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio530024_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.TITLE", title);
                                }
                                Intent loadIntent =
                                    Audio530024_PlaylistManager.createLoadIntent(this,
                                            "Audio530024_playlist.json");
                                // A nested PendingIntent lets whoever runs the play intent reload
                                // the playlist from the saved JSON file first.
                                startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                IdGenerator.next(), loadIntent, 0));

                                final PendingIntent playIntent =
                                    PendingIntent.getService(this, requestId,
                                            startPlayIntent, 0);
                                if (playIntent != null) {
                                    // A bound cache service is called directly. Otherwise the
                                    // download request goes through a DOWNLOAD intent that carries
                                    // the same autoplay PendingIntent.
                                    if (cacheService != null) {
                                        cacheService.startDownload(item.uri, false, true,
                                                playIntent);
                                    }
                                    else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev794332.app931159.extra.FROM_URI",
                                                item.uri);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev794332.app931159.extra.AUTOPLAY",
                                                true);
                                        downloadIntent.putExtra(
                                                "com.mivorio.dev794332.app931159.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    // getService returns null here only if no PendingIntent can be
                                    // created, and the user is then told the audio service could
                                    // not start.
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                        
                    // Group 12 downloads without autoplay, using the same eligibility test as
                    // group 11.
                    case 12:
                    {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.download(item.uri);
                                }
                                else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI",
                                            item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY",
                                            false);
                                    startService(downloadIntent);
                                }
                            }
                        }
                        break;
                    }

                    case 13:
                    {
                        // Cancelling a download needs the bound cache service. With the service
                        // unbound, nothing happens.
                        if ((playlist != null) && (cacheService != null)) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                cacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    }

                    // Groups 14 and 15 both play the chosen track through playTrack.
                    case 14:
                    {
                        playTrack(id);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    
                    case 15:
                    {
                        playTrack(id);
                        getEventKey();
                        getActivityTitleForAnalytics();
                        break;
                    }

                    case 16:
                    {
                        // Pause and stop are sent only when the chosen row is the current track of
                        // the playlist the service is playing.
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            startService(new Intent(audioService.getPauseAction(), null, Audio530024.this,
                                    audioService.getClass()));
                        }
                        break;
                    }

                    case 17:
                    {
                        if ((audioService != null) && (playlist != null)
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            startService(new Intent(audioService.getStopAction(), null, Audio530024.this,
                                    audioService.getClass()));
                        }
                        break;
                    }

                    // Group 18 resets a track's saved progress. The current track also seeks to 0,
                    // and the list is redrawn when anything was reset.
                    case 18:
                    {
                        if ((audioService != null) && (playlist != null)) {
                            boolean current = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(id);
                            boolean requestRefresh = false;
                            if (current) {
                                audioService.startPosition = 0;
                                audioService.setResumeEnabled(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(id), 0);
                                }
                                requestRefresh = true;
                            }
                            else if (cacheService != null) {
                                // A track that is not current has only its cached progress
                                // cleared, so nothing changes without a bound cache service.
                                cacheService.setProgress(playlist.getUri(id), 0);
                                requestRefresh = true;
                            }
                            if (requestRefresh) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }

                    // Group 19 deletes the cached file, directly through the bound service or
                    // otherwise with a DELETE intent.
                    case 19:
                    {
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(id);
                            if (item != null) {
                                if (cacheService != null) {
                                    cacheService.delete(item.uri);
                                }
                                else {
                                    Intent deleteIntent = new Intent(
                                            "com.mivorio.dev794332.app931159.AudioCache.action.DELETE", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", item.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    }

                    default:
                    {
                        return super.onContextItemSelected(menuItem);
                    }
                }
                break;
            }
        }
        // Every handled group returns true, including groups 1 to 4 when their feature flag
        // stopped the action.
        return true;
    }

    private void checkPermissionAndSet(int type, int id) {
        // The request is stored before the permission check so the asynchronous callbacks can
        // complete it later.
        pendingType = type;
        pendingItemId = id;
        // Storage permission is needed before SetRingtoneService can write the file. The request
        // code is the type (1, 2 or 3), which onRequestPermissionsResult maps back to a ringtone
        // type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // After the user sees the explanation, request the permission.
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The positive button requests the permission with pendingType as
                                // the request code. Every other outcome clears the pending
                                // request.
                                ActivityCompat.requestPermissions(Audio530024.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                        
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelled.
                                Audio530024.this.pendingType = -1;
                                Audio530024.this.pendingItemId = -1;
                                break;
                        
                            default:
                                Audio530024.this.pendingType = -1;
                                Audio530024.this.pendingItemId = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Stop trying.
                            Audio530024.this.pendingType = -1;
                            Audio530024.this.pendingItemId = -1;
                        }
                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            type);
            }
        }
        else {
            // Permission is already granted.
            switch (type) {
                // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any
                // other type does nothing, and the pending request is cleared either way.
                case 1:
                    setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Show a permission request dialog.
     * @param message
     * @param okAndCancelListener
     * @param cancelListener
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener okAndCancelListener,
            DialogInterface.OnCancelListener cancelListener) {
        // One listener handles both OK and Cancel and tells them apart by its which argument. Back
        // or an outside tap goes to the cancel listener.
        new android.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okAndCancelListener)
            .setNegativeButton(android.R.string.cancel, okAndCancelListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult (
            int type,
            String[] permissions,
            int[] grantResults) {
        // The request code is the ringtone type that checkPermissionAndSet passed in. For example,
        // code 2 with PERMISSION_GRANTED sets the pending item as the notification sound.
        switch (type) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Request codes other than 1 to 3 go to the superclass, but the pending request is
                // still cleared below.
                super.onRequestPermissionsResult(type, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not, so a later grant never
        // applies a stale item.
        pendingType = -1;
        pendingItemId = -1;
    }

    private void requestWriteSettingsFor(int type, int id)
    {
        pendingType = type;
        pendingItemId = id;
        // Explains why the settings screen is about to open. The request stays pending until
        // onActivityResult.
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // Opens the system screen for this package's WRITE_SETTINGS grant.
                            // Request code 50 is the one onActivityResult checks.
                            Intent permissionIntent = new Intent(
                                    Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            permissionIntent.setData(Uri.parse("package:com.mivorio.dev794332.app931159"));
                            Audio530024.this.startActivityForResult(permissionIntent, 50);
                            break;
                        }
                
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Cancelled.
                            Audio530024.this.pendingType = -1;
                            Audio530024.this.pendingItemId = -1;
                            break;
                
                        default:
                            Audio530024.this.pendingType = -1;
                            Audio530024.this.pendingItemId = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Stop trying.
                    Audio530024.this.pendingType = -1;
                    Audio530024.this.pendingItemId = -1;
                }
            });
    }

    private boolean canWriteSettings() {
        // Before API 23, WRITE_SETTINGS is granted at install time, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // The task and pending item are cleared right away on the calling thread. This can be a
        // task callback, which is why the dialog work is posted to the handler.
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The wait dialog is removed, not dismissed, so it is rebuilt the next time it
                    // is shown.
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    // Metadata counts as present only when it is non-null and not the
                    // TrackMetadata.empty() instance. The comparison is by reference.
                    if ((metadata != null) &&
                            (metadata != TrackMetadata.empty())) {
                        String eol = System.getProperty("line.separator");
                        // A non-empty song title is added below the track title after a blank
                        // line. For example, "Radio" and "Tune" give "Radio", an empty line, then
                        // "Tune", joined by the platform line separator.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero streamStatus selects the online text. Listeners, peak, maximum
                        // and bitrate follow, one per line.
                        trackInfoShoutcast =
                                getString((metadata.streamStatus != 0) ?
                                            R.string.metadata_status_online :
                                            R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    
                    // A new dialog starts at the top. showingTrackInfo makes onPrepareDialog fill
                    // the view and lets onSaveInstanceState keep it across recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_DESCRIPTION);
                    isNewUrl(item.uri);
                }
            });
        }        
    }
    
    /**
     * Checks to see if this is a "new" Url.
     * @param url
     * @return
     */
    private boolean isNewUrl(String url) {
        // Returns false for a null URL, or for the URL last recorded as having an unusable status
        // page. For example, url equal to lastBadStreamUrl gives false.
        return (url != null) && !url.equals(lastBadStreamUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case DIALOG_TRACK_DESCRIPTION: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                .setCancelable(true).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                        // after recreation.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
                break;
            }
            case DIALOG_WAIT_FOR_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the wait dialog stops the lookup only while a task exists. If the
                // task has already finished, this listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case DIALOG_TRACK_DESCRIPTION:
                // The fields are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv;
                    
                    View heading, line;
                    
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            tv.setText(trackInfoTitle);
                        }
                        else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section shows its heading, divider and text together when the value is
                    // non-empty, and hides all three otherwise.
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's layout, once the
                            // content height is known.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() { 
                                    @Override
                                    public void run() { 
                                        scrollView.scrollTo(0, trackInfoScrollY);  
                                    } 
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
                
            case DIALOG_WAIT_FOR_TRACK_INFO:
                // The lookup starts whenever the wait dialog is prepared, including after
                // recreation with a restored trackInfoItem.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when its URL is not the last bad one.
                        // Otherwise the dialog shows at once with empty metadata.
                        if (isNewUrl(item.uri)) {
                            trackInfoItem = item;
                            // StreamMetadataTask gets an Audio530024$16 built with this activity
                            // and the item, and the task runs on the stream URL.
                            metadataTask = new StreamMetadataTask(new Audio530024$16(this, item));
                            metadataTask.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else {
                        trackInfoItem = item;
                        // Asset and file lookups share one Audio530024$17 listener built with this
                        // activity and the item.
                        InfoCallback listener = new Audio530024$17(this, item);
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            AssetFileDescriptor fd = null;
                            try {
                                String assetFilename = item.uri;
                                // The playlist's folder, when set and non-empty, prefixes the
                                // asset name. For example, folder "tracks" and uri "a.mp3" give
                                // "tracks/a.mp3".
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if ((folder != null) && !"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                                // openFd throws IOException for a missing asset, and also for a
                                // compressed one.
                                fd = getAssets().openFd(assetFilename);
                                task.execute(fd);
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                // On failure the lookup state is cleared and an Audio530024$18 is
                                // posted with the item.
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio530024$18(this, item));
                                }
                            }
                        }
                        else {
                            // Any item that is neither a live stream nor an asset is read from its
                            // URI by FileMetadataTask.
                            FileMetadataTask task = new FileMetadataTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) {
                        // With no item to look up, an Audio530024$19 is posted instead.
                        handler.post(new Audio530024$19(this));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code from requestWriteSettingsFor. The pending request resumes only if
        // the grant was given and both fields are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingItemId != -1)) {
                    checkPermissionAndSet(pendingType, pendingItemId);
                }
            }
            else {
                // Permission was not granted.
                pendingType = -1;
                pendingItemId = -1;
            }
        }
        // The superclass sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE counts as no
        // phone.
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    private void setRingtone(int id, int type) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted before any item check. Otherwise a message naming the
        // ringtone type is shown.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                
                if (item != null) {
                    String text = null;
                    // Live streams cannot be set, and a ringtone cannot be set on a device without
                    // telephony. Notification and alarm sounds are allowed either way.
                    if (item.type.isLiveStream()) {
                        text = getString(R.string.unable_to_set_live_stream,
                                typeLabel(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() &&
                            (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // SetRingtoneService gets the parcelled item, the playlist folder and the
                        // RingtoneManager type, and it reports back through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, typeLabel(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private String typeLabel(int type)
    {
        String label;
        // Only the three RingtoneManager types used by this activity have labels. Any other value
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
                
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }
    
    /**
     * The text takes the form Title (Artist, Album, Year) followed by the URI for URL items; for
     * example a track "Song" by "Band" from 2001 gives "Song (Band, 2001)". Without a title the
     * URI alone is used, and a non-empty result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                /*
                 * Show more info, like Title (Artist, Album, Year) URL.
                 */
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist, hasAlbum, hasYear;
                // Only non-empty parts are added. For example, an album and year without an artist
                // give "Song (Album, 2001)", and a year alone gives "Song (2001)".
                hasArtist = (artist != null) && (artist.length() > 0);
                hasAlbum = (album != null) && (album.length() > 0);
                hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Only remote items get their URI appended, after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                info = title;
            }
            else {
                // An item without a title is described by its URI alone, and by an empty string
                // when it has no URI either.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    info = item.uri;
                }
            }
        }
        // The listening_to wrapper is applied only to non-empty text, so callers can test for
        // length 0 to choose a fallback.
        if (info.length() > 0) {
            info = getString(R.string.listening_to, info);
        }
        return info;
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands the activity's playlist to the service and sends the
                    // playlist's current index, or 0 without a playlist. Unlike playTrack, it
                    // leaves the resume flag as it is.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio530024.this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio530024.this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio530024.this, audioService.getClass()));
                }
            }
            else {
                if (id == R.id.prev) {
                    // When the service is playing this playlist, previous and next go through it.
                    // Otherwise only the local current index moves and the list is redrawn.
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, Audio530024.this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, Audio530024.this, audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else if (id == R.id.indicator_shuffle) {
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE, and the toast
                    // names the new state.
                    final String text;
                    Playlist.ShuffleMode mode;
                    mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        mode = Playlist.ShuffleMode.SHUFFLE;
                        text = getString(R.string.audio_shuffle_is_on);
                    }
                    else {
                        mode = Playlist.ShuffleMode.SEQUENTIAL;
                        text = getString(R.string.audio_shuffle_is_off);
                    }
                    setShuffleMode(mode, text);
                }
                else if (id == R.id.indicator_repeat) {
                    final String text;
                    Playlist.RepeatMode repeatMode;
                    repeatMode = getRepeatMode();
                    // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. An unlisted
                    // mode returns without any change.
                    switch (repeatMode) {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            text = getString(R.string.repeating_current_song);
                            break;
                                
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            text = getString(R.string.repeating_all_songs);
                            break;
                                
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            text = getString(R.string.repeat_is_off);
                            break;

                        default:
                            return;
                    }
                    setRepeatMode(repeatMode, text);
                }
            }
        }
    }
    
    private void showRefresh() {
        // The refresh item's expanded action view serves as the progress indicator. Without the
        // item, the request is kept in startProgressWhenReady for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferred request is cleared even when no menu item exists.
        startProgressWhenReady = false;
    }
    
    /**
     * Updates the seek bar, times, title and controls from the audio service.
     */
    private void updatePlaybackUi() {
        // The seek bar is looked up again on every call. Without one in the layout, the method
        // does nothing at all.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle state applies when the service is missing or playing another playlist: zero
            // times, no_track title, the play button and a list redraw.
            if ((audioService == null) || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The seek bar's maximum is the duration, so progress values are positions in
                    // the same units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view has been found yet, no status
                    // is stored, or the status is no_track. An error or custom text is kept
                    // otherwise.
                    if ((titleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    // getDuration returns -1 when no duration is known, and the total then shows
                    // 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    // The once-a-second progress loop starts only while playing.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call. User drags seek the service only when it
                // plays this playlist, but the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
        // missing or older than maxAgeMillis. The not-loaded reply triggers expandPlaylist.
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.action.LOAD", 
                null,
                this,
                Audio530024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME",
                "Audio530024_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }
    
    private void savePlaylist() {
        final String filename = "Audio530024_playlist.json";
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.action.SAVE", 
                null,
                this,
                Audio530024_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME",
                filename);
        // The playlist is handed over through the static setter before the SAVE intent, because
        // the manager writes whatever current playlist it holds.
        Audio530024_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Controls the visibility of the play and pause buttons.
     * @param playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is true and the service is playing this
        // playlist. In every other case the play button shows, so exactly one of the two is
        // visible when both exist.
        boolean isPlaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set the shuffle icon on the UI.
     * @param mode The new mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            final Resources resources = getResources();
            // SHUFFLE only tints the current drawable. SEQUENTIAL and unlisted modes restore the
            // plain shuffle drawable with the inactive tint.
            switch (mode) {
                case SHUFFLE: {
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                
                case SEQUENTIAL:
                default:
                    ib.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Set the repeat icon on the UI.
     * @param mode The new mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            final Resources resources = getResources();
            switch (mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                    
                // ALL_TRACKS ends up tinted with activeColor and differs from ONE_TRACK only in
                // its drawable.
                case ALL_TRACKS:
                    iv.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(color);
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default:
                    iv.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pop up a message box showing the shuffle and/or repeat mode.
     * @param msg The string representing the mode.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0)) {
            // A single Toast is reused, so rapid taps replace its text instead of queueing several
            // messages.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }
    
    /**
     * Displays the total time of the track.
     * @param text The text to display.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Displays the current seek bar position as time.
     * @param text The text to display.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    
    /**
     * Displays a title on the screen for the current track.
     * @param text The text to display.
     */
    private void setTitleText(String text)
    {
        // statusText is updated even when no title view exists, so updatePlaybackUi and the
        // receivers still see the latest text.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stop the blinking, restore the display of the current time.
     */
    private void stopBlink() {
        // Does nothing until currentTimeView has been looked up, which setCurrentTimeText does on
        // first use.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true if the cached file with the given name exists.
     */
    private boolean cachedFileExists(String fileName) {
        // False when the cache service is unbound or the name is null or empty. Otherwise the file
        // at the service's path for that name must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Hands the given playlist to the audio service, keeping the current track
     * when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service when both exist. A null service playlist means the new
        // list is handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The index is carried over only when the service holds a different instance. If
                // the service already holds this exact object, only the player state is copied.
                if (!servicePlaylist.isSameObject(playlist)) {
                    // A service playing some other playlist is left alone, and this method returns
                    // without handing anything over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the item being played.
                    // Otherwise the item is searched for in the new list, first as an item and
                    // then by URI, and -1 means it was not found.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid leaves the new playlist's current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets the adapter show the playing, paused or stopped
                // state of the adopted list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receiver for operations on audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                    // State.valueOf throws when the STATE extra is missing or is not a State name.
                    switch (AudioService.State.valueOf(state)) {
                        // Preparing shows the now-playing text, switches to the pause button,
                        // stops blinking and resets the time to 0:00.
                        case Preparing:
                        {
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlink();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        }

                        case Playing:
                        {
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlink();
                            break;
                        }
                        
                        // Stopped resets position and buttons, and clears the title unless it
                        // already shows no_track.
                        case Stopped:
                        {
                            if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlink();
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        }
                        
                        // Paused shows the play button and starts blinking the current time.
                        case Paused:
                        {
                            updatePlayPauseButtons(false);
                            if (blinker != null) blinker.start();
                            break;
                        }
                        
                        default:
                            break;
                    }
                    // Every state change redraws the list so the rows can reflect the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev794332.app931159.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    }
                }
                else if ("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text becomes no_track. While the service is stopped, any
                    // other text blanks the title if something other than no_track is shown.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if ((audioService != null) &&
                            (audioService.getState() == AudioService.State.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                    setTitleText(nowPlayingText);
                }
                else if ("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED".equals(action)) {
                }
                else if ("com.mivorio.dev794332.app931159.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title, and a missing message leaves the title
                    // unchanged.
                    final String errorMsg = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.ERROR_MESSAGE");
                    if (errorMsg != null) setTitleText(errorMsg);
                }
            }
        }
        
    }

    /**
     * Receiver for events generated by the set ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    
    /**
     * Receiver for events generated by the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    
    /**
     * Receiver for events generated by the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before the local playlist is replaced, so it compares
                // the service's list with the old one. It is true when the service has no
                // playlist, and false when the service is not connected.
                boolean samePlaylist = (audioService != null) &&
                         ((audioService.getPlaylist() == null) ||
                          audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes override whatever the loaded file contained.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio530024_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist keeps the service's current track where it can, before
                    // the adapter and icons are refreshed.
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager straight away.
                    savePlaylist();
                    // samePlaylist implies audioService was non-null, so the direct calls here are
                    // guarded.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // After a load, the seek bar is refreshed, and blinking resumes if the service
                    // is paused on the new list.
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        AudioService.State playerState = audioService.getState();
                        if (playerState == AudioService.State.Paused) {
                            if (blinker != null) blinker.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or stale file falls back to rebuilding the playlist from the
                // resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion follows the same steps as a load, without savePlaylist, because the
                // expand intent asked the manager to save. It also hides the refresh indicator.
                boolean samePlaylist = (audioService != null) &&
                         ((audioService.getPlaylist() == null) ||
                          audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio530024_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefresh();
            }
            else if ("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            }
            else if ("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name; only
                    // an expansion error needs the refresh indicator hidden.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            // No action.
                            break;
                    }
                }
            }
        }
    }    

    /**
     * A task that brings the cache states of the playlist items up to date.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Boolean>
    {
        /**
         * A reference to our Activity.
         */
        Audio530024 activity;
        
        @Override
        protected final void onCancelled()
        {
        }
        
        @Override
        protected final Boolean doInBackground(Object... param)
        {
            // Runs on a worker thread and reads the activity's fields directly. It returns whether
            // any cache entry changed, so the list is redrawn only when needed.
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                final AudioCacheService cacheService = activity.cacheService;
                // The mobile flag is read once per run and gates the start of queued downloads
                // below.
                boolean mobile = NetworkUtils.isMobileConnected();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The service's current item is used only when the service is playing this
                    // playlist. Otherwise AudioItem.empty() is compared against each row.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items the cache already knows are reconciled. Unknown items can
                            // still be marked playing, streaming or paused below.
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.autoplay) {
                                    // Autoplay stays on only while the cached file exists; a
                                    // downloaded item is switched to autoplay under the same test,
                                    // otherwise its status is reset to NONE.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setAutoplay(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setAutoplay(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A QUEUED item starts downloading here only when the mobile flag
                                // is true and the item is a downloadable non-live track.
                                if (mobile && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) ||
                                        (status == CacheItem.CacheStatus.STREAMING)) && (!samePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track of this playlist is reset to STOPPED.
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, and PAUSED while paused. In any other state it is
                            // skipped without counting as a change.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service connection, only the autoplay and downloaded-file
                    // reconciliation runs.
                    for (int i = 0, n = activity.playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getCacheItem(uri);
                                if (cacheItem.autoplay) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setAutoplay(uri, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setAutoplay(uri, true);
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // new Boolean(false) is returned when nothing changed, so onPostExecute skips the
            // redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean changed) 
        {
            // Runs on the UI thread. A cancelled task or one with no changes leaves the list as it
            // is.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
