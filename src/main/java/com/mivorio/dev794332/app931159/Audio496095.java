/*
 * Drives an audio playlist screen: it shows the tracks in a RecyclerView, plays them through a
 * bound AudioService and tracks downloads through a bound AudioCacheService. onCreate either
 * builds the playlist straight from resource arrays or, for an expandable playlist, asks
 * Audio496095_PlaylistManager to load or expand it. That result comes back as a local broadcast
 * handled by PlaylistManagerReceiver. onStart binds both services and registers the receivers, and
 * onStop saves the playlist, unbinds and unregisters, so the receivers are live only between those
 * two calls. currentPlaylist is the state everything shares: the adapter draws it, the screen may
 * switch to the service's playlist object, CacheSyncTask walks it on a worker thread, and
 * persisted shuffle and repeat modes are reapplied to it.
 */
package com.mivorio.dev794332.app931159;

import android.app.AlertDialog;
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
import android.support.v4.view.MenuItemCompat;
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
 * Audio playlist screen. It binds to AudioService for playback and AudioCacheService for
 * downloads, and loads or expands its playlist through Audio496095_PlaylistManager. It keeps the
 * list, the controls and the service in step through local broadcasts.
 */
public class Audio496095 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;

    /**
     * Static, so one ParentChecker is shared by every instance of this screen and survives each
     * recreation after rotation.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Asks the shared checker, passing this activity and the fixed key "material", whether the
     * parent screen can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent class names come from the activity_000_classes string array resource rather than
     * from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The type and title reported to the base class for analytics; the title is the same string
     * resource that onCreate sets as the toolbar title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496095_activity_title);
    }

    /**
     * Three fixed answers to the base class: this is not a detail screen, window colour is not
     * handled here, and a toolbar is shown.
     */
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
     * A colour of -1 means none was extracted. A real background colour is stored and painted
     * behind the inflated music controls. The text colour, -1 or not, goes to applyColors, which
     * falls back to the toolbar theme for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Last background colour received from the toolbar swatch; it is written here and applied to
     * the music controls panel.
     */
    private int toolbarColor;
    /**
     * Mirror of the text last put into the track title view. It is saved and restored across
     * recreation, and comparing it with the no_track string decides whether a new service title
     * may replace it.
     */
    private String statusText;

    /**
     * Computes activeColor and inactiveColor, then tints every control that exists. With textColor
     * -1 the foreground of the toolbar theme is used; if that theme attribute resolves to 0,
     * activeColor keeps its previous value, which starts as ThemeUtils.DEFAULT_COLOR. The shuffle
     * and repeat indicators get the inactive tint here as a baseline, and updateShuffleIndicator
     * and updateRepeatIndicator later switch them to the active tint when their mode is on.
     */
    private void applyColors(int textColor) {
        if (textColor == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createTheme(this, id));
            }
        }
        else {
            activeColor = textColor;
        }

        // inactiveColor starts equal to activeColor so that, without a resolvable toolbar theme,
        // both tints match instead of keeping an older inactive value.
        inactiveColor = activeColor;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, id), activeColor);
        }

        {
            // Each lookup is null-checked because the controls come from a ViewStub that onCreate
            // hides when inflation yields nothing, and this method also runs from
            // onToolbarSwatchReady.
            ImageView play = (ImageView) findViewById(R.id.play);
            if (play != null) {
                play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView pause = (ImageView) findViewById(R.id.pause);
            if (pause != null) {
                pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            TextView title = (TextView) findViewById(R.id.track_title);
            if (title != null) {
                title.setTextColor(activeColor);
            }

            TextView timeCurrent = (TextView) findViewById(R.id.time_current);
            if (timeCurrent != null) {
                timeCurrent.setTextColor(activeColor);
            }

            ImageView prev = (ImageView) findViewById(R.id.prev);
            if (prev != null) {
                prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView next = (ImageView) findViewById(R.id.next);
            if (next != null) {
                next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffle != null) {
                shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

            ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeat != null) {
                repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }

            TextView timeTotal = (TextView) findViewById(R.id.time_total);
            if (timeTotal != null) {
                timeTotal.setTextColor(activeColor);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Fetched in onCreate; onStart and onStop use it to register and unregister the three
     * receivers, so it must be set before onStart runs, which the activity lifecycle ensures.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means the app name resource id has not been looked up yet; onCreate fills it once, and
     * both share actions use it for their fallback text.
     */
    int appNameId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters in onCreate. The broadcast manager and controls are set up first, and
        // saved state is restored next. Only then is the playlist loaded or built, because that
        // choice reads showingTrackInfo, playlistExpandable and the manager's busy state.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496095_activity_title);

        // The music controls arrive through a ViewStub. NO_ID leaves the inflated root with the id
        // its own layout gives it; if inflation yields nothing the stub is hidden instead.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);

            View controls = musicControls.inflate();
            if (controls == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields so updatePlayPauseButtons can swap their visibility;
        // all six control buttons route their clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        {
            ImageButton button = (ImageButton) findViewById(R.id.prev);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        {
            ImageButton button = (ImageButton) findViewById(R.id.next);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {
            ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }
        {
            ImageButton button = (ImageButton) findViewById(R.id.indicator_repeat);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        // The layout manager is kept in a field because savePosition reads the first fully visible
        // row from it and updateAdapter scrolls it back to that saved row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set when a metadata fetch was in progress at save time; it counts like showingTrackInfo
        // when choosing the playlist's maximum age below.
        boolean savedShowingTrackInfo = false;
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Keys here mirror those written in onSaveInstanceState; on a first launch
        // savedInstanceState is null and the whole block is skipped, leaving the field defaults.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                savedShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once, so the controls keep their text across rotation
            // before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags restore the pending refresh-progress request, whether the refresh
            // action applies, and whether the playlist is expandable, so onCreateOptionsMenu
            // rebuilds the menu the same way.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is a track position to start once the service is available; -1, the
            // default, means no autoplay. onServiceConnected or updateAdapter consumes it and
            // resets it to -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When the playlist manager is idle, the screen picks the source itself: an expandable
        // playlist is loaded from its saved file, anything else is built straight from the
        // resource arrays. When the manager is busy, its pending result will arrive as a broadcast
        // instead.
        if (!Audio496095_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio496095_track_types,
                    R.array.Audio496095_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist file: 1 × 60 × 60 × 24 × 1 × 1000 = 86,400,000
                // ms, one day.
                long maxAgeMillisecs = (1L * 60 * 60 * 24 * 1 * 1000);
                if (showingTrackInfo || savedShowingTrackInfo) {
                    maxAgeMillisecs = 0; // Don't reload if showing track info
                }
                // The load runs asynchronously. Its outcome comes back to PlaylistManagerReceiver
                // as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the not-loaded case leads to
                // expandPlaylist.
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // The non-expandable playlist is built from the four parallel resource arrays of
                // files, titles, descriptions and types. It uses the persisted shuffle and repeat
                // modes and the activity class name as id, the same path and id that
                // expandPlaylist sets.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio496095" + "/" + "playlist_931159_794332_496095";
                expander = expander.fromResources(this, R.array.Audio496095_track_files, R.array.Audio496095_track_titles, R.array.Audio496095_track_descriptions, R.array.Audio496095_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = this.getClass().getName();
                currentPlaylist = expander.build();
                // audioService is still null here because the service is bound only in onStart, so
                // updateAdapter only attaches the list; any autoplay waits for onServiceConnected.
                updateAdapter();
            }
        }
        else {
            // While the manager is busy, a fresh launch recomputes whether the playlist is
            // expandable, whereas a recreated screen keeps the values restored above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio496095_track_types,
                        R.array.Audio496095_track_files);
                needRefreshAction = playlistExpandable;
            }

            // refreshMenuItem does not exist yet in onCreate, so startRefresh only records the
            // request and onCreateOptionsMenu shows the progress later.
            if (Audio496095_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-derived tints before any toolbar swatch arrives; -1 asks applyColors to
        // take the text colour from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the playlist is managed by Audio496095_PlaylistManager; it enables loading in
     * onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean retainingInstance;

    private RefreshTask refreshTask;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; startRefresh and stopRefresh
     * expand and collapse its action view to show progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh request made before the menu existed and is saved across recreation, so
     * the progress appears once the refresh item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is on screen; its OK button and cancel clear it, and
     * onSaveInstanceState stores it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track info description. It is captured on save and reapplied when the
     * dialog is prepared, and showTrackInfo resets it to 0 for new info.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose metadata is being fetched. It is parcelled on save so a rotation during a
     * fetch still knows which item to show, and it is cleared once results are shown or the fetch
     * is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can cancel
     * it.
     */
    MetadataLoadTask metadataLoadTask;
    /**
     * isNewTrackInfo compares stream URIs against this value, and stream metadata is fetched only
     * when they differ. Because it is volatile, a write on one thread is seen by reads on others.
     */
    volatile String lastBadStreamUrl;

    /**
     * The playlist the list shows. onServiceConnected may replace it with the service's playlist
     * object, and a finished load or expansion may replace it with the manager's playlist.
     */
    private Playlist currentPlaylist;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * pendingType and pendingIndex carry a sound request across the permission prompts. Type 1 is
     * ringtone, 2 is notification sound and 3 is alarm sound, index is the playlist position, and
     * -1 in either means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the item context
     * menu and the matching handlers in onContextItemSelected.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShareTrack = true;

    /**
     * When true, the share item is shown on the toolbar as an action; otherwise it is removed from
     * the options menu.
     */
    private boolean showShareAction = true;

    private int autoPlayTrack = -1;

    /**
     * One Toast is reused, so rapid taps on shuffle or repeat replace the message instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Tints for the controls. activeColor marks buttons and enabled modes, inactiveColor marks
     * modes that are off, and applyColors sets both.
     */
    private int activeColor = ThemeUtils.DEFAULT_COLOR;
    private int inactiveColor = ThemeUtils.DEFAULT_COLOR;

    /**
     * serviceBinding stops onStart from calling bindService again while a bind is still pending;
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Flips on each blink step; it starts false, so the first step hides the current time.
     */
    private boolean blinkVisible = false;

    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop; the
     * null checks keep each one from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    /**
     * Obtained through the binder in onServiceConnected and read from many places, so every use
     * checks it for null; onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Connection to the playback service. On connect it refreshes the controls and restarts the
     * paused blink. It then reconciles the service's playlist with currentPlaylist and starts any
     * pending autoplay. The order matters because autoplay plays from the reconciled playlist.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateControls();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist simply takes this screen's playlist, starting from
                // position 0 with resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    // When the service already holds the same playlist, the screen switches to the
                    // service's object. Both then share one playlist, and the list shows the
                    // service's current track and order.
                    if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack from the launching intent wins over playFirstPending;
                // both are consumed so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // The indicators are refreshed from the persisted modes after the playlist is settled.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService stays set until onDestroy, so later calls
            // still reach the last bound instance.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;

    /**
     * Connection to the download cache service. Once connected it configures the cache files and
     * starts a CacheSyncTask, so the sync runs each time the screen starts and binds again.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // Both file names are set before the sync task starts, because the task reads cache
            // entries as soon as it runs.
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadIfAvailable("Audio496095" + "_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio496095.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Marking the service unbound lets the next onStart bind it again.
            cacheServiceBound = false;
            refreshTask = null;
        }
    };

    /**
     * A background pass that brings the cache entry of each playlist item in line with the files
     * on disk and with the player's state. It returns a boxed Boolean that says whether any entry
     * changed, and onPostExecute then redraws the list. It reads the activity's fields from a
     * worker thread, and onStop cancels it.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the creator before execute; doInBackground dereferences it without a check.
         */
        Audio496095 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean changed = false;
            // Nothing is done without both a playlist and a bound cache service, and the result is
            // then false.
            if (playlist != null && activity.cacheService != null) {
                // Queued downloads are started during this pass only when
                // NetworkUtils.isMobileConnected returns true.
                boolean downloadFiles = NetworkUtils.isMobileConnected();

                // With the playback service bound, statuses also follow what it plays; without it,
                // only the file checks in the other branch run.
                if (activity.audioService != null) {
                    // When the service plays a different playlist, AudioItem.empty() is compared
                    // instead of its current item, and the playback-status block further down is
                    // skipped entirely.
                    boolean samePlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    // The loop checks isCancelled on every item, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.currentPlaylist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            boolean isCurrent = listItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.autoplay) {
                                    // An entry marked for autoplay is unmarked when its file is gone.
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAutoplay(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry whose file exists is marked for autoplay;
                                    // if the file is gone its status drops to NONE. For example,
                                    // an entry DOWNLOADED with its file present becomes autoplay
                                    // on this pass, and on later passes the autoplay branch above
                                    // leaves it alone while the file exists.
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAutoplay(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // A QUEUED entry starts downloading only under the condition above
                                // and only for downloadable, non-live items. Otherwise a PLAYING
                                // or STREAMING entry that is not the service's current item of
                                // this playlist is set to STOPPED.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                if (downloadFiles && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.cacheService.download(listItem.uri);
                                    }
                                }
                                else {
                                    if (cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                        if (!samePlaylist || !isCurrent) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            if (samePlaylist) { // Don't do anything if playing different playlist
                                // The current item's entry follows the player: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and untouched in
                                // other states.
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                        }
                                        changed = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the playback service only the autoplay and downloaded-file checks
                    // run, and playback statuses are left as they are.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem listItem = activity.currentPlaylist.getItem(i);
                        if (listItem != null) {
                            String uri = listItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.autoplay) {
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setAutoplay(uri, false);
                                        changed = true;
                                    }
                                }
                                else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        if (activity.cacheFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setAutoplay(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                // No cache service
            }

            // The AsyncTask here is raw, so the flag travels as an Object and is unboxed in
            // onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * The list is redrawn only when the pass finished uncancelled and changed at least one
         * entry.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each step flips the current-time view between visible and invisible. From a fresh start the
     * sequence is invisible, visible, invisible and so on. It is started when playback is Paused
     * and stopped by stopBlinking.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Views cached on first use by the setters; onStop nulls trackTitleView and seekBar so they
     * are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;

    private TextView trackTitleView;

    private SeekBar seekBar;

    /**
     * Refreshes the seek bar and elapsed time from the service, then re-posts itself 1000 ms later
     * only while the service is playing, so it stops by itself once playback pauses or stops. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.format(current));
                    }
                    else {
                        seekBar.setProgress(current);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist with
     * only path, modes and id set is handed over through a static setter, while the intent carries
     * only resource ids, the file name and the save flag. The result arrives as PLAYLIST_EXPANDED
     * or ERROR, and the refresh progress shows in the meantime.
     */
    private void expandPlaylist() {
        {
            // An explicit intent: the action string plus the manager class as component, with no
            // data URI.
            Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio496095_PlaylistManager.class);

            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.path = "Audio496095" + "/" + "playlist_931159_794332_496095";
            expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
            expander.shuffleMode = getShuffleMode();
            expander.repeatMode = getRepeatMode();
            expander.id = this.getClass().getName();
            Playlist playlist = expander.build();
            Audio496095_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496095_track_files);
            intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496095_track_titles);
            intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496095_track_descriptions);
            intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496095_track_types);
            intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio496095_playlist.json");
            // SAVE_AFTER_EXPANDING is true, asking the manager to also save the expanded playlist
            // under the file name given above.
            intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);

            startRefresh();
        }
    }

    /**
     * Attaches a PlaylistAdapter the first time and later only swaps its playlist, then scrolls
     * back to the row saved by savePosition. With the service bound and a start pending, it plays
     * only when the service is stopped or paused on another playlist. For example, autoPlayTrack 3
     * with a stopped service plays track 3. With the service already playing, nothing plays, yet
     * autoPlayTrack is still reset to -1.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio496095);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }
            {
                // getPreferences is this activity's private preference file, separate from the
                // named file getPrefs uses for shuffle and repeat.
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                if (prefs != null) {
                    int listIndex = prefs.getInt("listIndex", 0);
                    if (layoutManager != null) {
                        layoutManager.scrollToPosition(listIndex);
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (playFirstPending) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                }
                else {
                    // With no start pending there is nothing to clear, so the method ends here.
                    return;
                }
                playFirstPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int pos) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks pos as current on the playlist. Only if the adapter has an item there and the service
     * is bound does it hand the playlist to the service, with position 0 and resume off, and send
     * the play action with TRACK_INDEX. Without a bound service only the current index changes.
     */
    private void playTrack(int pos) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(pos);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(pos);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setResumeEnabled(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", pos);
                startService(intent);

                // Clearing the cached title view makes updateControls rewrite the title from the
                // service's now-playing text on its next run.
                trackTitleView = null;

                // If the connection was lost, binding again with the same intent routes the result
                // through onServiceConnected; otherwise the controls are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * A named preference file for the shuffle and repeat modes, shared with any other screen that
     * opens the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev794332.app931159.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the repeat mode to the service, the playlist and the indicator, then persists its
     * name under REPEAT_MODE with a synchronous commit; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on both the local and the service playlists and reshuffles when
     * turning shuffle on. The service's playlist is shuffled only when hasSameOrder says its order
     * differs from the local one, which avoids a second shuffle when both names refer to one
     * playlist object. The mode is then persisted under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean isCurrent = false;
                if (currentPlaylist != null) {
                    isCurrent = servicePlaylist.hasSameOrder(currentPlaylist);
                }
                if (!isCurrent) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. The fallback chain of playlist, then service,
     * then OFF is reached only when no preferences are returned. Enum.valueOf throws if the stored
     * text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, mapping NO_POSITION to 0, plus the playlist's player
     * state and current index. updateAdapter reads listIndex back to scroll the list.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playerState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /*
     * Menu handling
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Builds the options menu. The share item becomes a toolbar action when allowed and is
        // removed otherwise. The refresh item is kept only when needRefreshAction is set. A
        // refresh requested before the menu existed starts here, now that refreshMenuItem is
        // available.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the persisted modes. Shuffle counts as on for any
        // mode other than SEQUENTIAL, and the repeat entry stays on off unless the mode is
        // ONE_TRACK or ALL_TRACKS.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id = R.id.shuffle_mode_off;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode != Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subItem = sub.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether super also sees the selection. Stop goes to the service, and
        // goto_current_track only shows the no_current_track message. Refresh saves the scroll
        // position and starts an expansion. The repeat entries count as handled only when a
        // playlist exists.
        boolean gotoNowPlaying = false;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                gotoNowPlaying = true;
                handled = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                handled = true;
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String textToShare = "";
                // Share text prefers the service's now-playing title when a track is prepared,
                // skipping the no_track text, and appends the URI for remote items. Without a
                // prepared track it uses the playlist's current item through getShareText. If both
                // give nothing, it falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            textToShare = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null ) {
                        if (currentItem.isRemote()) {
                            if (textToShare.length() > 0) {
                                textToShare += " ";
                            }
                            textToShare += currentItem.uri;
                        }
                    }
                }
                else if (currentPlaylist != null) {
                    if (currentPlaylist.getCurrentIndex() != -1) {
                        textToShare = getShareText(currentPlaylist.getCurrentItem());
                    }
                }

                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }

        if (gotoNowPlaying) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist; control and broadcast handling throughout the screen relies on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (currentPlaylist != null) && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }

    /*
     * Context menu handling
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
        // Adds entries only for a valid position. Each entry's group id names the action (6 info,
        // 1 ringtone, 2 notification, 3 alarm, 4 share), and its item id is the row position,
        // which onContextItemSelected reads back as the index.
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(pos)) {
                AudioItem item = currentPlaylist.getItem(pos);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (canSetRingtone) {
                    // The ringtone entry appears only when hasPhone reports a phone radio.
                    if (hasPhone()) {
                        menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (canSetNotification) {
                    menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
                }
                if (canSetAlarm) {
                    menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (canShareTrack) {
                    menu.add(4, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = true;
        // The item id is the playlist position set when the menu was built, and -1 counts as no
        // selection. Unknown groups fall through to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm requests first need write-settings access
                    // and then storage permission. When write-settings is missing, the same type
                    // and index are parked and the flow resumes in onActivityResult.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                case 4: {
                    // Per-item share builds text with getShareText, falls back to the app name,
                    // and sends it as plain text; a missing playlist or item shows an error
                    // instead.
                    Intent shareIntent = null;
                    if (canShareTrack) {
                        if (currentPlaylist != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                String textToShare = getShareText(audioItem);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                case 6:
                    // Records the item and shows the progress dialog. Its onPrepareDialog starts
                    // the metadata fetch, and showTrackInfo later replaces it with the info
                    // dialog.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_METADATA);
                        }
                    }
                    break;

                case 11:
                    // Download-then-play for downloadable, non-live items. The play intent names
                    // the track index, player type 0, playlist id, manager action prefix and
                    // title. It also carries a PendingIntent that reloads this playlist's file.
                    // Each PendingIntent gets a fresh IdGenerator request code, so it does not
                    // match an earlier one whose intent differs only in extras.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = IdGenerator.next();
                                String trackTitle = audioItem.title;

                                Intent intent = new Intent("com.mivorio.dev794332.app931159.audio.action.PLAY", null, this, AudioService.class);
                                intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", index);
                                intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_MANAGER_PREFIX", Audio496095_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    intent.putExtra("com.mivorio.dev794332.app931159.extra.TITLE", trackTitle);
                                }

                                Intent playlistManagerIntent = Audio496095_PlaylistManager.createLoadIntent(this, "Audio496095" + "_playlist.json");

                                intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));

                                // The play PendingIntent goes to the cache service directly when
                                // it is bound, or inside a DOWNLOAD intent with AUTOPLAY true when
                                // it is not.
                                final PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (pendingPlayIntent != null) {
                                    if (cacheService != null) {
                                        // Queue download and then automatically play the file when it's downloaded.
                                        cacheService.startDownload(audioItem.uri, false, true, pendingPlayIntent);
                                    }
                                    else {
                                        // Create download Intent
                                        Intent cacheIntent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                        startService(cacheIntent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }

                            }
                        }
                    }
                    break;

                case 12:
                    // Queues a plain download, through the bound service or through a DOWNLOAD
                    // intent with AUTOPLAY false.
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    // Queue download
                                    cacheService.download(audioItem.uri);
                                }
                                else {
                                    // Create download Intent
                                    Intent cacheIntent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }

                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; without it nothing
                    // happens.
                    if (currentPlaylist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                case 14:
                    // Groups 14 and 15 both start playback at the selected position.
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15: // Play selected item
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 16: { // Pause playback
                    // Pause is sent only when the selected row is the current track of the
                    // playlist the service holds, and otherwise the entry does nothing. The start
                    // position and resume are reset first.
                    boolean doPause = false;
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                            if (currentPlaylist.isCurrentIndex(index)) {
                                doPause = true;
                            }
                        }
                    }
                    if (doPause) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 17: { // Stop playback
                    // Stop follows the same rule as pause: it is sent only for the selected row
                    // when that row is the current track of the service's playlist.
                    boolean doStop = false;
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())) {
                            if (currentPlaylist.isCurrentIndex(index)) {
                                doStop = true;
                            }
                        }
                    }
                    if (doStop) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }

                case 18: { // Reset the playback position of the selected item.
                    // For the playing track the player seeks to 0 and the cached progress is
                    // zeroed. For any other row only the cached progress is zeroed, which needs
                    // the bound cache service. The list is redrawn only when something changed.
                    boolean changed = false;
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(index), 0);
                            }
                            changed = true;
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(currentPlaylist.getUri(index), 0);
                                changed = true;
                            }
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                case 19:
                    // Deletes the cached file through the bound service or, when unbound, through
                    // a DELETE intent naming the item's URI.
                    if (currentPlaylist != null) {
                        if (cacheService != null) {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                cacheService.delete(audioItem.uri);
                            }
                        }
                        else {
                            AudioItem audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                // Create delete Intent
                                Intent cacheIntent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    selected = false;
                    break;
            }
        } else {
            selected = false;
        }

        return selected || super.onContextItemSelected(item);
    }

    /**
     * The last step before setting a sound. With storage permission granted it calls
     * startSetRingtone at once and clears the pending request. Otherwise it asks, first showing
     * the rationale dialog when the platform asks for one. The request code is the type, 1 to 3,
     * so onRequestPermissionsResult can map it back.
     */
    private void requestStoragePermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio496095.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else {
            switch (type) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument. The
     * cancel listener covers back presses and outside taps, and the callers' listeners clear the
     * pending request on those paths.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelClickListener) {
        new AlertDialog.Builder(Audio496095.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okClickListener)
                .setNegativeButton(android.R.string.cancel, okClickListener)
                .setOnCancelListener(cancelClickListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types used in requestStoragePermission, and a grant
        // calls startSetRingtone with the parked index. The pending request is cleared after every
        // result, granted or not.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Explains the need, then on OK opens the system screen for this package's write-settings
     * access; the user's return is handled in onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app931159"));
                        Audio496095.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean allow = true;
        // Before Android M there is no per-app write-settings grant, so access counts as allowed;
        // from M on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allow = android.provider.Settings.System.canWrite(this);
        }
        return allow;
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_METADATA = 3;

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Called with fetch results. It clears the task and pending item at once and posts the UI work
     * through the handler. The posted part removes the progress dialog, builds the info texts and
     * shows the track info dialog.
     */
    void showTrackInfo(final AudioItem pendingItem, final TrackMetadata result) {
        metadataLoadTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_METADATA);

                    // TrackMetadata.empty() is compared by identity, as a sentinel meaning no
                    // stream data.
                    if (result != null && result != TrackMetadata.empty()) {
                        // When the stream reports a song, the title is the item title, two line
                        // separators and the song, for example "Radio", then a blank line, then
                        // "Song".
                        String lineSep = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = pendingItem.title + lineSep + lineSep + result.getSongTitle();
                        } else {
                            trackInfoTitle = pendingItem.title;
                        }

                        // Five lines: online or offline from streamStatus, where any non-zero
                        // value means online, then current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = pendingItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = pendingItem.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(pendingItem.uri);
                }
            });
        }
    }

    /**
     * Returns true when the URI differs from lastBadStreamUrl, and false for a null URI.
     */
    private boolean isNewTrackInfo(String fromUri) {
        boolean isNew = false;
        if ((fromUri != null)) {
            isNew = !fromUri.equals(lastBadStreamUrl);
        }
        return isNew;
    }
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: each is created once per id and reused until removeDialog, while
        // onPrepareDialog runs before every showing.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or by cancel clears showingTrackInfo so the
                                // dialog is not saved as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_METADATA:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request creates a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataLoadTask != null) {
                            metadataLoadTask.cancel(true);
                            metadataLoadTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_METADATA);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the info dialog. Each section's heading, separator line and text are shown
        // together when their text is non-empty and hidden together otherwise, so empty fields
        // leave no bare headings.
        if (id == DIALOG_TRACK_INFO){
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_METADATA) {
            // The fetch starts when the progress dialog is prepared. Each path stores its task so
            // it can be cancelled, and the callbacks are built with this activity and the item.
            final AudioItem pendingItem = pendingTrackInfoItem;
            if (pendingItem != null) {
                // Stream metadata is fetched only for a URI that differs from lastBadStreamUrl.
                // Otherwise the info opens at once without stream data.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewTrackInfo(pendingItem.uri)) {
                        pendingTrackInfoItem = pendingItem;
                        StreamMetadataTask task = new StreamMetadataTask(new Audio496095$16(this, pendingItem));
                        metadataLoadTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                    else {
                        showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                }
                else {
                    // Non-stream items are read locally: asset items through an
                    // AssetFileDescriptor, and others through their URI with FileMetadataTask.
                    pendingTrackInfoItem = pendingItem;
                    InfoCallback listener = new Audio496095$17(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        metadataLoadTask = task;
                        try {
                            String uri = pendingItem.uri;
                            // Asset paths resolve inside the playlist folder when one is set; for
                            // example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3".
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException ex) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and an Audio496095$18 built with this activity and the item is
                            // posted instead of a fetch.
                            ex.printStackTrace();
                            metadataLoadTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio496095$18(this, pendingItem));
                            }
                        }
                    }
                    else {
                        FileMetadataTask task = new FileMetadataTask(listener);
                        metadataLoadTask = task;
                        task.execute(new String[]{pendingItem.uri});
                    }
                }
            }
            else {
                // With no pending item, an Audio496095$19 built with this activity is posted
                // instead of a fetch.
                if (handler != null) {
                    handler.post(new Audio496095$19(this));
                }
            }
        }
    }

    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Handles the return from the write-settings screen. If access is now granted and a request is
     * parked, it goes on to the storage permission step; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestStoragePermission(pendingType, pendingIndex);
                    }
                }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        // Assumes a phone when TelephonyManager is unavailable or reports a type not listed; only
        // PHONE_TYPE_NONE counts as no phone.
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int phoneType = tm.getPhoneType();
            switch (phoneType) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasPhone = false;
                    break;

                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_SIP:
                    hasPhone = true;
                    break;
            }
        }
        return hasPhone;
    }

    private void startSetRingtone(int pos, int type) {
        // Checks in order for mounted external storage, a playlist, a valid index and a non-live
        // item, and each failure shows its own message. Notification and alarm sounds are allowed
        // without a phone, but a ringtone is not. On success SetRingtoneService gets the item, the
        // playlist folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (currentPlaylist != null) {
                AudioItem audioItem = null;
                if (currentPlaylist.isValidIndex(pos)) {
                    audioItem = currentPlaylist.getItem(pos);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        boolean canSetSound = false;

                        if (hasPhone()) {
                            canSetSound = true;
                        } else {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                canSetSound = true;
                            }
                        }

                        if (canSetSound) {
                            Intent startServiceIntent = new Intent(this, SetRingtoneService.class);
                            startServiceIntent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_ITEM", audioItem);
                            startServiceIntent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            startServiceIntent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(startServiceIntent);
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types used by the context menu to display names; any
        // other value throws IllegalArgumentException.
        String name = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts; for example "Song (Artist,
     * Album)". A title-less item falls back to its URI. Remote items have the URI appended. A
     * non-empty result is wrapped in the listening_to string.
     */
    private String getShareText(AudioItem item) {
        String textToShare = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean needsArtist = (artist != null && artist.length() > 0);
                boolean needsAlbum = (album != null && album.length() > 0);
                boolean needsYear = (year != null && year.length() > 0);
                if (needsArtist || needsAlbum || needsYear) {
                    textToShare = title + " (";
                    if (needsArtist) {
                        textToShare += artist;
                        if (needsAlbum) {
                            textToShare += ", " + album;
                        }
                        if (needsYear) {
                            textToShare += ", " + year;
                        }
                    } else if (needsAlbum) {
                        textToShare += album;
                        if (needsYear) {
                            textToShare += ", " + year;
                        }
                    } else {
                        textToShare += year;
                    }
                    textToShare += ")";
                } else {
                    textToShare = title;
                }
                if (item.isRemote()) {
                    if (textToShare.length() > 0) {
                        textToShare += " ";
                    }
                    textToShare += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    textToShare = item.uri;
                }
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can detect it and use
        // the app name.
        return textToShare.length() > 0 ? getString(R.string.listening_to, textToShare) : textToShare;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Dispatches the control buttons. Play hands the playlist to the service and starts
            // its current index, or 0 without a playlist, with player type 0. Pause and stop go
            // straight to the service.
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (currentPlaylist != null) {
                        trackIndex = currentPlaylist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Previous and next go to the service only when it plays this playlist. Otherwise
                // they just move the local current index and redraw the list, without starting
                // playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (currentPlaylist != null) {
                        currentPlaylist.next(Playlist.AdvanceType.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, while repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF; each change is announced in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Without the refresh menu item the request is kept in startProgressWhenReady and replayed by
     * onCreateOptionsMenu.
     */
    private void startRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if it exists and drops any remembered request.
     */
    private void stopRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void updateControls() {
        // Refreshes the playback controls from the service and looks up the seek bar again on each
        // call. With the service playing this playlist and a prepared track, the bar's maximum is
        // the duration, and progress, times and title come from the service. In any other case
        // everything resets to 0:00 and no_track, and blinking stops.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown one only when the view was just reset,
                    // nothing is recorded, or the no_track text is showing, so a shown error
                    // message stays visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int current = audioService.getCurrentPosition();
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTime(TimeFormat.format(current));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();
                    if (total != -1) {
                        setTotalTime(TimeFormat.format(total));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // The one-second progress updater starts only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only on this playlist; programmatic
                        // setProgress calls also reach this listener, but with fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is younger than maxAgeMillisecs; the
     * outcome arrives as a broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.action.LOAD", null, this, Audio496095_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio496095" + "_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        // The playlist reaches the manager through the static setter before the SAVE intent starts
        // it.
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.action.SAVE", null, this, Audio496095_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio496095" + "_playlist.json");
        Audio496095_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible: pause only when isPlaying is true and the
        // service plays this playlist.
        boolean showPause = false;
        if (isPlaying && isPlayingCurrentPlaylist()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(ImageButton.GONE);
            } else {
                playButton.setVisibility(ImageButton.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(ImageButton.VISIBLE);
            } else {
                pauseButton.setVisibility(ImageButton.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {

        // SHUFFLE keeps the current drawable and takes the active tint; any other mode resets the
        // shuffle drawable and takes the inactive tint.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable, and ALL_TRACKS and OFF use the plain repeat
        // drawable. ONE_TRACK and ALL_TRACKS end with the active tint, and OFF and anything else
        // get the inactive tint.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages are skipped, and the same Toast object is reused with the new
        // text.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view, so it records the title even when the view is
        // missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void stopBlinking() {
        // Acts only when both the blinker and the time view exist, and leaves the time visible so
        // it does not stay hidden mid-blink.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(TextView.VISIBLE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False without the bound cache service or without a file name; otherwise it checks the
        // path the cache service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
    }

    // Hands the playlist to the service, keeping the service's current track when it plays the same playlist.
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // Reconciliation runs only when the service holds another playlist object, and if
                // that object is not the same playlist the service is left untouched.
                if (!servicePlaylist.isSameObject(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item. Otherwise the new playlist is searched for that item, first as
                    // an item and then by URI. For example, if the current track moved from index
                    // 4 to 6 after an expansion, the search finds 6.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = playlist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's player state before the service
                // receives it.
                playlist.playerState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        // Binds the playback service with the START action and player type 0 unless a bind exists
        // or is pending, then binds the cache service and registers the three receivers. It ends
        // by showing idle controls until onServiceConnected fills them.
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev794332.app931159.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when binding fails, so the flag records whether a
            // connection is expected.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Make intent filter
        if (audioServiceReceiver == null) {
            IntentFilter filters = new IntentFilter("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED");
            filters.addAction("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filters.addAction("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED");
            filters.addAction("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED");
            filters.addAction("com.mivorio.dev794332.app931159.broadcast.ERROR");
            filters.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filters);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        updateControls();
    }

    @Override
    protected void onRestart() {
        // After a restart only expandable playlists are refreshed. An EXPANDED status from the
        // manager starts a new expansion, and SAVED reloads the file with the same one-day maximum
        // age as onCreate.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio496095_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = (1L * 60 * 60 * 24 * 1 * 1000);
                loadPlaylist(maxAgeMillisecs);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Saves the list position each time the screen leaves the foreground, so updateAdapter can
        // restore it.
        super.onPause();

        savePosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad again when the base class reports a delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStop() {
        // Saves the playlist unless the manager is already saving or expanding. It then cancels
        // the cache sync, unbinds both services, unregisters the receivers and drops cached views,
        // so the next onStart starts clean.
        super.onStop();
        // The paused-time blink stops with the screen; the player connection starts it again.
        stopBlinking();

        if (playlistExpandable) {
            if (!Audio496095_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefresh();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata fetch and drops the pending item and the service reference.
        if (metadataLoadTask != null) {
            metadataLoadTask.cancel(true);
            metadataLoadTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that an instance is being retained for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info and title state that onCreate reads back. The description scroll
        // offset is taken from the live view only while the info dialog is showing.
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts from the playback service are ignored unless it plays this screen's
            // playlist.
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold an AudioService.State name, since valueOf throws for
                // anything else.
                switch (AudioService.State.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // 0:00. Playing refreshes all controls. Paused shows play and starts the
                    // blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Stopped resets the position and buttons and blanks the title, unless
                        // no_track is showing.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }

                // Every state change redraws the list so the row status marks follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates move the bar and the elapsed time only while the seek bar
                    // is known.
                    int position = intent.getIntExtra("com.mivorio.dev794332.app931159.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, non-empty text is
                // blanked unless no_track is already showing, matching the Stopped handling above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev794332.app931159.broadcast.ERROR".equals(action)) {
                // An error message takes over the title line.
                String message = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the manager's results. LOADED and EXPANDED replace currentPlaylist with the
            // manager's playlist, reapply the persisted modes, reconcile with the service and
            // redraw. NOT_LOADED starts an expansion, and an expansion error stops the refresh
            // progress.
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should adopt the new playlist is decided before
                // currentPlaylist is replaced, so it is compared against the old one. A service
                // with no playlist or with the same playlist adopts it.
                boolean updateService = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        updateService = true;
                    }
                    else if (audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        updateService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio496095_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After a load, the playlist is saved back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption rule as for a load, checked against the playlist shown before the
                // expansion.
                boolean updateService = false;

                if (audioService != null) {
                    if (audioService.getPlaylist() == null) {
                        updateService = true;
                    }
                    else if (audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                        updateService = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio496095_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress stops whether or not a playlist came back.
                stopRefresh();
            }
            else if ("com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must be a PlaylistStatus name, and only ERROR_EXPANDING has
                    // an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                    }
                }
            }
        }
    }

    private int displayRotation = -1;
}
