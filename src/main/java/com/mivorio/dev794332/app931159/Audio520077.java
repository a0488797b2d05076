/*
 * Shows a playlist of audio tracks with playback controls, and drives playback by sending intents
 * to a bound AudioService while a bound AudioCacheService tracks downloads and saved progress. An
 * expandable playlist is loaded or expanded by Audio520077_PlaylistManager and comes back through
 * a static slot plus a local broadcast, which PlaylistManagerReceiver installs and syncs to the
 * service. Service state arrives as broadcasts and through a one-second poller, and updates the
 * seek bar, times, title and buttons. onStart binds the services and registers the receivers;
 * onStop undoes both and saves the playlist. The context menu offers track info, sharing, cache
 * actions and setting system sounds behind permission prompts.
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
 * Acts as its own click listener for the control buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so list rows send their taps and long-presses back here.
 */
public class Audio520077 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

/**
 * Rows are bound by a PlaylistAdapter created in refreshPlaylistView; several handlers call
 * notifyDataSetChanged on it to redraw row states.
 */
protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * Looked up again in updatePlaybackUi and cleared in onStop, so handlers that run while it is
     * null skip their seek bar update.
     */
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * Cached on first lookup in onCreate or updatePlayPauseButtons; only one of play and pause is
     * visible at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
	 * instance state and compared with the no_track string to decide whether a real title is
	 * showing.
	 */
	private String statusText;
	private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is consumed
	 * once the playlist and the service both exist, by whichever of refreshPlaylistView or the
	 * service connection sees that first.
	 */
	private int autoPlayTrackIndex = -1;
    /**
     * True when Playlist.isExpandable says the resource lists need expanding; the playlist then
     * goes through the playlist manager for loading, saving and refreshing, and the refresh menu
     * action is offered.
     */
    private boolean playlistExpandable;
    /**
     * Set when the activity retains state for a configuration change and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved in instance state so a
     * recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Records a request to start the refresh animation before the menu item exists;
     * onCreateOptionsMenu starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When set, track 0 starts as soon as the service and the playlist are both ready; onCreate
     * clears it.
     */
    private boolean startPlaybackPending;

	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Tint for active controls, derived in applyThemeColors from the toolbar theme or from the
	 * toolbar swatch's text color.
	 */
	private int accentColor = ThemeUtils.DEFAULT_COLOR;
	private int controlsBackgroundColor;
	/**
	 * Muted tint for the shuffle and repeat indicators while those modes are off.
	 */
	private int idleColor = ThemeUtils.DEFAULT_COLOR;
	/**
	 * bindingPending is set as soon as bindService is called and serviceBound once the connection
	 * arrives. onStop unbinds when either is set, because a binding exists from the bindService
	 * call onward, even before onServiceConnected runs.
	 */
	private boolean serviceBound = false;
	private boolean bindingPending = false;

	private View trackInfoView;
	/**
	 * Whether the track info dialog is open; saved and restored across recreation, and cleared by
	 * the dialog's OK and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info text, saved on recreation and applied after the dialog
	 * lays out its text.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Compared with a live stream's uri before stream metadata is fetched; when they are equal the
	 * dialog shows the item's own fields without a fetch. Declared volatile, so a read always sees
	 * the latest write from any thread.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * Track whose info is being fetched; saved as a Parcelable so a recreated activity can run the
	 * fetch again when the progress dialog is restored.
	 */
	AudioItem pendingTrack;
	/**
	 * The running metadata task, cancelled on destroy or when the progress dialog is cancelled;
	 * showTrackInfo clears it when a result arrives.
	 */
	MetadataLoadTask trackInfoTask;

	/**
	 * These switches gate which entries onCreateItemContextMenu adds and which ones
	 * onContextItemSelected acts on; shareActionEnabled instead controls the toolbar share action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	private AudioService audioService;
    private boolean blinkVisible = false;
	/**
	 * Created together with the activity on its thread, so runnables posted here from metadata
	 * callbacks run on the thread where dialogs may be shown.
	 */
	private final android.os.Handler handler = new android.os.Handler();
	/**
	 * Resource id of the app name, looked up once and used for the fallback share text.
	 */
	int appNameId = -1;
	private RefreshTask refreshTask;
	/**
	 * Background reconciliation of cache states, started when the cache service connects and
	 * cancelled in onStop.
	 */
	private CacheStatusTask cacheTask;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	
	/**
	 * Display rotation recorded at creation.
	 */
	private int displayRotation = -1;

	/**
	 * Ids of the legacy managed dialogs that onCreateDialog builds and onPrepareDialog fills.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return reachabilityChecker.isReachable(this, "material");
    }

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker reachabilityChecker = new MivorioActivity.ParentChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio520077_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

	/** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // The base class runs first and, through setContentView(), installs audio_main, so the
        // views looked up below exist.
        super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio520077_activity_title);

		// Local flag that also becomes true when a pending info fetch is restored; together with
		// the field it decides whether a saved playlist may be reused.
		boolean showingTrackInfo = false;
        // The controls live in a stub layout, so the stub is inflated before any button is looked
        // up; if inflation yields nothing the stub is hidden.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the inflated layout's own root id rather than the stub's id.
            controlStub.setInflatedId(View.NO_ID);
            View controlsView = controlStub.inflate();
            if (controlsView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }
        // On a fresh create the cached fields are still null, so the buttons are found here and
        // this activity becomes their listener.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The list is set up before any playlist is built, because refreshPlaylistView returns
        // early while recyclerView is null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // improve performance if list is fixed size
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Looked up only once, since appNameId starts at -1 and keeps its value afterwards.
		if (appNameId == -1)
			appNameId = AppInfo.getAppNameId(this);

		// Restores what onSaveInstanceState wrote, under the same keys; restoring the status text
		// also caches the title view.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track should start automatically.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
		}
		startPlaybackPending = false;

        // When the playlist manager is idle, an expandable playlist is loaded from its saved file;
        // otherwise the playlist is built straight from the four resource arrays.
        if (!Audio520077_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio520077_track_types, R.array.Audio520077_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to 24 hours old (24 × 60 × 60 × 1000 = 86,400,000 ms) is
                // accepted, but while a track info dialog is being restored the maximum age is 0.
                long maxAgeMillisecs = (!this.showingTrackInfo && !showingTrackInfo) ? 24L * 60 * 60 * 1000 : 0;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // A non-expandable playlist is built synchronously and shown at once, with shuffle
                // and repeat modes taken from the saved preferences.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio520077/playlist_931159_794332_520077";
                expander = expander.fromResources(this, R.array.Audio520077_track_files, R.array.Audio520077_track_titles, R.array.Audio520077_track_descriptions, R.array.Audio520077_track_types);
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                this.playlist = expander.build();
                refreshPlaylistView();
            }

        } else {
            // The manager is already busy, so its broadcast will deliver the playlist; the flags
            // are recomputed only on a fresh start, because restored state already holds them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio520077_track_types, R.array.Audio520077_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Keeps the refresh animation running across recreation while an expansion is still
            // under way.
            if (Audio520077_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // Hardware volume keys then change the music stream even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent from the toolbar theme rather
        // than use a swatch.
        applyThemeColors(-1);
	}

    /**
     * Colors the playback controls. -1 means "no swatch", in which case the accent
     * becomes the contrast color of the toolbar background. The idle color is used for inactive
     * shuffle and repeat indicators and is muted against the toolbar when a toolbar theme exists.
     */
    private void applyThemeColors(int textColor) {
        // With -1 and no toolbar theme, accentColor keeps its previous value, which starts as
        // ThemeUtils.DEFAULT_COLOR.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getForegroundColor(ThemeUtils.createTheme(this, toolbarTheme));
            }
        }
        else {
            accentColor = textColor;
        }

        // The idle tint starts equal to the accent and is muted only when a toolbar theme exists.
        idleColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            idleColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarTheme), accentColor);
        }

        // These locals shadow the button fields; only tints and text colors change here, not
        // visibility or listeners.
        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }

        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the idle tint here; updateShuffleIndicator and
        // updateRepeatIndicator raise them to the accent when a mode is on.
        ImageView indicatorShuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicatorRepeat = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch color of -1 means no swatch was found, so the controls keep their current
        // background.
        if (swatchColor != -1) {
            this.controlsBackgroundColor = swatchColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        // The accent is recomputed even without a swatch, since applyThemeColors treats a text
        // color of -1 as a request to derive it from the toolbar theme.
        applyThemeColors(textColor);
    }

    private static String getAudioEventKey() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	protected void onStart() {
		super.onStart();
		// Read on every start, so a changed preference applies after returning to the screen.
		playerType = PodcastPreferences.getPlayerType(this);

        // connect to audio service
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.mivorio.dev794332.app931159.audio.action.START", null, this, AudioService.class);
            // The player type extra sent with the bind is always 0 here.
            intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // bindService returns false when the service cannot be bound, which leaves the flag
            // clear so the next start tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // broadcast receiver for broadcasts from service
        if (audioServiceReceiver == null) {
        	final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED");
    	    intentFilter.addAction("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED");
    	    intentFilter.addAction("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED");
    	    intentFilter.addAction("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED");
    	    intentFilter.addAction("com.mivorio.dev794332.app931159.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

    	    audioServiceReceiver = new AudioServiceReceiver();
    	    localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

        // broadcast receiver for broadcasts from set ringtone intent service
        if (setRingtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // broadcast receiver for playlist manager
        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Before the service connects this shows the idle state, unless audioService still holds
        // the reference from an earlier connection, since only onDestroy clears it.
        updatePlaybackUi();
	}

	@Override
	protected void onRestart(){
		super.onRestart();
        // Only expandable playlists are refreshed on return: an expanded one is expanded again,
        // and a saved one is reloaded if it is under 24 hours old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio520077_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                requestPlaylistExpansion();
            } else if(status == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 24L * 60 * 60 * 1000;
                this.loadPlaylist(maxAgeMillisecs);
            }
        }
    }

	@Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and current track are written on every pause, so refreshPlaylistView can
        // scroll back to them later.
        savePlaybackState();
    	configChanging = false;
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	@Override
	protected void onStop() {
		super.onStop();
		// The paused-time blink stops with the screen; the player connection starts it again.
		showCurrentTime();
        // Skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio520077_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling lets the background loop stop early and makes onPostExecute skip its adapter
        // refresh.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when either flag is set, since the binding exists from the bindService call
        // onward.
        if(serviceBound || bindingPending){
		    unbindService(audioServiceConnection);
			serviceBound = false;
			bindingPending = false;
		}
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

		// Forgotten so that setTrackTitle and updatePlaybackUi look these views up again on the
		// next start.
		titleView = null;
		seekBar = null;

        // Also clears startProgressWhenReady.
        stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
        // Cancels any running metadata fetch and forgets its track before the activity goes away.
        if (trackInfoTask != null)	{
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // Dropped only here; onStop leaves the service reference set.
        audioService = null;

		super.onDestroy();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public  void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		// The track is saved only while a fetch is pending, and onCreate treats its presence as an
		// open info request.
		if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
    	outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog view only while the dialog is showing;
		// otherwise the key is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    private void requestPlaylistExpansion() {
        // The manager gets a bare playlist carrying only path, modes and id through its static
        // slot, plus the ids of the four resource arrays to expand. The result returns as a
        // PLAYLIST_EXPANDED broadcast, and SAVE_AFTER_EXPANDING asks the manager to save it to the
        // playlist file.
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio520077_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio520077/playlist_931159_794332_520077";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio520077_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520077_track_files);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520077_track_titles);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520077_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520077_track_types);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio520077_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress in the refresh action, or defers that until the menu exists.
        this.startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // Nothing can be bound before onCreate has found the list.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new playlist, which keeps the
        // list's view state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio520077));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore last scrolling position
        final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Automatic playback needs both a playlist and a connected service; otherwise the requests
        // stay pending for onServiceConnected.
        if ((playlist != null) && (this.audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on another playlist,
                // so a session of this same playlist is left alone. For example, with
                // autoPlayTrackIndex 3 and the service paused on this playlist, nothing plays and
                // the index is still cleared.
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (!startPlaybackPending) {
                // Nothing is pending, so the flag is left as it is.
                return;
            } else {
                boolean playlistsEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && !playlistsEqual)) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

	//////////////////////////////////////////////////////////////////////////
	//
	//                         playlist handling
	//
	//////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(final int position) {
        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAudioEventKey();
        getActivityTitleForAnalytics();
    }

	/**
	 * The index is applied to the activity's playlist and then read back through the adapter, so
	 * it must be an adapter position. The service gets the whole playlist, a start position of 0
	 * and resume turned off, so the track starts from the beginning; nothing happens while the
	 * service is null or the row has no item.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem audioItem = null;
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (playlistAdapter != null) {
            audioItem = (AudioItem) playlistAdapter.getItem(index);
        }

		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumeEnabled(false);
			
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", index);
			startService(intent);
			// Forces setTrackTitle to look the title view up again.
			titleView = null;

            // When not connected, binding again lets onServiceConnected refresh the UI; otherwise
            // the UI is refreshed at once.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
		}
	}

	/**
	 * Preference file for the shuffle and repeat modes, apart from the activity's own preferences
	 * that hold the scroll position and track.
	 */
	private static final String PREFS_KEY = "com.mivorio.dev794332.app931159.AudioActivity";
	private android.content.SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
	}
	
	/**
	 * Applies the mode to the service, the activity's playlist and the indicator, then stores the
	 * enum name under REPEAT_MODE with a synchronous commit so getRepeatMode reads it back at
	 * once. Menu callers pass a null message and get no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newRepeatMode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = newRepeatMode;
		}
		
		updateRepeatIndicator(newRepeatMode);
		
		final android.content.SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = newRepeatMode.name();
				editor.putString("REPEAT_MODE", modeName);
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			
			// Turning shuffle on reorders the activity's playlist at once; turning it off only
			// changes the mode.
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;

            // The service's list is shuffled only when hasSameOrder says it differs from the
            // activity's, so a list that already matches the freshly shuffled activity list keeps
            // that order.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle;
                if (playlist != null) {
                    needsShuffle = !servicePlaylist.hasSameOrder(playlist);
                } else {
                    needsShuffle = true;
                }
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
		}

		updateShuffleIndicator(newMode);

		final android.content.SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String modeName = newMode.name();
				editor.putString("PLAYLIST_MODE", modeName);
				editor.commit();
			}
		}
		
		if ((message != null) && (message.length() > 0))
			showToast(message);
	}
	
	/**
	 * The stored name defaults to OFF, and valueOf throws IllegalArgumentException for a name that
	 * is not a RepeatMode constant. Because valueOf never returns null, the fallbacks below run
	 * only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		final android.content.SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		
		return mode;
	}
	
	/**
	 * Same scheme as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		final android.content.SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			Playlist.ShuffleMode defaultMode = Playlist.ShuffleMode.SEQUENTIAL;
			final String modeName = prefs.getString("PLAYLIST_MODE", defaultMode.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		
		if ((mode == null)) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}

    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION means no row is completely visible, and 0 is saved in that case.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // The keys listIndex, playerState and currentTrack go to the activity's private
            // preferences; refreshPlaylistView reads listIndex back.
            final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its own icon, or removed when the share
        // action is disabled.
        if (shareActionEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refresh action is needed; an animation requested
        // before the menu existed starts now.
        if (needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and false to the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// update the shuffle and repeat mode menu items
    	MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    	if (shuffleMenuItem != null) {
    		SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
    		if (shuffleSubmenu != null) {
    			// Any mode other than SEQUENTIAL checks the "on" item.
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			int menuId;
    			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
    				menuId = R.id.shuffle_mode_off;
    			}
    			else {
    				menuId = R.id.shuffle_mode_on;
    			}

    			MenuItem menuItem = shuffleSubmenu.findItem(menuId);
    			if (menuItem != null) {
    				menuItem.setChecked(true);
    			}
    		}
    	}

    	MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    	if (repeatMenuItem != null) {
    		SubMenu repeatSubmenu = repeatMenuItem.getSubMenu();
    		if (repeatSubmenu != null) {
    			Playlist.RepeatMode repeatMode = getRepeatMode();
    			int menuId = R.id.repeat_mode_off;
    			// OFF and any mode not listed check the "off" item.
    			switch (repeatMode) {
    			case ONE_TRACK:		menuId = R.id.repeat_mode_single; break;
    			case ALL_TRACKS:	menuId = R.id.repeat_mode_all; break;
    			default: break;
    			}

    			MenuItem menuItem = repeatSubmenu.findItem(menuId);
    			if (menuItem != null) {
    				menuItem.setChecked(true);
    			}
    		}
    	}

    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;

    	switch (item.getItemId()) {
    	// This item always reports that there is no current track.
    	case R.id.goto_current_track:
			// notify that there is no current track
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
    		break;
    	case R.id.refresh:
            // The scroll position is saved before the list is replaced by the expansion result.
            this.savePlaybackState();
            this.requestPlaylistExpansion();
            getAudioEventKey();
            getActivityTitleForAnalytics();
			handled = true;

    		break;
    	case R.id.share:

			// The share text prefers the service's now-playing text and appends the uri for remote
			// tracks: now-playing "Song" on a remote item with uri u gives listening_to("Song"), a
			// space, then u. Without a prepared service the playlist's current item is described
			// instead, and an empty result becomes listening_to with the app name.
			String message = "";
			if ((this.audioService != null) && (this.audioService.isPrepared())) {
				String nowPlaying = this.audioService.getNowPlayingText();
				// The no_track placeholder is never shared as a title.
				if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
					message = getString(R.string.listening_to, nowPlaying);
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.isRemote())) {
					if (message.length() > 0) {
						message += " ";
					}
					message += currentItem.uri;
				}
			}
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                message = describeTrack(playlist.getCurrentItem());
            }
			if (message.length() == 0) {
				message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);

    		handled = true;
    		break;
    	case R.id.stop:
    		if (audioService != null) {
    			Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    			startService(intent);
    		}
    		handled = true;
    		break;
    	// Shuffle changes leave handled false, so the item also reaches the base class.
    	case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
    	case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE,null);
			break;
    	case R.id.repeat_mode_off:
			// Repeat changes apply only once a playlist exists; otherwise the base class handles
			// the item.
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
    	case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
    	default:
    		break;
    	}

        return handled || super.onOptionsItemSelected(item);
    }


	/**
	 * True only when the service is connected and its playlist is the same playlist as the
	 * activity's by isSamePlaylist; most playback UI updates and all service broadcasts are gated
	 * on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isActive = false;

        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.isSamePlaylist(servicePlaylist)) {
                    isActive = true;
                }
            }
        }
		return isActive;
	}

    /**
     * Each entry's item id carries the row position and its group id names the action, which
     * onContextItemSelected decodes. The ringtone entry also needs hasPhoneCapability.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem track = playlist.getItem(position);
                // A null track still gets the sound and share entries under a generic header, but
                // no info entry.
                if (track != null)	{
                    menu.setHeaderTitle(track.title);
                    menu.add(CONTEXT_MENU_GROUP_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if ((ringtoneMenuEnabled) && hasPhoneCapability()) {
                    menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The position comes from the item id set in onCreateItemContextMenu.
        final int position = menuItem.getItemId();
        if (position != -1) {
            int group = menuItem.getGroupId();
            switch (group) {
                // The fetch itself starts in onPrepareDialog, which reads pendingTrack when the
                // progress dialog is shown.
                case CONTEXT_MENU_GROUP_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // get new track info
                            this.pendingTrack = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Write-settings access is obtained first; requestSoundPermission then
                        // checks storage access and finally sets the sound.
                        if (canWriteSettings()) {
                            requestSoundPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSoundPermission(CONTEXT_MENU_GROUP_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        // Shares the text describeTrack builds, falling back to the app name when
                        // the track has neither title nor uri.
                        if (this.playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = describeTrack(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    // Downloads the track and hands the cache service a PendingIntent that starts
                    // AudioService playing this position, carrying a PendingIntent that wraps the
                    // manager's load intent for the playlist file. Each PendingIntent gets a fresh
                    // request code from IdGenerator so it is not merged with an earlier one of the
                    // same shape. Live streams and non-downloadable items are skipped.
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            final int requestCode = IdGenerator.next();
                            String audioTitle = selectedItem.title;
                            Intent startIntent = new Intent("com.mivorio.dev794332.app931159.audio.action.PLAY", null, this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", position);
                            startIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                            if (this.playlist != null) {
                                startIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_ID", this.playlist.id);
                            }
                            startIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_MANAGER_PREFIX", Audio520077_PlaylistManager.getActionPrefix());
                            if ((audioTitle != null) && (audioTitle.isEmpty() == false))
                                startIntent.putExtra("com.mivorio.dev794332.app931159.extra.TITLE", audioTitle);

                            Intent loadPlaylistIntent = Audio520077_PlaylistManager.createLoadIntent(this, "Audio520077_playlist.json");
                            PendingIntent loadIntent = PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0);
                            startIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_LOAD_INTENT", loadIntent);
                            PendingIntent startPendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);
                            if (startPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, startPendingIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY_INTENT", startPendingIntent);
                                    startService(intent);
                                }
                                getAudioEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Plain download without autoplay; the intent route sends AUTOPLAY
                                // false.
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; there is no intent route for it.
                    if ((this.playlist != null) && (audioCacheService != null)) {
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STREAM:
                    playTrack(position);
                    getAudioEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(position);
                    getAudioEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null) {
                        // Pause and stop act only on the track the service is playing from this
                        // playlist; any other row is ignored.
                        if ((playlist != null) && (isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(position))) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null) {
                        if ((playlist != null) && (isPlayingCurrentPlaylist()) && (playlist.isCurrentIndex(position))) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_CLEAR_PROGRESS:
                    // Resets the saved progress for the row's uri to 0, and if the row is the
                    // playing track the player also seeks to 0. A row that is not playing needs
                    // the cache service, and rows are redrawn only when something changed.
                    if ((audioService != null) && (playlist != null)) {
                        boolean changed = false;
                        if (isPlayingCurrentPlaylist() && (playlist.isCurrentIndex(position))) {
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_DELETE:
                    if (this.playlist != null) {
                        final AudioItem selectedItem = this.playlist.getItem(position);
                        if (selectedItem != null) {
                            if (audioCacheService != null)
                                audioCacheService.delete(selectedItem.uri);
                            else {
                                Intent intent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class; every known group reports the selection as
                // handled.
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

	/**
	 * The group ids double as permission request codes, so onRequestPermissionsResult maps a grant
	 * back to ringtone (1), notification (2) or alarm (3).
	 */
	private static final int CONTEXT_MENU_GROUP_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_STREAM = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_CLEAR_PROGRESS = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * Action and row waiting on a permission prompt, kept across the asynchronous dialogs and
	 * results; -1 means nothing is pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

    /**
     * Records the pending action, then either asks for storage write access, explaining first when
     * a rationale is due, or, when access is already granted, sets the sound at once and clears
     * the pending state. The action value also serves as the request code.
     */
    private void requestSoundPermission(final int action, final int trackIndex) {
        permissionRequestCode = action;
        permissionTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio520077.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            default:
                                // Any button other than OK clears the pending request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            }
        } else {
            // An unknown action does nothing but still clears the pending state.
            switch (action) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    setSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * by back or an outside touch runs cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The row comes from the stored permissionTrackIndex, because the result
                    // carries only the request code.
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_GROUP_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setSystemSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared for every request code, granted or not.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Opens the system write-settings screen for this package. The flow continues in
     * onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int action, final int trackIndex) {
        permissionRequestCode = action;
        permissionTrackIndex = trackIndex;

        // OK opens the system screen for modifying settings, scoped to this package by the data
        // uri, and its return is handled in onActivityResult; other buttons and cancelling clear
        // the pending action.
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev794332.app931159"));
                        startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * The runtime check exists only from API 23 (M); older versions report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

	/**
	 * End point of the metadata callbacks. It clears the task and pending track, then posts to the
	 * handler so that the progress dialog is removed and the info dialog is shown on the
	 * activity's thread, scrolled to the top.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog closes the progress dialog and drops its managed instance.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The empty marker is found by reference comparison, so only the object
		// TrackMetadata.empty() returns counts as no data.
		boolean validMetadata = ((metadata != null) && (metadata != TrackMetadata.empty()));
		if (validMetadata) {
			String newline = System.getProperty("line.separator");
			// With a song title the heading becomes the item title, a blank line and the song,
			// e.g. "Station" + separator + separator + "Song".
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
			}
			else {
				trackInfoTitle = item.title;
			}

			String status;
			// A non-zero stream status reads as online, zero as offline.
			if (metadata.streamStatus != 0) {
				status = getString(R.string.metadata_status_online);
			}
			else {
				status = getString(R.string.metadata_status_offline);
			}
			String listeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
			String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
			String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
			String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
			// Five lines: status, current and unique listeners, peak listeners, maximum listeners,
			// and bitrate.
			trackInfoShoutcast = status + newline + listeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// These stay blank, so onPrepareDialog hides the artist, album and year sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * True only for a non-null uri that differs from lastBadStreamUrl.
	 */
	private boolean isDifferentFromLastHtml(String uri) {
		boolean different = false;
		if (uri != null) {
			different = (!uri.equals(lastBadStreamUrl));
		}
		return different;
	}

    @Override
	protected Dialog onCreateDialog(int id) {
        Dialog dialog;
    	switch (id) {
    	case DIALOG_TRACK_INFO:
    		// create track info dialog
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               showingTrackInfo = false;
                           }
                       }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

    		break;
    	case DIALOG_GETTING_TRACK_INFO:
    		// create progress dialog with current title as message
    		ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
    		progressDialog.setMessage(getString(R.string.getting_track_info));
    		progressDialog.setIndeterminate(true);
    		// Cancelling the spinner cancels a running fetch and removes the dialog; with no task
    		// running it only closes.
    		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel any pending task
					if (trackInfoTask != null)	{
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrack = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     protected void onPrepareDialog(int dialogId, Dialog dialog) {
    	super.onPrepareDialog(dialogId, dialog);
    	switch (dialogId) {
    	case DIALOG_TRACK_INFO:
    		// Fills the view only while the dialog is meant to be visible and its view has been
    		// inflated.
    		if (showingTrackInfo && (trackInfoView != null)) {
    			// update the dialog view
    			TextView textView;

    			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
    			if (textView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						textView.setText(trackInfoTitle);
					}
					else {
						textView.setText(getString(R.string.track_has_no_title));
					}
    			}

    			// Each of the artist, album, year, shoutcast and description sections shows its
    			// heading, divider and text only for a non-empty value, and hides all three
    			// otherwise.
    			View heading = trackInfoView.findViewById(R.id.artist_heading);
    			View line = trackInfoView.findViewById(R.id.artist_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
    			if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	    				textView.setText(trackInfoArtist);
	    				textView.setVisibility(View.VISIBLE);
	    			}
    			}
    			else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    			}

    			heading = trackInfoView.findViewById(R.id.album_heading);
    			line = trackInfoView.findViewById(R.id.album_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
    			if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	    				textView.setText(trackInfoAlbum);
	    				textView.setVisibility(View.VISIBLE);
	    			}
    			}
    			else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    			}

    			heading = trackInfoView.findViewById(R.id.year_heading);
    			line = trackInfoView.findViewById(R.id.year_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
    			if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	    				textView.setText(trackInfoYear);
	    				textView.setVisibility(View.VISIBLE);
	    			}
    			}
    			else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    			}

    			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    			line = trackInfoView.findViewById(R.id.shoutcast_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
    			if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	    				textView.setText(trackInfoShoutcast);
	    				textView.setVisibility(View.VISIBLE);
	    			}
    			}
    			else {
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    			}

    			heading = trackInfoView.findViewById(R.id.description_heading);
    			line = trackInfoView.findViewById(R.id.description_line);
    			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
    			if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
	    			if (heading != null) {
	    				heading.setVisibility(View.VISIBLE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.VISIBLE);
	    			}
	    			if (textView != null) {
	    				textView.setText(trackInfoDescription);
	    				textView.setVisibility(View.VISIBLE);
		    			// restore the scroll position
		    			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
		    			if (scrollView != null) {
		    				// Posted so the saved offset is applied after the text has been laid
		    				// out.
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
	    			if (heading != null) {
	    				heading.setVisibility(View.GONE);
	    			}
	    			if (line != null) {
	    				line.setVisibility(View.GONE);
	    			}
	    			if (textView != null) {
	    				textView.setVisibility(View.GONE);
	    			}
    			}
    		}
    		break;
    	case DIALOG_GETTING_TRACK_INFO:
    		// Three fetch routes: a live stream queries stream metadata unless its uri equals
    		// lastBadStreamUrl, an asset opens a file descriptor under the playlist folder, and
    		// any other track reads metadata from its uri.
    		final AudioItem audioItem = this.pendingTrack;
    		if (audioItem != null) {
        		// start a new task to get track info
    			if (audioItem.type.isLiveStream()) {
    				// check if the song has changed since we last retrieved track info
    				if (isDifferentFromLastHtml(audioItem.uri)) {
						// lookup the metadata for this track
						pendingTrack = audioItem;
						// StreamMetadataHandler receives the stream task's result for this item.
						StreamMetadataTask.LoadCallback callback = new StreamMetadataHandler(this, audioItem);
						StreamMetadataTask task = new StreamMetadataTask(callback);
						trackInfoTask = task;
						task.execute(audioItem.uri);
		    		}
		    		else {
						// no need to check, just show track variables
						showTrackInfo(audioItem, TrackMetadata.empty());
		    		}
    			}
    			else {
    				pendingTrack = audioItem;
    				// One TrackInfoHandler callback serves both the asset and the file task.
    				InfoCallback callback = new TrackInfoHandler(this, audioItem);
    				// make sure we have the full path
    				if (audioItem.isAsset()) {
        				AssetMetadataTask task = new AssetMetadataTask(callback);
        				trackInfoTask = task;
        				try {
            				String path = audioItem.uri;
            				String folder = playlist != null ? playlist.folder : null;
            				// An asset path is prefixed with a non-empty playlist folder, so
            				// folder "audio" and uri "a.mp3" give "audio/a.mp3".
            				if ((folder != null) && (!"".equals(folder))) {
            					path = folder + "/" + path;
            				}
            				AssetFileDescriptor afd = getAssets().openFd(path);
    						task.execute(afd);
    					} catch (IOException e) {
    						e.printStackTrace();
    						trackInfoTask = null;
    						pendingTrack = null;
    						if (handler != null) {
    							handler.post(new BlankTrackInfoTask(this, audioItem));
    	    				}
    					}
    				}
    				else {
        				FileMetadataTask task = new FileMetadataTask(callback);
        				trackInfoTask = task;
            			task.execute(audioItem.uri);
    				}
    			}
    		}
    		else {
				// With nothing to fetch, the progress dialog removes itself and a toast says so. The
				// removal is posted because the dialog is still being shown at this point.
				if (handler != null) {
					handler.post(new TrackInfoErrorTask(this));
				}
    		}
    		break;
    	default:
    		break;
    	}
    }


	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
		    // got the result from the intent started from requestWriteSettingsPermission(int, int)
            if (canWriteSettings()) {
                // Continues with the storage step only if the pending action is still set; without
                // the grant the pending action is dropped.
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    requestSoundPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Assumes a phone when the telephony service is unavailable; only PHONE_TYPE_NONE counts as no
     * phone.
     */
    private boolean hasPhoneCapability() {
    	boolean has = true;
    	TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    	if (telephony != null) {
    		int type = telephony.getPhoneType();
    		if (type == TelephonyManager.PHONE_TYPE_NONE) {
    			has = false;
    		}
    	}
    	return has;
    }
    
	/**
	 * Checks in turn for mounted external storage, a playlist, a valid row, a track that is not a
	 * live stream and, for ringtones only, a phone, with a toast for each failure. On success
	 * SetRingtoneService gets the item, the playlist folder and the sound type, and it reports
	 * back by broadcast to SetRingtoneReceiver.
	 */
	private void setSystemSound(final int trackIndex, final int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (!audioItem.type.isLiveStream()) {
						if (hasPhoneCapability() || (type != RingtoneManager.TYPE_RINGTONE)) {
							// call the intent service
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						String toneType = getRingtoneTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, toneType), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String toneType = getRingtoneTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, toneType), Toast.LENGTH_LONG).show();
		}
    }

	/**
	 * Accepts only the three RingtoneManager types that setSystemSound is called with; any other
	 * value throws.
	 */
	private String getRingtoneTypeName(int type) {
    	String toneType;
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		toneType = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		toneType = getString(R.string.alarm_sound);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		toneType = getString(R.string.notification_sound);
    		break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return toneType;
	}

    /**
     * Builds a share text such as "Song (Album, Artist, 1999)". Missing parts are left out, and
     * remote tracks append their uri. A track without a title falls back to its uri. A non-empty
     * result is wrapped in the listening_to string.
     */
    private String describeTrack(final AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    // Title "Song" with only artist "A" and year "1999" gives "Song (A, 1999)";
                    // with no extras it is just "Song".
                    message = title + " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (audioItem.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used, and with neither the result stays empty.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    message = audioItem.uri;
                }
            }
        }
        // Only non-empty text is wrapped, so callers test for an empty string to apply their own
        // fallback.
        if (message.length() > 0) {
            message = getString(R.string.listening_to, message);
        }
        return message;
    }

	//////////////////////////////////////////////////////////////////////////
	//
	//                         player handling
	//
	//////////////////////////////////////////////////////////////////////////

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
	        // The binder is cast to ServiceBinder, whose serviceReference yields the AudioService.
	        audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();
            // A paused session of this playlist starts blinking the paused time again, which
            // onStop had stopped.
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two playlists: an empty service list is replaced by the activity's,
            // and when both describe the same playlist the activity adopts the service's object so
            // the index and state are shared.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) { // service has empty playlist
                    // set default values
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) { // same playlists
                        playlist = servicePlaylist;

                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Starts pending automatic playback that refreshPlaylistView could not start while
                // the service was not yet connected.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }

            // update modes and make sure playlist is using them
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps the old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
	        audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;

            // Selects audio_cache.dat, loads Audio520077_cache.dat when it is available, then
            // starts a task that reconciles cache states with the files on disk and the player.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadIfAvailable("Audio520077_cache.dat");
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio520077.this;
            cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// Clears refreshTask as well.
			refreshTask = null;
		}
	};


    /**
     * Polls the player once a second while it plays and refreshes the seek bar and current time.
     * It reschedules itself only while isPlaying, so it stops on pause or stop until
     * updatePlaybackUi posts it again; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if ((audioService != null) && (seekBar != null)) {
				int progress = audioService.getCurrentPosition();
				if (progress != -1) {
					seekBar.setProgress(progress);
					String timeString = TimeFormat.format(progress);
					setCurrentTimeText(timeString);
				}
				else {
					seekBar.setProgress(progress);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};



    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the service the activity's playlist and starts the playlist's current
            // index, or 0 when there is no playlist.
            if (id == R.id.play) {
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
                    getAudioEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise only the local selection moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceType.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
				// naming the new mode.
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
	}

	/**
	 * Expands the refresh action view as a progress indicator; before the menu exists it only sets
	 * startProgressWhenReady so onCreateOptionsMenu can start it later.
	 */
	private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
	}

	private void stopRefreshAnimation() {
        if (refreshItem != null) {
    	   android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
	}

	/**
	 * Refreshes the seek bar, times, title and buttons from the service. The active branch runs
	 * only while the service plays this playlist; otherwise everything resets to no_track and
	 * 0:00.
	 */
	private void updatePlaybackUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // The seek bar uses the service's duration and position values, so progress
                    // and maximum share one scale.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached or no real title is shown,
                    // so a title set by a broadcast is kept.
                    if ((this.titleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timeString = TimeFormat.format(progress);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeString = TimeFormat.format(duration);
                        setTotalTimeText(timeString);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second poller only while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only if the service still plays this playlist
                        // at that moment; the time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormat.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Button state follows the service's playing flag, which updatePlayPauseButtons
                // narrows again to this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();

                // Rows are redrawn so none keeps a playing or paused look.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //
    //                         playlist manager
    //
    //////////////////////////////////////////////////////////////////////////

    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.action.LOAD", null, this, Audio520077_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio520077_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.action.SAVE", null, this, Audio520077_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio520077_playlist.json");
        // The playlist travels through the manager's static slot, set before the service starts;
        // the intent carries only the file name.
        Audio520077_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing changes unless both the service and the new playlist exist.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The playlist field, which the receivers set to newPlaylist before calling, is
                // compared by identity; if the service already holds that object only the player
                // state is copied. A service playing a different playlist is left untouched.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the service's current
                    // item; otherwise that item is searched for in the new list, first as an item
                    // and then by uri. For example, index 2 whose item no longer matches, with the
                    // current track found at 5 in the new list, selects 5; an index that stays -1
                    // is not applied.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if ((serviceIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        // playlist not loaded with track index. Use current audioService track
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            serviceIndex = newPlaylist.indexOf(currentTrack);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(serviceIndex)) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // The service's player state is copied into the new playlist whenever the service
                // has a playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // Unless the early return fired, the service takes the new playlist and starts from
            // position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * service's path for that name.
     */
    private boolean hasBackupFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(audioCacheService.getPath(fileName))).exists();
    }

    /**
     * BroadcastReceiver for broadcasts from set ringtone intent service
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev794332.app931159.SetRingtoneService.ERROR".equals(action);
            }
        }

    }


	//////////////////////////////////////////////////////////////////////////
	//
	//                         broadcast receiver
	//
	//////////////////////////////////////////////////////////////////////////

	/**
	 * BroadcastReceiver for broadcasts from audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

			if ("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.State audioState = AudioService.State.valueOf(stateString);
				switch (audioState) {
				// Preparing shows the new title, the pause button and a zeroed time.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					showCurrentTime();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					// The seek bar may have been cleared in onStop, so it is looked up again.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					showCurrentTime();

					// A real title is blanked; the no_track text stays as it is.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// Playing refreshes everything, which also restarts the progress poller.
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					showCurrentTime();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					// Paused starts the blinking of the current time.
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					break;
				}
				// Rows redraw on every state change so their play state matches the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position defaults to 0.
					int pos = intent.getIntExtra("com.mivorio.dev794332.app931159.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					String timeString = TimeFormat.format(pos);
					setCurrentTimeText(timeString);
				}
			}
			else if ("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track; new text that arrives while the service is stopped
				// and a real title is shown is blanked instead.
				if ((newText == null) || (newText.length() == 0)) {
					newText = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped) &&
							(statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						newText = "";
					}
				}
				setTrackTitle(newText);
		        
			}
			else if ("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev794332.app931159.broadcast.ERROR".equals(action)) {
				// An error replaces the title; a broadcast without a message is ignored.
				String message = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
	
	/**
	 * BroadcastReceiver for broadcasts from playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // applyToService is decided before the field is replaced, so it compares with the old
            // playlist and is true when the service has none or plays that one. The saved shuffle
            // and repeat modes override the loaded ones, then the service is synced, the list
            // redrawn and the playlist saved again.
            if ("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean applyToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio520077_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // restart pulse
                    if ((audioService != null) && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the playlist is built by expansion.
                requestPlaylistExpansion();
            } else if ("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as a load, without saving; the refresh animation stops even
                // when no playlist arrived.
                boolean applyToService = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio520077_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only an expansion error changes
                    // the UI, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }

	}

	/**
	 * BroadcastReceiver for broadcasts from cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	//////////////////////////////////////////////////////////////////////////
	//
	//                  play/pause button animations
	//
	//////////////////////////////////////////////////////////////////////////

    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
			// Shuffle on only re-tints the current icon; the off states restore the default icon
			// with the idle tint.
			case SHUFFLE:
				shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                break;
			default:
                shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
                break;
			}
		}
	}
	
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			// ONE_TRACK uses the repeat-one icon. ALL_TRACKS ends with the accent tint, because
			// the last setColorFilter call replaces the earlier one.
			case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(idleColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////
	//
	//                  UI management
	//
	//////////////////////////////////////////////////////////////////////////

	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTimeText(String timeString) {
		// The view is found lazily and cached; when it is missing, the text is dropped without
		// error.
		if (totalTimeView == null) {
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTimeText(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

    private void setTrackTitle(final String title) {
		// statusText is updated even without a view, so the text survives recreation through
		// onSaveInstanceState.
		statusText = title;
        if (titleView == null) {
			titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

    /**
     * Each run flips the current-time view between visible and invisible; Blinker decides when it
     * runs.
     */
    private Blinker blinker = new Blinker(new Runnable() {
		@Override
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
     * Ends the blinking with the time left visible, and does nothing until the view has been
     * found.
     */
    private void showCurrentTime() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs off the main thread, reading the activity's playlist and services through the activity
     * field set before execute. For each cached track it drops the autoplay flag when the backup
     * file is gone, turns a downloaded track with a file into autoplay, and resets one without a
     * file to NONE. It returns whether anything changed so onPostExecute can redraw the rows.
     */
    final class CacheStatusTask extends AsyncTask {
    	Audio520077 activity;

    	@Override
    	protected Object doInBackground(Object[] params) {
    		boolean changed = false;
    		if (activity.playlist == null) {
    			return new Boolean(changed);
    		}

    		if (activity.audioCacheService != null) {
                // Result of NetworkUtils.isMobileConnected(), which gates starting queued
                // downloads below.
                boolean isConnected = NetworkUtils.isMobileConnected();

                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() is used as the current item when the service plays another
                    // playlist.
                    AudioItem currentAudioItem = (isPlaylistPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent = audioItem.isSameAs(currentAudioItem);
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uri);
                            if (item.autoplay) {
                                // check for back up file
                                boolean hasBackup = activity.hasBackupFile(item.fileName);
                                if (!hasBackup) {
                                    // turn off cached/backup option
                                    activity.audioCacheService.setAutoplay(uri, false);
                                    changed = true;
                                }
                                // else backup is still available
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // check for back up file
                                boolean hasBackup = activity.hasBackupFile(item.fileName);
                                if (hasBackup) {
                                    // turn on cached/backup option
                                    activity.audioCacheService.setAutoplay(uri, true);
                                } else {
                                    // return to prior state
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus status = item.status;
                            // Queued tracks start downloading only while isConnected is true; a
                            // track marked playing or streaming that is not the current one
                            // becomes STOPPED.
                            if (isConnected && (status == CacheItem.CacheStatus.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.download(audioItem.uri);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                if (!isPlaylistPlaying || !isCurrent) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track's status follows the player whether it is cached or
                        // not: STREAMING or PLAYING while playing, PAUSED when paused.
                        if (isPlaylistPlaying && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else { // service not bound
                    // Without the audio service only the file checks run, and play states are left
                    // as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
    					AudioItem audioItem = activity.playlist.getItem(i);
    					if (audioItem == null) {
    						continue;
    					}
    					String uri = audioItem.uri;
    					if (activity.audioCacheService.contains(uri)) {
    						CacheItem item = activity.audioCacheService.getCacheItem(uri);
    						if (item.autoplay) {
    							// check for back up file
    							boolean hasBackup = activity.hasBackupFile(item.fileName);
    							if (!hasBackup) {
    								// turn off cached/backup option
    								activity.audioCacheService.setAutoplay(uri, false);
    								changed = true;
    							}
    							// else backup is still available
    						} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
    							// check for back up file
    							boolean hasBackup = activity.hasBackupFile(item.fileName);
    							if (hasBackup) {
    								// turn on cached/backup option
    								activity.audioCacheService.setAutoplay(uri, true);

    							} else {
    								// return to prior state
    								activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
    							}
    							changed = true;
    						}
    					}
    				}
    			}
    		}

    		return new Boolean(changed);
    	}

    	@Override
    	protected void onPostExecute(Object result) {
    		boolean changed = ((Boolean)result).booleanValue();
    		// A cancelled task, such as one stopped in onStop, skips the redraw.
    		if (!isCancelled()) {
    			if (changed && activity.recyclerView != null) {
    				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    	            if (adapter != null) {
    	                adapter.notifyDataSetChanged();
    	            }
    			}
    		}
    	}

    	@Override
    	protected void onCancelled() {
    	}
    }
}
