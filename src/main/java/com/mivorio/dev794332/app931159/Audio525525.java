/*
 * Shows a playable list of audio tracks with a transport bar (play, pause, previous, next,
 * shuffle, repeat, seek bar) and drives playback by binding to AudioService and sending it action
 * intents. The playlist is built directly from resource arrays, or, when it is expandable, it is
 * loaded or expanded by Audio525525_PlaylistManager, whose broadcasts hand the result back through
 * its static current playlist. onStart binds both services and registers the three local
 * receivers, and onStop undoes all of it, so service callbacks and broadcasts only reach this
 * screen between those two calls. AudioCacheSyncTask reconciles the download cache with the list
 * each time the cache service connects. Track details are fetched behind progress dialog 3 and
 * then shown in dialog 2.
 */
package com.mivorio.dev794332.app931159;

import android.Manifest;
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

public class Audio525525 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; only isParentReachable uses it.
	 */
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();

	/**
	 * Background colour taken from the toolbar swatch and painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle; it is saved as "StatusText", and updatePlaybackUi and the
	 * receivers compare it with the no_track string to decide whether to overwrite or blank the
	 * title.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared only in onDestroy; nearly every
	 * playback action checks it for null before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Holds the result of bindService rather than the connection state, so onStop also unbinds a
	 * bind that has not connected yet.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Created anew on every cache-service connection and cancelled in onStop.
	 */
	private AudioCacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the track info dialog, saved and restored so a recreated dialog reopens at
	 * the same place.
	 */
	int trackInfoScrollY;
	/**
	 * Text for the track info dialog (id 2), filled by setTrackInfo and saved in
	 * onSaveInstanceState so onPrepareDialog can rebuild the dialog after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose metadata load is in progress; a non-null value restored in onCreate forces the
	 * playlist to be reloaded with a maximum age of zero.
	 */
	AudioItem pendingTrackInfoItem;
	MetadataLoadTask trackInfoTask;
	/**
	 * Read by isNewHtml: a live stream whose uri equals this value skips the metadata request; it
	 * is carried through the saved instance state.
	 */
	volatile String lastBadStreamUrl;
	/**
	 * True when the track resources must be expanded by the playlist manager; it decides whether
	 * the refresh item is shown, whether onStop saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played as soon as both the service and the playlist are available,
	 * after which it is cleared.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only while the options menu contains the refresh item; the spinner methods expand
	 * or collapse its action view.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the menu existed, so onCreateOptionsMenu can start it;
	 * it is also saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;

	private Playlist playlist;
	private RefreshTask refreshTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the application name resource has not been resolved yet.
	 */
	int appNameId = -1;
	/**
	 * Menu group (1 ringtone, 2 notification, 3 alarm) and track index of a system-sound request,
	 * kept while permission dialogs or the system settings screen are open; -1 means nothing is
	 * pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingItemIndex = -1;

	/**
	 * Refreshed from preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showMessage so each new message replaces the previous one instead of queuing
	 * another toast.
	 */
	private Toast toast = null;
	/**
	 * Tint for enabled controls and active mode indicators; colorInactive is derived from it in
	 * applyColors.
	 */
	private int colorActive = ThemeUtils.DEFAULT_COLOR;
	private int colorInactive = ThemeUtils.DEFAULT_COLOR;
	private boolean audioServiceBound = false;
	/**
	 * True from the first bindService call until onStop, so onStart does not bind twice while a
	 * connection is still pending.
	 */
	private boolean audioServiceBinding = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Current phase of the paused-time blink; each blinker tick flips it.
	 */
	private boolean blinkOn = false;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra, -1 when absent; whichever of onServiceConnected
	 * and refreshAdapter first sees both a service and a playlist consumes it and resets it to -1.
	 */
	private int autoPlayTrackIndex = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service object; the null checks below cover
			// the case where it yields none.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			// The seek bar and title are brought up to date before the playlists are compared, and
			// blinking starts at once if this list is paused in the service.
			Audio525525.this.updatePlaybackUi();
			if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.State.Paused) {
				startStatusBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicesPlaylist = audioService.getPlaylist();
				if (servicesPlaylist != null && servicesPlaylist.size() != 0) {
					// When the service already holds an equivalent list, this screen adopts the
					// service's object, so both share one current index and order and the adapter
					// is pointed at it.
					if (playlist.isSamePlaylist(servicesPlaylist)) {
						playlist = servicesPlaylist;
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicesPlaylist);
						}
					}
				} else {
					// The service has no playlist yet
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumeEnabled(false);
				}
				// An explicit track index from the launching intent wins over the generic
				// auto-play of track 0; both flags are cleared so playback starts only once.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs even without a playlist so the shuffle and repeat icons always match the stored
			// modes.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cache file is selected and loaded before the sync task is started, and the task
			// gets a back reference to this activity because it reads its playlist and services.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadIfAvailable("Audio525525_cache.dat");
			syncTask = new AudioCacheSyncTask();
			syncTask.activity = Audio525525.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			refreshTask = null;
		}
	};

	// Toggles the current time text while playback is paused
	private Blinker statusBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each run flips the time text between visible and invisible, so two runs make one
			// full blink.
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reschedules itself every 1000 ms while the service is playing; the loop ends once
			// playback stops or pauses, or when onStop has set seekBar to null.
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getCurrentPosition();
					// -1 from the service means no position is known, so the time text shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(formatTime(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
				} else {
					return;
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared ParentChecker with the "material" key.
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray(){
		// Class names of the parent activities come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio525525_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio525525_activity_title);

		// setInflatedId(View.NO_ID) keeps the id written inside the inflated layout, so the
		// controls can later be found as R.id.music_controls in onToolbarSwatchReady.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because updatePlayButtons toggles their
		// visibility on every state change.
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// The recycler must exist in the layout; later code calls recycler.getAdapter() without a
		// null check.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if(appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		boolean forceRefresh = false;

		// Keys read here match the ones written in onSaveInstanceState.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A metadata load that was interrupted by recreation forces a fresh playlist load
			// below.
			if (pendingTrackInfoItem != null) {
				forceRefresh = true;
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
			// The notification flag is read but not kept.
			this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the playlist manager is idle the list is requested or built now; otherwise this
		// screen only reattaches to the running work and waits for its broadcast.
		if (!Audio525525_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio525525_track_types,
					R.array.Audio525525_track_files);

			// An expandable list is read from the saved file if it is younger than maxAgeMillis,
			// and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = 86400000; // One day
				// Restoring track info or a pending metadata request needs the list at once, so
				// any saved copy is treated as too old.
				if (showingTrackInfo || forceRefresh) {
					maxAgeMillis = 0;
				}
				this.requestPlaylistLoad(maxAgeMillis);

			} else {

				// A non-expandable list is built synchronously from the four resource arrays with
				// the stored shuffle and repeat modes.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// The path is built from the same constant parts as in openExpandPlaylist, so the
				// static list and the expanded list share one path.
				builder.path = "Audio525525" + "/" + "playlist" + "_" + String.valueOf(931159) + "_" + String.valueOf(794332) + "_" + "525525";

				Playlist.PlaylistExpander loaded = builder.fromResources(this,
						R.array.Audio525525_track_files,
						R.array.Audio525525_track_titles,
						R.array.Audio525525_track_descriptions,
						R.array.Audio525525_track_types);
				loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
				loaded.shuffleMode = this.getShuffleMode();
				loaded.repeatMode = this.getRepeatMode();
				// The class name is used as the playlist id.
				loaded.id = getClass().getName();
				this.playlist = loaded.build();

				// Fills the recycler and may start auto-play if the service is already connected.
				this.refreshAdapter();
			}
		} else {

			// After recreation the restored playlistExpandable value is kept; only a fresh start
			// recomputes it.
			if (null == savedInstanceState) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio525525_track_types,
						R.array.Audio525525_track_files);
				this.needRefreshAction = playlistExpandable;
			}

			// Shows the spinner again when an expansion started earlier is still running.
			if (Audio525525_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}


		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Keep track of display orientation
		final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// -1 asks applyColors to take its colours from the toolbar theme.
		this.applyColors(-1);

	}

	private void applyColors(int swatchRGB) {
		// -1 is the sentinel for the toolbar theme colour; because opaque white is also -1
		// (0xFFFFFFFF), a white swatch takes the theme path as well.
		if (swatchRGB == -1) {
			int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0) {
				colorActive = ThemeUtils.getForegroundColor(ThemeUtils.createTheme(this, toolbarThemeResId));
			}
		} else {
			colorActive = swatchRGB;
		}

		// Without a toolbar theme the inactive colour equals the active one, so mode indicators
		// look the same on and off.
		colorInactive = colorActive;
		int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeResId != 0) {
			colorInactive = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarThemeResId), colorActive);
		}

		// Transport buttons and time texts use the active colour, while shuffle and repeat start
		// inactive until updateModeIndicators recolours them.
		ImageView iv = (ImageView) findViewById(R.id.play);
		if (iv != null) {
			iv.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.pause);
		if (iv != null) {
			iv.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(colorActive);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(colorActive);
		}
		iv = (ImageView) findViewById(R.id.prev);
		if (iv != null) {
			iv.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.next);
		if (iv != null) {
			iv.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			iv.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			iv.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(colorActive);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRGB, int swatchTextRGB) {
		// The background changes only for a real swatch, but the text colour is always applied,
		// with -1 falling back to the theme.
		if (swatchRGB != -1) {
			toolbarColor = swatchRGB;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyColors(swatchTextRGB);
	}

	private static String getEventName() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is read on each start but the bind intent below always sends player type
		// 0.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding starts with the START action; audioServiceBinding stays true until onStop so a
		// second onStart before the connection does not bind again.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev794332.app931159.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// A false result leaves the flag false, so onStop will not try to unbind a connection that
		// never bound.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver field is null exactly when it is not registered; onStop unregisters and
		// clears them.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev794332.app931159.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Brings the controls up to date even before the service connects, showing the stopped
		// state when it is not yet bound.
		this.updatePlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are rechecked: an EXPANDED status re-runs the expansion, SAVED
		// reloads the file if younger than one day, and any other status changes nothing.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio525525_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				openExpandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000);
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
		super.onPause();
		// Saves the scroll position, the player state and the current track index.
		this.savePosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The paused-time blink stops with the screen; the player connection starts it again.
		stopStatusBlink();
		// The playlist is handed to the manager for saving before the services are unbound, but
		// not while the manager is already saving or expanding.
		if (playlistExpandable && !Audio525525_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistState();
		}

		// The sync task reads this activity's services, so it is cancelled before they are
		// unbound.
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

		// A bind still waiting for its connection must be released too, otherwise the connection
		// would stay registered after the screen stops.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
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

		// Clearing these makes updatePlaybackUi and setTrackTitle look the views up again after
		// the next start.
		titleView = null;
		seekBar = null;

		// Only collapses the menu item; an expansion already running in the manager is not
		// cancelled.
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		// A running metadata load is cancelled so its callback does not reach a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}


	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset can only be read while the track info view exists, so a
		// closed dialog keeps the last stored value.
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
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
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	private void openExpandPlaylist() {
		// Starts an expansion of the resource arrays; the manager is given an empty playlist
		// carrying path, modes and id, plus the resource ids, the file name and a request to save
		// afterwards.
		Intent expandIntent = new Intent("com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio525525_PlaylistManager.class);

		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// With the constants below the path is "Audio525525/playlist_931159_794332_525525", the
		// same string built in onCreate.
		builder.path = "Audio525525" + "/" + "playlist" + "_" + String.valueOf(931159) + "_" + String.valueOf(794332) + "_" + "525525";
		builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
		builder.shuffleMode = this.getShuffleMode();
		builder.repeatMode = this.getRepeatMode();
		builder.id = getClass().getName();

		Audio525525_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID", R.array.Audio525525_track_files);
		expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio525525_track_titles);
		expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio525525_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio525525_track_types);
		expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio525525_playlist.json");
		expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with ERROR_EXPANDING,
		// stops it.
		startService(expandIntent);
		startRefreshSpinner();
	}

	private void refreshAdapter() {

		if (recycler == null) {
			return;
		}
		// The adapter is created once and afterwards only given the new playlist, so the recycler
		// keeps its state.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio525525));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Restores the first fully visible row stored by savePosition, or row 0 when none was
			// stored.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Auto-play never interrupts other playback: it starts only when the service is stopped,
		// or paused on a different list; a paused instance of this same list is left alone.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrackIndex);
				}
				// The requested index is discarded even when playback was not started, so it is
				// tried only once.
				autoPlayTrackIndex = -1;
			} else {
				// Without an explicit index, only a pending auto-play request may start track 0.
				if (!autoPlayPending) {
					return;
				}
				boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the current index first, then asks the service to play the given position; nothing is
	 * sent when the adapter has no item there or the service is not connected.
	 */
	private void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		AudioItem item = null;
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
		if (playlistAdapter != null) {
			item = playlistAdapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {
				// The service is given this screen's list every time, so a track tapped here
				// replaces whatever list the service was playing.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setResumeEnabled(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", position);
				startService(intent);
				// Nulling titleView makes updatePlaybackUi overwrite the title with the service's
				// now-playing text.
				titleView = null;
				// If the connection dropped, binding with the play intent reconnects, and
				// onServiceConnected refreshes the controls afterwards.
				if (!audioServiceBound) {
					audioServiceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	private SharedPreferences getStatePrefs() {
		// A named preferences file for shuffle and repeat modes, separate from the activity
		// preferences that hold the scroll position.
		return getSharedPreferences("com.mivorio.dev794332.app931159.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Applies the repeat mode to the service, this screen's list and the icon, then stores it
	 * under "REPEAT_MODE" so getRepeatMode returns it later.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);

		SharedPreferences preferences = getStatePrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so a getRepeatMode call right after sees the new
				// value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showMessage(message);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// This screen's list is reshuffled each time SHUFFLE is chosen; choosing SEQUENTIAL only
		// changes the mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicesPlaylist = audioService == null ? null : audioService.getPlaylist();
		if (servicesPlaylist != null) {
			servicesPlaylist.shuffleMode = mode;
			// The service's list is shuffled again only when hasSameOrder reports an order
			// different from this screen's list.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffleNeeded = true;
				if (playlist != null) {
					shuffleNeeded = !servicesPlaylist.hasSameOrder(playlist);
				}
				if (shuffleNeeded) {
					servicesPlaylist.shuffle();
				}
			}
		}
		this.updateShuffleIndicator(mode);
		SharedPreferences preferences = getStatePrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			this.showMessage(message);
		}
	}

	/**
	 * Reads the mode stored by setRepeatMode, defaulting to OFF; valueOf throws
	 * IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getStatePrefs();
		if (preferences != null) {
			String value = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}

		// The playlist and then the service are consulted only when no preference value could be
		// read.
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
	 * Same lookup as getRepeatMode for "PLAYLIST_MODE", defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getStatePrefs();
		if (preferences != null) {
			String value = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}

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

	private void savePosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible (for example an empty list), so position 0 is
			// stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					// The player state and current track are stored only when a playlist exists.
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

		// The share action is kept in the toolbar with its own icon; otherwise the item is removed
		// from the menu.
		if (this.shareActionEnabled) {
			MenuItem shareActionItem = menu.findItem(R.id.share);
			if (shareActionItem != null) {
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists, and a spinner requested before the
		// menu existed is started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Runs each time the menu opens, so the checked shuffle and repeat entries always match
		// the stored modes.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = this.getShuffleMode();

				MenuItem subItem = null;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subItem = subMenu.findItem(R.id.shuffle_mode_off);
				} else {
					subItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = this.getRepeatMode();
				int subItemId = R.id.repeat_mode_off;
				// Maps OFF, ONE_TRACK and ALL_TRACKS to their submenu entries; repeat_mode_off is
				// the fallback.
				switch (repeatMode) {
					case OFF:
						subItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subItemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem subItem = subMenu.findItem(subItemId);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.refresh:
				// The scroll position is saved before the list is rebuilt by a fresh expansion.
				savePosition();
				openExpandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The shuffle entries leave handled false, so the method still returns the result of
			// the superclass handler for them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat changes are accepted only once a playlist exists.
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
			case R.id.share:
				String shareText = "";
				// Example: with a prepared service playing a remote item titled "Song", the text
				// becomes the listening_to string with "Song", followed by a space and the item
				// uri; the no_track placeholder is never shared as a song name.
				if (audioService != null && audioService.isPrepared()) {
					String songName = audioService.getNowPlayingText();
					if (songName != null && songName.length() > 0 && !songName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, songName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (shareText.length() > 0) {
								shareText += " ";
							}
							shareText += currentItem.uri;
						}
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						shareText = describeItem(playlist.getCurrentItem());
					}
				}
				// Falls back to a listening_to message naming the application.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;

			case R.id.goto_current_track:
				// This entry only shows a message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stopping is sent to whichever list the service is playing, not only this
					// one.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	private boolean isPlayingThisList() {

		boolean result = false;

		if (audioService != null) {
			if (playlist != null) {
				// True only when the service holds a list that isSamePlaylist matches with this
				// screen's list; false while either is missing.
				result = playlist.isSamePlaylist(audioService.getPlaylist());
			}
		}

		return result;
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {

		// The menu group selects the action and the item id carries the track position, which
		// onContextItemSelected decodes.
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				// A track info entry is offered only when the item can be read; otherwise a
				// generic header is shown.
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneMenuEnabled) {
					// The ringtone entry needs a telephony device, while notification and alarm
					// sounds do not.
					if (this.hasTelephony()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {

		// The item id is the track position; -1 marks entries that do not belong to this list.
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		switch (groupId) {
			case 6:
				// Track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						item.type.isLiveStream();
						pendingTrackInfoItem = item;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the metadata
						// load for pendingTrackInfoItem.
						showDialog(3);
					}
				}
				break;
			case 1:
				if (ringtoneMenuEnabled) {
					// System sounds need two grants: the write-settings permission is obtained
					// first through the system screen, then onActivityResult continues with the
					// storage permission.
					if (this.canWriteSettings()) {
						requestStoragePermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (this.canWriteSettings()) {
						requestStoragePermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (this.canWriteSettings()) {
						requestStoragePermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				// The share text comes from describeItem, falling back to the application name
				// when the item has no title or uri.
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(position);
						if (item != null) {
							String shareText = describeItem(item);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					// Live streams and items that are not downloadable are skipped without a
					// message.
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Distinct request codes keep the play and load PendingIntents apart,
						// because PendingIntents that differ only in extras would otherwise be
						// treated as the same one.
						int requestId = IdGenerator.next();
						Playlist songPlaylist = playlist;
						String songTitle = item.title;

						Intent intent = new Intent("com.mivorio.dev794332.app931159.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", position);
						intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
						if (songPlaylist != null) {
							intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_ID", songPlaylist.id);
						}
						intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_MANAGER_PREFIX", Audio525525_PlaylistManager.getActionPrefix());
						if (songTitle != null && !songTitle.isEmpty()) {
							intent.putExtra("com.mivorio.dev794332.app931159.extra.TITLE", songTitle);
						}

						// The service gets a PendingIntent that reloads the saved playlist file
						// alongside the play intent.
						Intent loadIntent = Audio525525_PlaylistManager.createLoadIntent(this, "Audio525525_playlist.json");
						intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, intent, 0);

						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the download is
							// requested through a service intent carrying the autoplay
							// PendingIntent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(item.uri, false, true, playPendingIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(cacheIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Download only
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Same as above, but the download is not followed by playback.
						if (audioCacheService != null) {
							audioCacheService.download(item.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", false);
							startService(cacheIntent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs a bound cache service; without one the request is dropped.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				break;
			// Both groups start playback of the chosen track.
			case 14:
			case 15:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Pause and stop are sent only when the service plays this list and the chosen
					// row is its current track.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
				}
				break;
			case 18:
				// Restart from the beginning
				if (audioService != null && playlist != null) {
					boolean requestRefresh = false;
					// The current track is also seeked to 0 in the service; any other track only
					// has its stored progress reset in the cache.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						requestRefresh = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						requestRefresh = true;
					}

					// The rows are redrawn so progress shown from the cache reflects the reset.
					if (requestRefresh) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(position);
					if (item != null) {
						// A bound cache service deletes directly; otherwise a DELETE intent
						// carries the uri to the service.
						if (audioCacheService != null) {
							audioCacheService.delete(item.uri);
						} else {
							Intent removeIntent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							removeIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", item.uri);
							startService(removeIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(menuItem);
		}

		// All listed groups count as handled, even when their preconditions failed.
		return true;
	}

	/**
	 * The request code equals the menu group (1 ringtone, 2 notification, 3 alarm), so
	 * onRequestPermissionsResult can map the grant back to a sound type.
	 */
	private void requestStoragePermission(int requestCode, int itemIndex) {

		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a dialog explains the request first; its positive button
			// asks the system using the code stored in pendingPermissionRequest.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingPermissionRequest = -1;
										pendingItemIndex = -1;
										break;
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio525525.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With the permission already granted, the sound is set immediately and the pending
			// request is cleared.
			switch (requestCode) {
				case 1:
					setAsSystemSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSystemSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSystemSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {

		// Both buttons share one listener, which tells them apart by the button id.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
			case 1:
				// The track position comes from pendingItemIndex, stored when the request was
				// made.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every result, granted or not.
		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {

		pendingPermissionRequest = requestCode;
		pendingItemIndex = itemIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system screen for this package; the result comes back
								// to onActivityResult with request code 50.
								Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								permissionIntent.setData(Uri.parse("package:com.mivorio.dev794332.app931159"));
								Audio525525.this.startActivityForResult(permissionIntent, 50);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Before API 23 (M) writing settings needs no runtime grant, so this returns true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the system screen that grants permission to modify settings
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// Resumes the stored request with the storage check once writing settings has been
				// allowed.
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingItemIndex);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The decision to hand the loaded list to the service is taken before this screen's
				// list is replaced, because isSamePlaylist() must compare against the list the service was
				// given earlier; a service with no list counts as the same list.
				boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The stored modes are read before the list is replaced and then written into the
				// loaded list, so persisted preferences win over modes saved in the file.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager's static current playlist is the handoff for the loaded result.
				final Playlist pendingPlaylist = Audio525525_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter is refreshed, so auto-play inside
					// refreshAdapter sees the new list in the service.
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					// The loaded list is handed back to the manager for saving.
					savePlaylistState();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisList() && audioService.getState() == AudioService.State.Paused) {
						startStatusBlink();
					}
				}
			} else if ("com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				openExpandPlaylist();
			} else if ("com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as a load, except that no save is requested here because openExpandPlaylist
				// asked the manager to save after expanding.
				boolean sameList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist pendingPlaylist = Audio525525_PlaylistManager.getCurrentPlaylist();
				if (pendingPlaylist != null) {
					playlist = pendingPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateModeIndicators();
					if (sameList) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshSpinner();
			} else if (!"com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only an expansion error stops the spinner; loading and saving errors change
					// nothing on screen.
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev794332.app931159.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private String describeItem(AudioItem item) {
		// Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a
		// remote item then gets " " and its uri appended, and an item without a title uses its uri
		// alone.
		String songName = "";
		if (item != null) {
			String name = item.title;
			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					name += " (";
					if (hasArtist) {
						name += artist;
						if (hasAlbum) {
							name += ", " + album;
						}
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasAlbum) {
						name += album;
						if (hasYear) {
							name += ", " + year;
						}
					} else if (hasYear) {
						name += year;
					}
					name += ")";
				}
				if (item.isRemote()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.uri;
				}
				songName = name;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					songName = item.uri;
				}
			}
		}
		// Non-empty text is wrapped in the listening_to string; an empty result stays empty so
		// callers can substitute their own fallback.
		return songName.length() > 0 ? getString(R.string.listening_to, songName) : songName;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always gives the service this screen's list and starts from its current
					// index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// isPlayingThisList is true only with a connected service, so audioService is
				// non-null in this branch.
				if (isPlayingThisList()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

				} else {
					// When the service is busy with another list or idle, only the local current
					// index moves and the rows are redrawn.
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisList()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// The indicator toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	private void startRefreshSpinner() {
		// The spinner is the refresh item's expanded action view.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			// Start the progress once the menu item exists
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The seek bar is looked up again on every call because onStop sets seekBar to null.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The seek bar is enabled only while the service plays this list; any other state
			// shows the stopped controls.
			if ((audioService != null) && isPlayingThisList()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service text replaces the title when the view is freshly looked up or
					// the title is empty or still the no_track placeholder.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// Starts the one-second progress loop; progressUpdater ends it when playback
					// stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is attached on every call; user drags seek the service only while
				// this list is playing there, but the time text follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisList()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}
				});

				boolean isPlaying = audioService.isPlaying();
				updatePlayButtons(isPlaying);
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopStatusBlink();

				// Rows are redrawn so no item keeps a playing marker.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void requestPlaylistLoad(long maxAgeMillis) {
		// The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
		Intent loadIntent = new Intent("com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.action.LOAD", null, this, Audio525525_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio525525_playlist.json");
		loadIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylistState() {
		Intent saveIntent = new Intent("com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.action.SAVE", null, this, Audio525525_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio525525_playlist.json");
		// The list is published as the manager's current playlist before the service starts, so
		// the save writes this list.
		Audio525525_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void updatePlayButtons(boolean isPlaying) {

		// The pause button shows only when the service is playing this list; otherwise play is
		// shown.
		boolean isPlayingThisList = isPlaying && isPlayingThisList();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingThisList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingThisList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			switch (shuffle) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE keeps the current icon and only applies the active tint.
				case SHUFFLE:
					iv.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (mode) {
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					iv.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces the first, so ALL_TRACKS ends with
					// colorActive on the plain repeat icon, unlike ONE_TRACK's repeat-one icon.
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					iv.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(colorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showMessage(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				// Created once with empty text, then reused with setText for every message.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}

	}

	private void setTotalTime(String totalTime) {

		// The view is looked up on first use and cached in the field.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTrackTitle(String title) {
		// The text is stored even when the view is missing, so it survives into the saved instance
		// state.
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void stopStatusBlink() {
		// Stopping also makes the time text visible again, so a blink stopped halfway never leaves
		// it hidden.
		if ((statusBlinker != null) && (currentTimeView != null)) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startStatusBlink() {
		if (statusBlinker != null) {
			statusBlinker.start();
		}
	}

	private boolean cachedFileExists(String path) {
		// False without a bound cache service or an empty path; otherwise the cache service maps
		// the name to a file path that is checked on disk.
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
	}

	private static String formatTime(int position) {
		return TimeFormat.format(position);
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	// Hands a newly loaded playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service list the new list is simply handed over; a service still holding this
		// screen's own object skips index recovery.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.checkState();
				if (!oldPlaylist.isSameObject(playlist)) {
					// A service list that isSamePlaylist does not match with the new one is left
					// in place and nothing is handed over.
					if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = oldPlaylist.getCurrentIndex();
					// The old index is kept while it still points at the service's current item;
					// otherwise the new list is searched for that item, first by item and then by
					// uri, and -1 means not found.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony, so the ringtone entry is still offered
		// then.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void setAsSystemSound(int index, int type) {
		// Without mounted external storage no sound can be set.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(Audio525525.this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {

			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}

			if (item != null) {
				// Live streams cannot become system sounds, and a ringtone additionally needs
				// telephony; the service gets the item, the playlist folder and the sound type.
				if (!item.type.isLiveStream()) {
					if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
						Intent ringtoneIntent = new Intent(Audio525525.this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					} else {
						Toast.makeText(Audio525525.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Audio525525.this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
				}
			} else {

				Toast.makeText(Audio525525.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(Audio525525.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private String getTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Callers pass only the three RingtoneManager types; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling aborts the running load and removes the dialog, so the next
				// showDialog(3) builds a fresh one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).
						setCancelable(true).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								// Both closing paths clear showingTrackInfo so the dialog is not
								// restored after recreation.
								showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						}).
						create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Dialog 2 is filled from the trackInfo fields; every optional section hides its
			// heading, line and text when its value is empty.
			if (showingTrackInfo && trackInfoView != null) {

				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty title shows the track_has_no_title string instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}
				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the text has been laid out and
							// the scroll view knows its content height.
							scroll.post(new Runnable() {
								@Override
								public void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the metadata load for the pending item, picking a loader by item
			// type.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose uri equals lastBadStreamUrl skips the metadata request and
					// shows the info with empty metadata instead.
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamMetadataTask.LoadCallback receiver = new Audio525525$16(this, item);
						StreamMetadataTask streamMetadataTask = new StreamMetadataTask(receiver);
						trackInfoTask = streamMetadataTask;
						streamMetadataTask.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, TrackMetadata.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					InfoCallback receiver = new Audio525525$17(this, item);
					// Asset items are opened through the asset manager, prefixed by the playlist
					// folder when one is set; folder "audio" and uri "a.mp3" open "audio/a.mp3".
					if (item.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(receiver);
						trackInfoTask = task;
						try {
							String basefile = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							String file = folder != null && !"".equals(folder) ? folder + "/" + basefile : basefile;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio525525$18(this, item));
							}
						}
					} else {
						// Other items are read by path or uri through FileMetadataTask.
						FileMetadataTask task = new FileMetadataTask(receiver);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, for example after the cancel listener cleared it, the
				// progress dialog is closed again with an error toast.
				if (handler != null) {
					handler.post(new Audio525525$19(this));
				}
			}
		}
	}

	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

		// The pending state is cleared at once, while the dialog switch is posted to the handler
		// so it runs on the main thread.
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed before the info dialog is shown, with its
					// scroll reset to the top.
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
		// Only real metadata adds the stream line to the title and the status lines;
		// TrackMetadata.empty() is compared by identity.
		if (metadata != null && metadata != TrackMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Builds five lines: online or offline status, current and unique listeners, peak,
			// maximum and bitrate.
			trackInfoShoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
					getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine +
					getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine +
					getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine +
					getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared, so those sections stay hidden in dialog 2.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean isNewHtml(String musicUrl) {
		// A null uri is never treated as new.
		return musicUrl != null && !musicUrl.equals(lastBadStreamUrl);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another playlist are not for this screen
			if (!isPlayingThisList()) {
				return;
			}

			if ("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for a name that is not an
				// AudioService.State constant.
				switch (AudioService.State.valueOf(stateName)) {
					case Preparing:
						// Preparing shows the pause button and resets the time, since the new
						// track has no position yet.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopStatusBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopStatusBlink();
						// A stopped player blanks the title unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopStatusBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						startStatusBlink();
						break;
					default:
						break;
				}
				// Every state change redraws the rows so they reflect the new playback state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// Position updates move the seek bar and time text directly, defaulting to 0
					// when the extra is missing.
					int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app931159.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				}
			} else if ("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while the service is stopped, other
				// text is blanked if the title currently shows something other than that
				// placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev794332.app931159.broadcast.ERROR".equals(action)) {
				// Error messages replace the title; an error without a message leaves it
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and the service's playback state;
	 * doInBackground runs off the main thread and onPostExecute redraws the rows only when
	 * something changed.
	 */
	final class AudioCacheSyncTask extends AsyncTask<Object, String, Boolean> {

		Audio525525 activity;

		@Override
		protected final Boolean doInBackground(Object[] params) {

			// Both branches stop early when the task is cancelled, which onStop does.
			Playlist playlist = activity.playlist;
			boolean changed = false;

			if (playlist != null && activity.audioCacheService != null) {
				// Queued items are downloaded only when NetworkUtils.isMobileConnected() returns
				// true.
				boolean autoDownload = NetworkUtils.isMobileConnected();
				if (activity.audioService != null) {

					boolean isPlayingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, the current track is compared with
					// AudioItem.empty() instead of the service's item.
					AudioItem currentAudioItem = isPlayingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;

							boolean isCurrentTrack = item.isSameAs(currentAudioItem);

							if (activity.audioCacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);

								if (cacheItem.autoplay) {
									// An autoplay mark stays only while the cached file still exists
									// on disk.
									if (!activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setAutoplay(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setAutoplay(itemUri, true);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
										|| cacheStatus == CacheItem.CacheStatus.STREAMING) && (!isPlayingThisList || !isCurrentTrack)) {
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The current track's status follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped service leaves it as
							// it is.
							if (isPlayingThisList && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.STREAMING);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PLAYING);
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					// Without a connected service only the autoplay and downloaded marks are
					// checked against the files on disk.
					int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.contains(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
								if (cacheItem.autoplay) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setAutoplay(itemUri, false);
								} else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setAutoplay(itemUri, true);
									} else {
										activity.audioCacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task, an unchanged cache or a missing recycler skips the redraw.
			if (!isCancelled() && result && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
