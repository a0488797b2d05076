/*
 * Shows one audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * using start intents and direct calls. The playlist is built from resource arrays or, when those
 * mark it expandable, obtained from Audio520075_PlaylistManager. The manager's local broadcasts
 * replace the playlist field, hand it to the audio service and redraw the list. onStart binds the
 * audio and cache services and registers three local receivers, and onStop undoes this and saves
 * the playlist. Audio service broadcasts update the seek bar, times, title and buttons only while
 * that service plays this playlist; context-menu actions set sounds, share, cache tracks and show
 * track info.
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
 * The activity is its own click listener for the control buttons and also the adapter's item-click
 * and context-menu listener, which is why refreshList passes this three times to the
 * PlaylistAdapter constructor.
 */
public class Audio520075
    extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this activity; it is consulted only in
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

    /**
     * The three receivers are non-null exactly between their registration in onStart and their
     * removal in onStop; the null checks in onStart keep a second onStart from registering the
     * same receiver type twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Assigned in onCreate, which runs before onStart registers the receivers and before onStop
	 * unregisters them, so both can use it without a null check.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Null until audioConnection connects and again after onDestroy; methods here check it for
	 * null before use because the connection can come later than the UI events that need it.
	 */
	private AudioService audioService;
    /**
     * Set when cacheConnection connects; CacheSyncTask reads it from its background thread through
     * the activity field, and context-menu actions fall back to start intents for
     * AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private RefreshTask cacheObserver;

    protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * -1 means the app name id has not been looked up yet; onCreate fills it once and the share
     * actions use it to build the fallback message naming the app.
     */
    int appNameId = -1;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding turns true as soon
     * as bindService is called; onStart binds only when both are false, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the boolean returned by bindService, so a failed bind leaves it false and onStop does
     * not call unbindService for the cache connection.
     */
    private boolean cacheBound;

    /**
     * True when the resource arrays mark the playlist as expandable; then the list comes from the
     * playlist manager, the refresh action is offered, and onStop and onRestart save or reload it.
     * Kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * The list the adapter shows. It is replaced as a whole by playlist manager broadcasts, and
     * onServiceConnected swaps in the service's own object when isSamePlaylist matches, so both
     * then share one current index.
     */
    private Playlist playlist;

    private int displayRotation = -1;
    /**
     * Compared by hasNewHtml against a stream uri before stream metadata is fetched; volatile, so
     * a write on one thread is seen by reads on others, and saved in the instance state so the
     * comparison survives recreation.
     */
    volatile String lastBadStreamUrl;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable and kept in the saved state.
     */
    private boolean needRefresh;

    /**
     * Records a request to show refresh progress that arrived before the options menu existed;
     * onCreateOptionsMenu honors it once refreshItem is available, and showRefreshing and
     * hideRefreshing clear it.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshItem;  // refresh menu item, shows progress while the playlist is expanded
    /**
     * True from onRetainCustomNonConfigurationInstance, which runs during a configuration change,
     * until the next onPause resets it.
     */
    private boolean isRetaining;
    /**
     * When true, track 0 is started once the service connects or refreshList runs, then the flag
     * drops to false; it starts false on every creation.
     */
    private boolean pendingPlay;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
     * once, by onServiceConnected or refreshList, and takes precedence over pendingPlay.
     */
    private int autoPlayTrack = -1;
    // Track whose info is being fetched; kept in the saved instance state.
    AudioItem pendingItem;
    /**
     * The running metadata task for pendingItem; it is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and showTrackInfo clears it when results arrive.
     */
    MetadataLoadTask pendingTask;
    /**
     * A new sync task is started on every cache service connection; the field holds the latest one
     * so onStop can cancel it.
     */
    private Audio520075.CacheSyncTask cacheSyncTask;

	/**
	 * The view references are looked up lazily; onStop clears seekBar and titleView so that the
	 * next updatePlayerUi and setTrackTitle look them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private View trackInfoView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Vertical scroll of the track info dialog, saved in onSaveInstanceState while that dialog
	 * shows and re-applied by onPrepareDialog after the description is set.
	 */
	int trackInfoScrollY;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; when true at creation,
     * the playlist is loaded with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists; several branches
     * compare it with the no_track string to decide whether to replace or blank the title.
     */
    private String statusText;
    /**
     * The track* strings are the contents of the info dialog: showTrackInfo fills them,
     * onPrepareDialog renders them, and they are saved and restored so the dialog shows the same
     * text after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * permissionRequest (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex remember the
     * action waiting for a permission result or the settings screen; -1 in either means nothing is
     * pending.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from preferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused, so rapid shuffle or repeat toggles replace the shown text instead of
     * queuing new toasts.
     */
    private Toast toast = null;

    /**
     * primaryColor tints active controls and secondaryColor the inactive shuffle and repeat
     * indicators; both start at the theme default until applyColors runs.
     */
    private int toolbarColor;
    private int primaryColor = ThemeUtils.DEFAULT_COLOR;
    private int secondaryColor = ThemeUtils.DEFAULT_COLOR;

	/**
	 * These flags gate both which context-menu entries are added and whether the selected action
	 * runs; they start true.
	 */
	private boolean canSetRingtone = true;
	private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
	private boolean canShare = true;
    private boolean showShareAction = true;

    /**
     * Alternates on each blink tick and decides whether that tick shows or hides the current time.
     */
    private boolean blinkVisible = false;

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the
     * main thread; metadata callbacks use it to move UI work there.
     */
    private final Handler handler = new Handler();

    /**
     * Reconciles this screen's playlist with whatever the audio service already holds once the
     * bind completes, then runs any pending play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder is this app's ServiceBinder and the service comes out of its
            // serviceReference; the null checks below allow for get() returning null.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;
            // Refreshing first shows the service's current state before the playlist is
            // reconciled.
            updatePlayerUi();

            // A service left paused on this playlist restarts the time blink, which onStop had
            // stopped.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused && blinker != null)
            {
                blinker.start();
            }

            // Only a non-empty service playlist can be adopted. When isSamePlaylist matches, the
            // activity takes the service's object so both share current index and player state;
            // when it differs, both keep their own; when the service has none or an empty one, it
            // receives this activity's playlist.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Playback requested from here starts at position 0 with resume disabled;
                        // the same pair is set in other places where this activity hands a
                        // playlist to the service.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                }

                // autoPlayTrack wins over pendingPlay; both are cleared afterwards so a later
                // reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingPlay = false;
                } else if (pendingPlay)
                {
                    playTrack(0);
                    pendingPlay = false;
                }
            }

            // Icons follow the stored modes, not the service's, because getShuffleMode and
            // getRepeatMode read preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Called when the connection to the service is lost, not on unbindService; only
        // serviceBound is cleared, so onStart binds again only after onStop has reset
        // serviceBinding.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Once the cache service is bound, it is given its data file names and a CacheSyncTask
     * reconciles cache entries with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadIfAvailable("Audio520075_cache.dat");
            // The task reads the playlist and both services through its activity field on a
            // background thread and redraws the list afterwards if anything changed.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio520075.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flags are reset; if the connection comes back, onServiceConnected runs
            // again and starts a new sync task.
            cacheBound = false;
            cacheObserver = null;
        }
    };

    /**
     * Each tick flips the current time's visibility. blinkVisible starts false, so the first tick
     * hides the time and the second shows it; stopBlink leaves it visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position while it plays. It reposts itself after 1000 ms only while
     * isPlaying() is true and seekBar exists, so pausing, stopping or onStop clearing seekBar ends
     * the loop; updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // -1 means no position is available; the bar gets -1 and the label shows 0:00.
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1)
                    {
						seekBar.setProgress(progress);
                        setCurrentTime(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
            }
        }
    };


    /**
     * Delegates to the shared checker with the fixed key material.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio520075_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be obtained before onStart, which registers receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio520075_activity_title);

        // The control bar is inflated from a ViewStub. setInflatedId(NO_ID) keeps the inflated
        // root's own id instead of giving it the stub's id; if inflation yields nothing, the stub
        // is hidden.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null)
        {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);
            View controlsView = controlStub.inflate();
            if (controlsView == null)
            {
                controlStub.setVisibility(View.GONE);
            }
        }
		
		// Play and pause are cached in fields because setPlayButtons toggles their visibility on
		// every state change; the other buttons only need this activity as click listener.
		if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null){
            indicatorRepeat.setOnClickListener(this);
        }
        // Becomes true when a metadata fetch was in progress at save time, which, like an open
        // info dialog, forces a max age of 0 for the playlist load below.
        boolean savedShowingTrackInfo = false;
		
		// The layout is expected to contain the recycler; setHasFixedSize tells it that item
		// changes do not resize the view.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }
		
		// Every key read here is written by onSaveInstanceState; missing keys fall back to null,
		// false or 0.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");


			// A restored pendingItem means a track info request was open when the state was saved.
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedShowingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The restored status text is shown at once, before the audio service connects.
			statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
        Intent intent = getIntent();
		if (intent != null)
		{
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingPlay = false;

        // When the playlist manager is idle, the resource arrays decide the source: expandable
        // playlists are loaded from the manager's saved file, others are built here directly.
        if (!Audio520075_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio520075_track_types,
                    R.array.Audio520075_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // An open info dialog or an in-flight info request asks for a max age of 0;
                // otherwise the fixed non-zero age is used.
                long maxAgeMillisecs = !showingTrackInfo && !savedShowingTrackInfo ? 0x5265c00L : 0L;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable list is built from the four parallel resource arrays with the
                // stored shuffle and repeat modes, then shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio520075/playlist_931159_794332_520075";
                Playlist.PlaylistExpander expander = builder.fromResources(this,
                        R.array.Audio520075_track_files,
                        R.array.Audio520075_track_titles,
                        R.array.Audio520075_track_descriptions,
                        R.array.Audio520075_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The id is the class name, so it is the same on every creation of this activity.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // The playlist manager is already loading or expanding the playlist.
            if (savedInstanceState == null) {
                // The manager is already busy with this playlist, so no load is started. On a
                // fresh start the expandable flag is recomputed; after recreation the saved flags
                // are kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio520075_track_types,
                        R.array.Audio520075_track_files);
                needRefresh = playlistExpandable;
            }
			
            // While expanding, progress is requested; if the menu does not exist yet,
            // showRefreshing stores the request in startProgressWhenReady.
            if (Audio520075_PlaylistManager.isExpanding(this))
            {
                showRefreshing();
            }
        }

        // Hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyColors to take the foreground color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Tints the player controls. textColor -1 means derive the color from the toolbar theme, and
     * if the theme attribute is missing primaryColor keeps its previous value. Since -1 is also
     * opaque white as an ARGB int, a white textColor takes the same theme path.
     */
    private void applyColors(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.getForegroundColor(ThemeUtils.createTheme(this, toolbarTheme));
            }
        } else
        {
            primaryColor = textColor;
        }
        // secondaryColor defaults to primaryColor and becomes the theme's inactive variant of it
        // when the toolbar theme exists.
        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarTheme), primaryColor);
        }

        // Playback buttons, title and time labels use primaryColor; shuffle and repeat start with
        // secondaryColor, and updateShuffleIcon and updateRepeatIcon switch them to primaryColor
        // when a mode is on.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView)findViewById(R.id.track_title);
        if (title != null)
        {
             title.setTextColor(primaryColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null)
        {
            next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null)
        {
            timeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Called with colors taken from the toolbar; backgroundColor -1 means none and leaves the
     * control bar background untouched, while textColor is passed on to applyColors with the same
     * -1 meaning.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(textColor);
    }

    /**
     * Lowercases the fixed prefix and appends the suffix, yielding audio_event.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
	
    @Override
    protected void onStart()
    {
        super.onStart();

        // Re-read on each start so a changed preference applies after returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags prevent a second bind while one is already pending or established.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The start action and player type 0 travel in the binding intent; bindService does
            // not call onStartCommand, so these extras reach the service only through onBind.
            Intent intent = new Intent("com.mivorio.dev794332.app931159.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
		
		// All receivers are registered on the LocalBroadcastManager, so only broadcasts sent
		// inside this process reach them.
		if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.ERROR");
            // The filter category lets intents carrying DEFAULT match; intents without any
            // category match regardless.
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
		
		if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
		
	    // Listens for the manager's load, expand, save and error results for this playlist.
	    if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Draws the current state in case the service was already connected before this start.
        updatePlayerUi();
    }

    /**
     * Only expandable playlists are refreshed when the activity returns from stopped: an EXPANDED
     * status starts another expansion, SAVED reloads the saved file with a max age of 86400000,
     * and any other status leaves the list as it is.
     */
    @Override
    protected  void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio520075_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected  void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
		
		// Stores scroll position and playback position whenever the activity leaves the
		// foreground; refreshList later reads the scroll position back.
		savePlayerState();
        isRetaining = false;
    }
	
    @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, adLayout);
	}

    @Override
    protected void onStop()
    {
        super.onStop();
        // The paused-time blink stops with the screen; the player connection starts it again.
        stopBlink();
		
		// The playlist is saved only when the manager is not already saving or expanding it.
		if (playlistExpandable && !Audio520075_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // Cancelled with interrupt; onPostExecute checks isCancelled, so a late result does not
        // touch the list.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
		
		// Unbinding only when bound or binding avoids the exception unbindService throws for a
		// connection that was never bound.
		if (serviceBound || serviceBinding)
		{
			unbindService(audioConnection);
			serviceBound = false;
            serviceBinding = false;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		// Each receiver is unregistered and set to null so the next onStart registers a fresh one.
		if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
		
		if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
		
		if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
		
        // Clearing seekBar also ends the progressUpdater loop, which stops reposting when seekBar
        // is null; titleView is looked up again by the next setTrackTitle.
        titleView = null;
		seekBar = null;
        // Collapses refresh progress and drops any deferred progress request.
        hideRefreshing();
    }

    @Override
    protected void onDestroy()
    {
        // The metadata task is cancelled here rather than in onStop, so an info request survives a
        // stop and start of the activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        // Drops the service reference; unbinding already happened in onStop.
        audioService = null;
		
        super.onDestroy();
    }

    /**
     * Marks that a configuration change is in progress; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only when set, so a restored null means no request was open.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadStreamUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is read from the dialog's scroll view only while it shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
		
		savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The empty playlist
     * built here carries path, modes and id and goes through the manager's static setter, since
     * the intent carries only resource ids, file name and save flag; the answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio520075_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio520075/playlist_931159_794332_520075";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio520075_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520075_track_files);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520075_track_titles);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520075_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520075_track_types);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio520075_playlist.json");
        // With this extra the manager saves the expanded list under the file name above, the same
        // name loadPlaylist and savePlaylist use.
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * Binds the playlist to the adapter, restores the saved scroll position and then starts
     * autoPlayTrack or track 0 when requested. With no recycler nothing happens and the play
     * requests stay pending.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created once; later calls only give it the new playlist.
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio520075));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

        // listIndex comes from the activity's own preferences written by savePlayerState, and is 0
        // when never saved.
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int listIndex = sharedPreferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Play requests need both a playlist and a connected service; otherwise they stay for
        // onServiceConnected.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playlistsEqual;
                if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    playlistsEqual = false;
                }
                else
                {
                    playlistsEqual = true;
                }
                // && binds tighter than ||: a stopped service always plays, a paused one only when
                // it holds a different playlist, and a playing one is left alone. Example: paused
                // on this same playlist, so nothing starts.
                if (audioService.isStopped() || audioService.isPaused() && !playlistsEqual)
                {
                    playTrack(autoPlayTrack);
                }
				
				// Cleared whether or not a track started, so the request runs at most once.
				autoPlayTrack = -1;
            }
            else if (!pendingPlay)
            {
                // No request pending, so nothing else to do.
                return;
            }
            else
            {
                boolean playlistsEqual;
                if (!playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    playlistsEqual = false;
                }
                else
                {
                    playlistsEqual = true;
                }
                if (audioService.isStopped() || audioService.isPaused() && !playlistsEqual)
                {
                    playTrack(0);
                }
            }
			
			// Reached after either request branch.
			pendingPlay = false;
        }
    }

    /**
     * Positions below 0, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local current index, then, if both the adapter item and the service exist, hands
     * the playlist to the service and starts playback of index through a start intent. A missing
     * item or service leaves only the index moved.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        AudioItem audioItem = null;
        // The item is taken from the adapter, which shows the same playlist, so index must be an
        // adapter position.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (playlistAdapter != null)
        {
            audioItem = playlistAdapter.getItem(index);
        }

        if (audioItem == null || audioService == null)
        {
            return;
        }
        // The service receives the whole playlist before the play intent, so TRACK_INDEX refers to
        // that list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeEnabled(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", index);
        startService(intent);
        // The next setTrackTitle looks up the title view again, which also lets updatePlayerUi
        // replace the title with the service's text.
        titleView = null;
        // If not bound yet, the same play intent is used to bind, and onServiceConnected then
        // completes the UI; when bound, the UI updates at once.
        if (!serviceBound)
        {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            return;
        } else
        {
            updatePlayerUi();
            return;
        }
    }

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * activity-private preferences used for scroll position and player state.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev794332.app931159.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the local playlist, the icon and preferences, in that
     * order; commit writes synchronously so getRepeatMode reads the new value right after. A null
     * or empty message shows no toast, which the menu paths use.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the local playlist and on the service's playlist, shuffling each
     * only when needed, then updates icon, preferences and toast as setRepeatMode does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        // The local playlist is reshuffled on every switch to SHUFFLE; switching to SEQUENTIAL
        // only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is shuffled only when there is no local playlist or when
        // hasSameOrder reports that its order differs from the freshly shuffled local one.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            boolean needsShuffle = false;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null)
                {
                    needsShuffle = true;
                } else {
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                }
            }
            if (needsShuffle)
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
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
     * Returns the stored repeat mode, defaulting to OFF. Stored values are enum names, so renaming
     * a constant makes valueOf throw IllegalArgumentException for a value stored under the old
     * name.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // valueOf never returns null, so this chain runs only when getPrefs() yields null: first
        // the local playlist, then the service, then OFF.
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            } else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            } else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves to the activity-private preferences. listIndex is the first completely visible row, 0
     * when none is fully visible; playerState and currentTrack are written only when a playlist
     * exists.
     */
    private void savePlayerState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is removed entirely when showShareAction is false, and otherwise forced
        // into the toolbar with its icon.
        if (!showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // Without needRefresh the refresh item is removed and refreshItem cleared, so
        // showRefreshing can only defer; with it, a deferred progress request is honored now.
        if (!needRefresh) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubmenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks the on entry.
                MenuItem menuItem = shuffleSubmenu.findItem(getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_on : R.id.shuffle_mode_off);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes other than ONE_TRACK and ALL_TRACKS check the off entry.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = repeatSubmenu.findItem(menuId);
                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items; the shuffle cases leave handled false and so also pass the
     * item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Repeat choices apply only with a playlist; otherwise the item goes to the superclass
            // and nothing changes.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Share text prefers what the service is playing: its now-playing text, unless empty
            // or equal to the no_track text, plus the uri of a remote item. Without a prepared
            // service the local current item is described by buildShareText, and an empty result
            // falls back to the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // A space separates the text from the uri only when text exists, so a remote
                    // item with no usable now-playing text shares just its uri.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildShareText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message);
                startActivity(shareIntent);
                handled = true;
                break;
            // Stores the scroll position first so the refreshed list reopens at the same row, then
            // starts expansion with progress shown.
            case R.id.refresh:
                savePlayerState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            // Stop goes to the service only when it is connected; the item counts as handled
            // either way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * False when either side is missing; otherwise isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The group id encodes the action and the item id the list position, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem track = playlist.getItem(position);
            if (track != null)
            {
                menu.setHeaderTitle(track.title);
                // The info entry (group 6) is added only for a non-null track.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else{
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as its flag; notification, alarm and
            // share entries need only their flags.
            if (canSetRingtone && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the group id, with the item id as track position. Position -1 and unknown
     * groups go to the superclass; every known group returns true even when its action is skipped.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean changed;
        int position = menuItem.getItemId();
        changed = true;
        if (position != -1)
        {
        switch (menuItem.getGroupId())
        {
            default:
                return super.onContextItemSelected(menuItem);
            // Groups 1 to 3 first need write-settings access: if granted, the storage permission
            // step follows; if not, a dialog offers the system settings screen and
            // onActivityResult resumes with the same request.
            case 1:
				if (canSetRingtone)
				{
					if (canWriteSettings()) {
						handleStoragePermission(1, position);
                        break;
					}
				    else
                    {
                        handleSettingsPermission(1, position);
                    }
				}
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    }
                    else {
                        handleSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    }
                    else {
                        handleSettingsPermission(3, position);
                    }
                }
                break;
            // Shares one track's text from buildShareText, falling back to the app name when it is
            // empty; a missing item or playlist gives an error toast and no intent.
            case 4:
                if (canShare)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null)
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            String message = buildShareText(audioItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Groups 16 and 17 act only when the position is the current index of the playlist the
            // service plays: 16 sends the pause action and 17 the stop action.
            case 16:
                if (audioService != null && playlist != null)
                {
                    boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistsEqual && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null)
                {
                   boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistsEqual && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // Resets a track to its start: the current track of this playlist is also seeked to 0,
            // and the cached progress is set to 0 when the cache service is bound. The list is
            // redrawn unless nothing was done, which happens only for a non-current track without
            // a bound cache service.
            case 18:
                if (audioService != null && (playlist != null))
                {
                    boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (playlistsEqual && playlist.isCurrentIndex(position))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                           cacheService.setProgress(playlist.getUri(position), 0);
                        }
                    }
                    else
                    if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(position), 0);
                    }
                    else
                    {
                        changed = false;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy directly when bound, otherwise through a DELETE start intent
            // to AudioCacheService.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.delete(audioItem.uri);
                        } else
                        {
                            Intent intent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Downloads without autoplay; live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri);
                        } else
                        {
                            Intent intent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Download with autoplay: a PendingIntent for the PLAY action with this position,
            // player type 0, playlist id, manager prefix, optional title and a pending load intent
            // is handed to the cache service with the download request, or sent in a DOWNLOAD
            // start intent when unbound.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();
                        String audioTitle = audioItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev794332.app931159.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);

						if (playlist != null)
                        {
                            startIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_ID", playlist.id);
                        }

						startIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_MANAGER_PREFIX", Audio520075_PlaylistManager.getActionPrefix());

						if (audioTitle != null && !audioTitle.isEmpty())
                        {
                            startIntent.putExtra("com.mivorio.dev794332.app931159.extra.TITLE", audioTitle);
                        }

						// The manager's load intent for the saved playlist file is wrapped in its
						// own PendingIntent and travels as an extra of the play intent.
						Intent loadPlaylistIntent = Audio520075_PlaylistManager.createLoadIntent(this, "Audio520075_playlist.json");
                        startIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        // With flags 0, a request code and intent equal to an existing
                        // PendingIntent would return that one with its old extras; a fresh
                        // IdGenerator code keeps each request distinct.
                        PendingIntent startPendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                        if (startPendingIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri, false, true, startPendingIntent);
                            } else
                            {
                                Intent intent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY_INTENT", startPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start the track at position.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 14:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Track info: the item becomes pendingItem and dialog 3 opens; onPrepareDialog then
            // starts the matching metadata task.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Permission codes 1, 2, 3 map to the ringtone, notification and alarm types. The request and
     * track are kept in fields because the result arrives in a later callback.
     */
    private void handleStoragePermission(int permission, int trackIndex)
    {
        permissionRequest = permission;
        pendingTrackIndex = trackIndex;
        // Without storage permission, either a rationale dialog or the system request starts, and
        // the action resumes in onRequestPermissionsResult, whose request code is the permission
        // type. With it granted, the sound is set now and the pending request cleared.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Any other button clears the pending request too.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored type is the request code, so
                                        // onRequestPermissionsResult can map the answer back to
                                        // ringtone, notification or alarm.
                                        ActivityCompat.requestPermissions(Audio520075.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequest);
                                        break;
                                    default:
                                    permissionRequest = -1;
                                    pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permission);
            return;
        }
        // Types outside 1 to 3 do nothing but still clear the pending request.
        switch (permission) {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * One listener receives both buttons and tells them apart by the which argument; dismissing by
     * back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message,DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the permission types from handleStoragePermission; the track comes
     * from pendingTrackIndex stored before the request. A denied or empty result sets nothing, and
     * the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed; OK opens the system screen for this app with
     * request code 50, and any other outcome clears the pending request.
     */
    private void handleSettingsPermission(int permission, int trackIndex)
    {
        permissionRequest = permission;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app931159"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                }
                );
    }

    private boolean canWriteSettings()
    {
        // Before Android M, WRITE_SETTINGS is granted at install time, so true is returned without
        // a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called by metadata task callbacks, possibly off the main thread; the pending request is
     * cleared at once and all UI work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler == null)
        {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public final void run()
            {
                // Removing dialog 3 closes the progress dialog and discards it, so the next
                // showDialog(3) builds a fresh one.
                removeDialog(3);
                // metadata is compared by reference with the shared empty instance; both null and
                // that instance fall to the plain title branch.
                if (metadata != null && metadata != TrackMetadata.empty())
                {
                    String newline = System.getProperty("line.separator");
                    // A known song title is added after a blank line, e.g. item title Radio and
                    // song Tune give Radio, an empty line, then Tune.
                    if (metadata.getSongTitle().length() > 0)
                    {
                        trackTitle = (new StringBuilder()).append(item.title).append(newline).append(newline).append(metadata.getSongTitle()).toString();
                    } else
                    {
                        trackTitle = item.title;
                    }
                    // Five lines: online or offline status (online when streamStatus is non-zero),
                    // current and unique listeners, peak, maximum and bitrate, joined with the
                    // platform line separator.
                    trackShoutcast = (new StringBuilder()).append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline).append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)
                    })).append(newline).append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(metadata.peakListeners)
                    })).append(newline).append(getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(metadata.maxListeners)
                    })).append(newline).append(getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(metadata.bitrate)
                    })).toString();
                } else
                {
                    trackTitle = item.title;
                    trackShoutcast = "";
                }
                // Artist, album and year are always blank here, so onPrepareDialog hides those
                // sections; the description comes from the item.
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
                trackDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // showDialog(2) calls onPrepareDialog, which renders these fields.
                showDialog(2);
                hasNewHtml(item.uri);
            }
        });
    }

    /**
     * True for any non-null uri other than the last one stored as lastBadStreamUrl.
     */
    private boolean hasNewHtml(String url)
    {
        return url != null && !url.equals(lastBadStreamUrl);
    }
	
    /**
     * Creates each managed dialog once per id: 2 is the track info dialog and 3 the indeterminate
     * progress shown while metadata loads.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                // Cancelling the progress dialog cancels the running task, forgets the item and
                // discards the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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

    /**
     * Runs before each showing of a managed dialog: for 3 it starts the metadata fetch for
     * pendingItem, for 2 it copies the track* fields into the info view.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id != 2)
        {
            if (id == 3) {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Streams are queried over the network unless their uri is the one stored as
                    // lastBadStreamUrl; then empty metadata is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            StreamMetadataTask streamTask = new StreamMetadataTask(new Audio520075$16(this, audioItem));
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }

                        showTrackInfo(audioItem, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = audioItem;
                    InfoCallback callback = new Audio520075$17(this, audioItem);
                    // Assets are opened as file descriptors under the playlist folder, e.g. folder
                    // sounds and uri a.mp3 give sounds/a.mp3; without a folder the uri is used
                    // alone.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        pendingTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            // An asset that cannot be opened clears the request and posts a
                            // callback instead of starting a task.
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio520075$18(this, audioItem));
                            }
                            return;
                        }
                    }
                    // Anything that is neither stream nor asset is read from its uri as a file.
                    FileMetadataTask fileTask = new FileMetadataTask(callback);
                    pendingTask = fileTask;
                    fileTask.execute(new String[]{audioItem.uri});
                    return;
                }
                // No pending item: the progress dialog is removed after it is shown, with an error
                // toast.
                if (handler != null) {
                    handler.post(new Audio520075$19(this));
                }
            }
        } else {
            // Each section (artist, album, year, trackShoutcast, description) shows heading, line
            // and text when its field is non-empty and hides all three otherwise; an empty title
            // shows the track_has_no_title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear == null || trackYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied after layout through post, and only when a
                        // description exists, since this is the only place it is restored.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code of the write-settings screen opened by handleSettingsPermission;
        // the outcome is read from canWriteSettings, not from resultCode.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                // Access granted: continue with the storage permission step for the remembered
                // request.
                if (permissionRequest != -1 && pendingTrackIndex !=-1)
                {
                    handleStoragePermission(permissionRequest, pendingTrackIndex);
                }
            } else
            {
                permissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // An unavailable TelephonyManager counts as telephony present; only PHONE_TYPE_NONE
        // reports none.
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * type is the RingtoneManager type: ringtone, notification or alarm. External storage must
     * be mounted, and live streams are refused.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        String state = Environment.getExternalStorageState();
        // Environment.MEDIA_MOUNTED is the string mounted; any other state, such as read-only,
        // gives the no-storage toast.
        if ("mounted".equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                // Invalid indexes leave audioItem null and end in the could-not-get-item toast.
                if (playlist.isValidIndex(trackIndex))
                {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only ringtones
                    // are refused.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service receives item, folder and type; SetRingtoneReceiver is
                    // registered for its RINGTONE_SET and ERROR actions.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * Maps the three RingtoneManager types to labels and throws IllegalArgumentException for any
     * other value; callers here pass only those three.
     */
    private String getTypeLabel(int type)
    {
        switch (type)
        {
            default:
                throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(type).toString());
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Builds the share sentence for one item, returning an empty string when there is nothing to
     * share so callers can substitute the app name.
     */
    private String buildShareText(AudioItem audioItem)
    {
        String message = "";
        if (audioItem != null)
        {
            String text = audioItem.title;
            if (text != null && text.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;
                if (artist != null && artist.length() > 0)
                {
                    hasArtist = true;
                } else
                {
                    hasArtist = false;
                }
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                } else
                {
                    hasAlbum = false;
                }
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                } else
                {
                    hasYear = false;
                }
                // Without an artist, details go in parentheses only if album or year exist: Song
                // (Album), Song (Year) or Song (Album, Year).
                if (!hasArtist)
                {
                    if (hasAlbum || hasYear)
                    {
                        String withDetails = (new StringBuilder()).append(text).append(" (").toString();
                        if (hasAlbum)
                        {
                            withDetails = (new StringBuilder()).append(withDetails).append(album).toString();
                            if (hasYear)
                            {
                                withDetails = (new StringBuilder()).append(withDetails).append(", ").toString();
                                withDetails = (new StringBuilder()).append(withDetails).append(year).toString();
                            }
                        } else
                        if (hasYear)
                        {
                            withDetails = (new StringBuilder()).append(withDetails).append(year).toString();
                        }

                        text = (new StringBuilder()).append(withDetails).append(")").toString();
                    }
                } else
                {
                    // With an artist, the parentheses always open with it: Song (Artist), Song
                    // (Artist, Year), or Song (Artist, Album, Year) when all exist.
                    text = (new StringBuilder()).append(text).append(" (").toString();
                    text = (new StringBuilder()).append(text).append(artist).toString();
                    if (hasAlbum)
                    {
                        text = (new StringBuilder()).append(text).append(", ").toString();
                        text = (new StringBuilder()).append(text).append(album).toString();
                    }
                    if (hasYear)
                    {
                        text = (new StringBuilder()).append(text).append(", ").toString();
                        text = (new StringBuilder()).append(text).append(year).toString();
                    }

                    text = (new StringBuilder()).append(text).append(")").toString();
                }

                // Remote items append the uri after a space, e.g. Song (Artist) followed by the
                // stream uri.
                if (audioItem.isRemote())
                {
                    if (text.length() > 0)
                    {
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    }

                    text = (new StringBuilder()).append(text).append(audioItem.uri).toString();
                }

                message = text;

            } else
            {
                // Without a title, details are ignored and the uri alone is used, or nothing when
                // the uri is empty too.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                {
                    message = audioItem.uri;
                }
            }
        }

        // An empty message stays empty, so that callers checking for length 0 name the app
        // instead.
        return message.length() == 0 ? message : getString(R.string.listening_to, new Object[] {
                message
        });

    }

    /**
     * Handles the control bar buttons; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        // Play restarts the service on the playlist's current index, or 0 without a playlist, at
        // start position 0.
        if (id == R.id.play)
        {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }

                intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause)
        {
            // Pause and stop need a connected service and otherwise do nothing.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop)
        {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev)
        {
            // When the service plays this playlist, the skip goes to the service; otherwise only
            // the local current index moves and the list is redrawn to show it, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null){
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming each new
            // mode.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Shows progress by expanding the refresh action view when the menu item exists; otherwise the
     * request is stored for onCreateOptionsMenu.
     */
    private void showRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
            return;
        } else
        {
            startProgressWhenReady = true;
            return;
        }
    }

    /**
     * Collapses the progress view when the item exists and always drops a deferred request.
     */
    private void hideRefreshing()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the player controls from the service. When the service plays this playlist and is
     * prepared, it sets bar range, position, times and possibly title and starts polling; when the
     * service is missing or plays another list, everything resets to an empty no_track state and
     * the blink stops.
     */
    private void updatePlayerUi()
    {
        // Looked up each time because onStop clears the field; without a seek bar in the layout
        // nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null)
        {
            return;
        }

        if (audioService != null && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.isPrepared())
            {
                seekBar.setMax(audioService.getDuration());
				
				// The service text replaces the title when titleView was reset (playTrack and
				// onStop clear it), when no text was set yet, or when it still shows no_track.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

				int progress = audioService.getCurrentPosition();
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                } else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
				
				int duration = audioService.getDuration();
				if (duration != -1)
                {
                    setTotalTime(TimeFormat.format(duration));
                } else
                {
                    setTotalTime("0:00");
                }

				// Polling starts only while playing; progressUpdater stops itself when playback
				// ends.
				if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                seekBar.setProgress(0);
            }
            // A new listener is set on every call. Only user drags seek, and only when the service
            // plays this playlist; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    if (fromUser && audioService != null)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.format(progress));
                    }
                }
                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            setPlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
			
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file with the given max age; the receiver
     * handles PLAYLIST_LOADED and turns PLAYLIST_NOT_LOADED into expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.action.LOAD", null, this, Audio520075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio520075_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.action.SAVE", null, this, Audio520075_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio520075_playlist.json");
        // The playlist goes to the manager through its static setter before the SAVE intent, since
        // the intent carries only the file name.
        Audio520075_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a newly loaded playlist to the audio service, keeping its current track.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers assign newPlaylist to playlist first, so isSameObject below compares the
        // service's list with the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkState();
                // If the service already holds the new object, only player state is copied; a
                // different object is matched only when isSamePlaylist agrees, otherwise the
                // service keeps its own playlist and nothing is changed.
                if (!servicePlaylist.isSameObject(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // The service's index is used directly when the item at it is the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by uri. Example: index -1 and the playing uri found at
                    // row 4 gives 4.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            serviceIndex = newPlaylist.indexOf(currentTrack);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else
                        {
                            serviceIndex = -1;
                        }
                    }
                    // If the playing item is not in the new list, serviceIndex stays -1 or out of
                    // range and the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(serviceIndex))
                    {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The new playlist inherits the service's player state before it is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist; only the early return above keeps the
            // new list from the service.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when isPlaying is true and the service plays
     * this playlist.
     */
    private void setPlayButtons(boolean isPlaying)
    {
        boolean playing;

        if (isPlaying && isPlayingThisPlaylist())
        {
            playing = true;
        } else
        {
            playing = false;
        }

		if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            } else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * SHUFFLE only changes the tint to primaryColor; other modes also reset the drawable and use
     * secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, ALL_TRACKS uses the plain repeat drawable
     * tinted primaryColor, and OFF and other modes use it with secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
	
	/**
	 * Null or empty text shows nothing; the Toast is created once and only its text is replaced.
	 */
	private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
			
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Time labels are looked up on first use and kept in fields.
     */
    private void setTotalTime(String time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
	
    private void setTrackTitle(String title)
    {
        // statusText is updated even when no title view exists, so later comparisons see the
        // latest text.
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

	/**
	 * The blinker is stopped only once the time view has been found, and the view is left visible.
	 */
	private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
	
    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else
            if ("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }


    /**
     * Turns audio service broadcasts into UI updates. Every broadcast is ignored unless the
     * service plays this playlist, so playback started from another list does not alter this
     * screen.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.STATE");

				intent.getIntExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
				
				// The STATE extra must be the exact name of an AudioService.State constant for
				// valueOf.
				AudioService.State audioState = AudioService.State.valueOf(stateString);

				switch(audioState) {
                    case Playing:
                        updatePlayerUi();
                        setPlayButtons(true);
                        stopBlink();
                        break;
                    // Paused keeps the last position and starts blinking the time.
                    case Paused:
                        setPlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Preparing already shows pause and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Stopped resets the bar and time; the title is blanked unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
				
				// Every state change redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED".equals(action))
            {
                int position;
                // The position is applied only while the seek bar exists; the extra defaults to 0.
                if (seekBar != null)
                {
                    position = intent.getIntExtra("com.mivorio.dev794332.app931159.extra.SEEK_POSITION", 0);
                    String timeString = TimeFormat.format(position);
                    seekBar.setProgress(position);
                    setCurrentTime(timeString);
                }
            } else if ("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newText = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track; a non-empty text arriving while the service is
				// stopped blanks the title instead, unless it already shows no_track or none was
				// set.
				if (newText == null || newText.length() == 0)
                {
                    newText = getString(R.string.no_track);
                } else
                if (audioService != null && audioService.getState() == AudioService.State.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev794332.app931159.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a missing message leaves it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Handles the playlist manager's results for this playlist.
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, because it compares the service's list with
                // the old one: true when the service has no playlist or the same one.
                boolean applyToService;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    applyToService = true;
                } else
                {
                    applyToService = false;
                }
                // The stored modes are read first and copied onto the new playlist, which comes
                // from the manager's static getter.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio520075_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list is saved back through the manager.
                    savePlaylist();
                    // The service gets the new list again when it had none or the old one, even if
                    // syncServicePlaylist returned early.
                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    // A paused service on this playlist resumes the time blink.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.State.Paused && blinker != null)
                    {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean applyToService;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    applyToService = true;
                } else
                {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio520075_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (applyToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden whether or not a playlist arrived.
                hideRefreshing();
            } else if ("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            } else if ("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS carries a PlaylistStatus name; only ERROR_EXPANDING changes the UI, by
                // hiding progress.
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                            case ERROR_EXPANDING:
                                hideRefreshing();
                                break;
                            case ERROR_SAVING:
                                break;

                            case ERROR_LOADING:
                                break;
                            default:
                                break;
                    }
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries with files on disk and with the audio service's
     * state, started on each cache service connection. doInBackground returns whether any entry
     * changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask
        extends AsyncTask
    {
        Audio520075 activity;

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Skipped when cancelled or the recycler is gone.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object params[])
        {
            // Stays false when the playlist or cache service is missing.
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null)
            {
                // QUEUED entries are downloaded only when isMobileConnected reports true.
                boolean isConnected = NetworkUtils.isMobileConnected();
                if (activity.audioService != null)
                {
                    // Only when the service plays this playlist can an item be current.
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem;
                    if (isPlaylistPlaying)
                    {
                        currentAudioItem = activity.audioService.getCurrentItem();
                    } else
                    {
                        currentAudioItem = AudioItem.empty();
                    }
                    // The loop stops early on cancellation.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            // isCurrent marks the item the service is playing; when another
                            // playlist plays, AudioItem.empty() is matched instead.
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // Autoplay entries lose the mark when the file name is empty or
                                // the file is missing.
                                if (cacheItem.autoplay)
                                {
                                    // The autoplay mark is dropped when the cached file is gone.
                                    if (activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !(new File(activity.cacheService.getPath(cacheItem.fileName))).exists())
                                    {
                                        activity.cacheService.setAutoplay(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // A DOWNLOADED entry without the mark gets it when its file
                                    // exists and is reset to NONE when not; either counts as a
                                    // change.
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName))).exists())
                                    {
                                        activity.cacheService.setAutoplay(uri, true);
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (isConnected && status == CacheItem.CacheStatus.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) && (!isPlaylistPlaying || !isCurrent))
                                {
                                    // PLAYING or STREAMING entries that are not the current item
                                    // of the playing list are set to STOPPED.
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; in any other state it is skipped
                            // without a change.
                            if (isPlaylistPlaying && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    // Without the audio service only the cached files are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            // Only uris already in the cache are checked.
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An autoplay entry whose file exists is left unchanged; otherwise
                                // the mark is cleared.
                                if (cacheItem.autoplay)
                                {
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName))).exists())
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setAutoplay(uri, false);
                                } else
                                {
                                    // Entries that are neither autoplay nor DOWNLOADED are left
                                    // alone.
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.cacheService.getPath(cacheItem.fileName))).exists())
                                    {
                                        activity.cacheService.setAutoplay(uri, true);
                                    } else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes the result to onPostExecute as an Object.
            return new Boolean(changed);
        }
    }
}
