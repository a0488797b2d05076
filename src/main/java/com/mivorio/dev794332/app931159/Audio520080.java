/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, keeping the seek bar, time labels, track title and play/pause buttons in step with
 * the service through local broadcasts. The playlist is either built in memory from string-array
 * resources or, when the tracks need expanding, loaded, expanded and saved as a JSON file by a
 * separate playlist-manager service that reports back by broadcast. A second bound cache service
 * keeps records of downloaded tracks, and a background task brings those records in line with the
 * files on storage and with the player state. onStart binds both services and registers three
 * receivers, and onStop undoes each of these, so the service references are only dependable
 * between those two calls. Context-menu items can also make a track the ringtone, notification or
 * alarm sound once the needed permissions are granted.
 */
package com.mivorio.dev794332.app931159;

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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so taps on rows arrive in onItemClick and long presses in
 * onCreateItemContextMenu.
 */
public class Audio520080 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
   private static boolean initialized = true;
   /**
    * Static, so one checker is shared by every instance of this screen; isParentReachable passes
    * it this activity and the key "material".
    */
   private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
   private int toolbarColor;
   private String statusText;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private LocalBroadcastManager broadcastManager;
   private CacheSyncTask cacheSyncTask;
   private View trackInfoView;
   /**
    * The trackInfo fields hold the text shown by the track-info dialog (id 2). applyTrackInfo
    * fills them, onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them
    * across recreation so an open dialog shows the same text afterwards.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * The track whose metadata is being fetched for the progress dialog (id 3). It is saved under
    * "GettingTrackInfo", and finding it on restore sets restoringTrackInfo in onCreate, which
    * picks a zero max age for the playlist load.
    */
   AudioItem trackInfoItem;
   /**
    * The running metadata load; onDestroy and the progress dialog's cancel listener cancel it, and
    * loadTrackInfo clears it once a result arrives.
    */
   MetadataLoadTask trackInfoTask;
   /**
    * isNewSource compares stream uris against this value, and a live stream whose uri equals it
    * gets empty metadata instead of a network lookup. The volatile keyword makes a write from one
    * thread visible to reads on another.
    */
   volatile String lastBadStreamUrl;
   private boolean playlistExpandable;
   /**
    * When true and no autoplay track is pending, track 0 is played once both the service and the
    * playlist are available; each path that acts on it clears it so it fires at most once.
    */
   private boolean resumePending;
   /**
    * Set true when a non-configuration instance is retained and false again in onPause.
    */
   private boolean retainingInstance;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   private MenuItem refreshItem;
   /**
    * Records a spinner request made before the refresh menu item exists; onCreateOptionsMenu
    * starts the spinner once the item is found.
    */
   private boolean startProgressWhenReady;
   /**
    * Whether the refresh action stays in the options menu; onCreate sets it only for playlists
    * that need expanding, and it is saved across recreation.
    */
   private boolean needRefreshAction;
   /**
    * True while the track-info dialog is meant to be on screen; the dialog's OK and cancel
    * handlers clear it, and onSaveInstanceState reads it to decide whether to save the scroll
    * offset.
    */
   boolean showingTrackInfo;
   private Playlist playlist;
   private RefreshTask refreshTask;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   /**
    * -1 means the app-name resource id has not been looked up yet.
    */
   int appNameId = -1;
   /**
    * The sound slot waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 for none.
    * The same number is used as the runtime-permission request code, so onRequestPermissionsResult
    * can map the answer back to a slot.
    */
   private int pendingPermissionType = -1;
   /**
    * The playlist index of the track waiting for that permission, or -1.
    */
   private int pendingTrackIndex = -1;
   /**
    * Read from PodcastPreferences on every onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One toast is reused so quick taps on shuffle or repeat replace the text on screen instead of
    * queueing several toasts.
    */
   private Toast statusToast = null;
   /**
    * Colour for enabled controls; applyColors sets it from the toolbar theme or from a swatch
    * colour.
    */
   private int activeColor = ThemeUtils.DEFAULT_COLOR;
   /**
    * Colour for shuffle and repeat while they are off, derived from activeColor by applyColors.
    */
   private int inactiveColor = ThemeUtils.DEFAULT_COLOR;
   /**
    * True from onServiceConnected until onStop or a disconnect.
    */
   private boolean serviceBound = false;
   /**
    * Set when bindService is called and cleared only in onStop, so onStart does not bind a second
    * time while a connection is still on its way.
    */
   private boolean bindingPending = false;
   private boolean ringtoneMenuEnabled = true;
   private boolean notificationMenuEnabled = true;
   private boolean alarmMenuEnabled = true;
   private boolean shareMenuEnabled = true;
   private boolean shareMenuVisible = true;
   /**
    * Phase of the paused-time blink: the next blinker tick shows the time label when true and
    * hides it when false.
    */
   private boolean blinkOn = false;
   /**
    * Created on the thread that builds the activity, so runnables posted to it run on that thread,
    * where the dialog and view calls below belong.
    */
   private final Handler handler = new Handler();
   /**
    * Display rotation captured in onCreate, or -1 if no display was found.
    */
   private int rotation = -1;
   /**
    * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once, by
    * whichever of onServiceConnected and refreshList first finds both the service and the
    * playlist.
    */
   private int autoPlayTrack = -1;

   /**
    * Runs when the player service binds; it aligns the screen's playlist with the one the service
    * holds and then starts any pending autoplay.
    */
   private ServiceConnection playerConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         // The service instance is reached through the binder's serviceReference; code further on
         // checks audioService for null before using it.
         ServiceBinder binder = (ServiceBinder) service;
         Audio520080.this.audioService = (AudioService) binder.serviceReference.get();
         Audio520080.this.serviceBound = true;
         // The UI is refreshed before the playlist reconciliation, so the controls reflect
         // whatever the service is doing at the moment of binding.
         Audio520080.this.refreshPlaybackUi();
         // onStop stops the blink, so a service found paused on this playlist starts it again
         // here.
         if (Audio520080.this.audioService != null && Audio520080.this.isPlayingPlaylist() && Audio520080.this.audioService.getState() == AudioService.State.Paused &&
            Audio520080.this.blinker != null) {
            Audio520080.this.blinker.start();
         }

         if (Audio520080.this.playlist != null && Audio520080.this.audioService != null) {
            Playlist serviceList = Audio520080.this.audioService.getPlaylist();
            if (serviceList != null && serviceList.size() != 0) {
               // When the service already plays this playlist, the screen adopts the service's
               // instance so both share one current index and state, and the adapter is pointed at
               // it.
               if (Audio520080.this.playlist.isSamePlaylist(serviceList)) {
                  Audio520080.this.playlist = serviceList;
                  Audio520080.this.audioService.startPosition = 0;
                  Audio520080.this.audioService.setResumeEnabled(false);
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio520080.this.recyclerView.getAdapter();
                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(serviceList);
                  }
               }
            } else {
               Audio520080.this.audioService.setPlaylist(Audio520080.this.playlist);
               Audio520080.this.audioService.startPosition = 0;
               Audio520080.this.audioService.setResumeEnabled(false);
            }

            // A pending autoplay track takes precedence over resumePending; both flags are cleared
            // so neither fires again when refreshList runs.
            if (Audio520080.this.autoPlayTrack >= 0) {
               Audio520080.this.playTrack(Audio520080.this.autoPlayTrack);
               Audio520080.this.autoPlayTrack = -1;
               Audio520080.this.resumePending = false;
            } else if (Audio520080.this.resumePending) {
               Audio520080.this.playTrack(0);
               Audio520080.this.resumePending = false;
            }
         }

         // The icons are set after binding because getShuffleMode and getRepeatMode can fall back
         // to the service when no preferences are available.
         Audio520080.this.updateShuffleIcon(Audio520080.this.getShuffleMode());
         Audio520080.this.updateRepeatIcon(Audio520080.this.getRepeatMode());
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio520080.this.serviceBound = false;
      }
   };
   /**
    * Runs when the cache service binds; it opens the cache data and then starts one CacheSyncTask.
    */
   private ServiceConnection cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         Audio520080.this.cacheService = (AudioCacheService) binder.serviceReference.get();
         Audio520080.this.cacheServiceBound = true;
         // selectFile is called before loadIfAvailable, and the sync task starts only after both,
         // because doInBackground reads the cache records.
         Audio520080.this.cacheService.selectFile("audio_cache.dat");
         Audio520080.this.cacheService.loadIfAvailable("Audio520080_cache.dat");
         // A new task is made on each connection because an AsyncTask can be executed only once;
         // onStop cancels it.
         Audio520080.this.cacheSyncTask = new CacheSyncTask();
         Audio520080.this.cacheSyncTask.activity = Audio520080.this;
         Audio520080.this.cacheSyncTask.execute();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name) {
         Audio520080.this.cacheServiceBound = false;
         Audio520080.this.refreshTask = null;
      }
   };
   // Toggles the current time display while playback is paused.
   private Blinker blinker = new Blinker(new Runnable() {
      @Override
      public final void run() {
         if (Audio520080.this.currentTimeView != null) {
            if (Audio520080.this.blinkOn) {
               Audio520080.this.currentTimeView.setVisibility(View.VISIBLE);
            } else {
               Audio520080.this.currentTimeView.setVisibility(View.INVISIBLE);
            }

            Audio520080.this.blinkOn = !Audio520080.this.blinkOn;
         }
      }
   });
   /**
    * Polls the service once a second while it plays: it copies the position into the seek bar and
    * time label and reposts itself. The loop ends when playback stops or when onStop clears
    * seekBar.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if (Audio520080.this.audioService != null) {
            if (Audio520080.this.seekBar != null) {
               int pos = Audio520080.this.audioService.getCurrentPosition();
               // The service reports -1 when it has no position; the label then shows 0:00.
               if (pos != -1) {
                  Audio520080.this.seekBar.setProgress(pos);
                  Audio520080.this.setCurrentTime(TimeFormat.format(pos));
               } else {
                  Audio520080.this.seekBar.setProgress(pos);
                  Audio520080.this.setCurrentTime("0:00");
               }

               // Reposting only while playing means a paused or stopped service ends the loop, and
               // refreshPlaybackUi starts it again later.
               if (Audio520080.this.audioService.isPlaying()) {
                  Audio520080.this.seekBar.postDelayed(Audio520080.this.progressUpdater, 1000L);
               }
            }
         }
      }
   };

   @Override
   protected boolean isParentReachable() {
      // Delegates to the shared checker with this activity and the "material" key.
      return activityHelper.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      // The possible parent activity class names come from the activity_000_classes string array.
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audio520080_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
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
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   /**
    * Builds the screen: inflates the music controls, wires the buttons, restores saved state, then
    * either builds the playlist at once or asks the playlist manager to load it. Colours are
    * applied last, after every control it tints exists.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audio520080_activity_title);
      // The music controls live in a ViewStub that is filled with the music_controls layout at
      // this point.
      ViewStub musicControlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if (musicControlsStub != null) {
         musicControlsStub.setLayoutResource(R.layout.music_controls);
         // An inflated id of View.NO_ID keeps the ids from the music_controls layout itself, so
         // the findViewById calls below find the buttons.
         musicControlsStub.setInflatedId(View.NO_ID);
         View musicControls = musicControlsStub.inflate();
         if (musicControls == null) {
            musicControlsStub.setVisibility(View.GONE);
         }
      }

      // Play and pause are cached in fields because updatePlayPauseButtons toggles them often; the
      // other buttons are looked up once just to attach this activity as their listener.
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton button = (ImageButton)this.findViewById(R.id.prev);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.next);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (button != null) {
         button.setOnClickListener(this);
      }

      button = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if (button != null) {
         button.setOnClickListener(this);
      }

      // setHasFixedSize tells RecyclerView that changes to the items do not change its own size,
      // which lets it skip a layout pass on updates.
      this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      // appNameId starts at -1 and is resolved only once per instance.
      if (this.appNameId == -1) {
         this.appNameId = AppInfo.getAppNameId(this);
      }

      // True when the track-info dialog was showing or a metadata fetch was in progress; it
      // selects a zero max age for the playlist load below.
      boolean restoringTrackInfo;
      if (savedInstanceState != null) {
         restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = restoringTrackInfo;
         this.lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
         this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (this.trackInfoItem != null) {
            restoringTrackInfo = true;
         }

         this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
         // The saved title is shown straight away so the title survives rotation without waiting
         // for the service.
         this.statusText = savedInstanceState.getString("StatusText");
         if (this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         // Both refresh flags are restored because the options menu is rebuilt after recreation
         // and reads them.
         this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      } else {
         restoringTrackInfo = false;
      }

      Intent activityIntent = this.getIntent();
      if (activityIntent != null) {
         this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
         activityIntent.getBooleanExtra("fromNotification", false);
      }

      // resumePending starts false on every creation; only autoPlayTrack can trigger playback on
      // first binding.
      this.resumePending = false;
      // A load or expansion already running in the manager is not started again; its broadcast
      // will deliver the playlist.
      if (!Audio520080_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio520080_track_types, R.array.Audio520080_track_files);
         if (this.playlistExpandable) {
            this.needRefreshAction = true;
            // The max age is 86,400,000 ms (24 × 60 × 60 × 1000, one day) on a normal start, and 0
            // when the track-info dialog is showing or being restored.
            this.requestPlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
         } else {
            // Playlists that need no expanding are built directly from the four resource arrays,
            // with the stored shuffle and repeat modes, and shown at once.
            Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
            playlistBuilder.path = "Audio520080/playlist_931159_794332_520080";
            playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio520080_track_files, R.array.Audio520080_track_titles,
               R.array.Audio520080_track_descriptions, R.array.Audio520080_track_types);
            playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
            playlistBuilder.shuffleMode = this.getShuffleMode();
            playlistBuilder.repeatMode = this.getRepeatMode();
            // The class name serves as the playlist id, the same id expandPlaylist gives its
            // playlist.
            playlistBuilder.id = this.getClass().getName();
            this.playlist = playlistBuilder.build();
            this.refreshList();
         }
      } else {
         // A recreated screen keeps the flags restored from the bundle; only a fresh start works
         // them out again while the manager is busy.
         if (savedInstanceState == null) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio520080_track_types, R.array.Audio520080_track_files);
            this.needRefreshAction = this.playlistExpandable;
         }

         // An expansion in progress shows the refresh spinner; a load alone does not.
         if (Audio520080_PlaylistManager.isExpanding(this)) {
            this.startRefreshSpinner();
         }
      }

      // The hardware volume keys control the music stream, and so playback volume, on this
      // screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
      // The window manager's default display supplies the rotation kept in the rotation field.
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         this.rotation = display.getRotation();
      }

      // -1 asks applyColors to take the active colour from the toolbar theme.
      this.applyColors(-1);
   }

   /**
    * Tints the transport controls: play, pause, previous, next and the time and title labels get
    * activeColor, while shuffle and repeat start in inactiveColor. A colour of -1 means use the
    * toolbar theme's foreground colour; if the theme attribute is absent too, activeColor keeps
    * its earlier value.
    */
   private void applyColors(int color) {
      if (color == -1) {
         int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (toolbarTheme != 0) {
            this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.createTheme(this, toolbarTheme));
         }
      } else {
         this.activeColor = color;
      }

      // inactiveColor equals activeColor unless the toolbar theme is present to derive a dimmer
      // shade from.
      this.inactiveColor = this.activeColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
         this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, toolbarTheme), this.activeColor);
      }

      ImageView imageView = (ImageView)this.findViewById(R.id.play);
      if (imageView != null) {
         imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.pause);
      if (imageView != null) {
         imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView = (TextView)this.findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(this.activeColor);
      }

      textView = (TextView)this.findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(this.activeColor);
      }

      imageView = (ImageView)this.findViewById(R.id.prev);
      if (imageView != null) {
         imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.next);
      if (imageView != null) {
         imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if (imageView != null) {
         imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (imageView != null) {
         imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)this.findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(this.activeColor);
      }
   }

   /**
    * A swatch colour of -1 leaves the controls' background unchanged, but the controls are always
    * re-tinted with textColor, which is itself taken from the theme when it is -1.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      if (swatchColor != -1) {
         this.toolbarColor = swatchColor;
         LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
         if (musicControlsLayout != null) {
            musicControlsLayout.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyColors(textColor);
   }

   /**
    * Returns "audio_event": "Audio" lowered to "audio" plus the "_event" suffix.
    */
   private static String analyticsEventPrefix() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Connects the screen to its services and broadcasts each time it becomes visible; every step
    * is guarded so a second onStart without onStop does not bind or register twice.
    */
   @Override
   protected void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if (!this.serviceBound && !this.bindingPending) {
         this.bindingPending = true;
         Intent intent = new Intent("com.mivorio.dev794332.app931159.audio.action.START", null, this, AudioService.class);
         // PLAYER_TYPE 0 is the value every play request in this class sends to the service.
         intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
         // BIND_AUTO_CREATE creates the service on bind if it is not running.
         this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
      }

      if (!this.cacheServiceBound) {
         // cacheServiceBound records whether bindService accepted the request, so onStop unbinds
         // only a connection that was actually requested.
         this.cacheServiceBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
      }

      IntentFilter filter;
      // Each receiver is registered only when its field is null, and onStop unregisters it and
      // clears the field, so registrations and unregistrations stay paired.
      if (this.audioServiceReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED");
         filter.addAction("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED");
         filter.addAction("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED");
         filter.addAction("com.mivorio.dev794332.app931159.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.audioServiceReceiver = new AudioServiceReceiver();
         this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }

      if (this.ringtoneReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.ringtoneReceiver = new SetRingtoneReceiver();
         this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
      }

      if (this.playlistReceiver == null) {
         filter = new IntentFilter("com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.broadcast.ERROR");
         filter.addCategory("android.intent.category.DEFAULT");
         this.playlistReceiver = new PlaylistManagerReceiver();
         this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }

      // The UI is refreshed here too, since onServiceConnected will not run again when the binding
      // is already in place.
      this.refreshPlaybackUi();
   }

   /**
    * Only for expandable playlists: an already expanded playlist is expanded again, and a saved
    * one is loaded with a one-day max age; any other status leaves the list as it is.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if (this.playlistExpandable) {
         AdHelper.refresh();
         PlaylistStatus playlistStatus = Audio520080_PlaylistManager.getStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
         } else if (playlistStatus == PlaylistStatus.SAVED) {
            this.requestPlaylistLoad(86400000L);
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

   /**
    * Saves the list scroll position and player state on every pause, so refreshList can return to
    * the same row later.
    */
   @Override
   protected void onPause() {
      super.onPause();
      this.savePlaybackState();
      this.retainingInstance = false;
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onStop() {
      super.onStop();
      // The paused-time blink stops with the screen; the player connection starts it again.
      this.stopBlink();
      // The playlist is not saved again while a save or an expansion is still running.
      if (this.playlistExpandable && !Audio520080_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if (this.cacheSyncTask != null) {
         // Passing true lets a running doInBackground be interrupted; its loops also stop at their
         // next isCancelled check.
         this.cacheSyncTask.cancel(true);
         this.cacheSyncTask = null;
      }

      // Unbinding only when bound or binding keeps unbindService from being called with a
      // connection that was never bound.
      if (this.serviceBound || this.bindingPending) {
         this.unbindService(this.playerConnection);
         this.serviceBound = false;
         this.bindingPending = false;
      }

      if (this.cacheServiceBound) {
         this.unbindService(this.cacheConnection);
         this.cacheServiceBound = false;
      }

      if (this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if (this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if (this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      // Clearing these forces fresh lookups on the next start, and a null seekBar ends the
      // progressUpdater loop.
      this.trackTitleView = null;
      this.seekBar = null;
      this.stopRefreshSpinner();
   }

   /**
    * The metadata task is cancelled before super.onDestroy so no result is delivered for a screen
    * that is going away.
    */
   @Override
   protected void onDestroy() {
      if (this.trackInfoTask != null) {
         this.trackInfoTask.cancel(true);
         this.trackInfoTask = null;
      }

      this.trackInfoItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Saves the track-info state so onCreate can reopen the same dialog. The scroll offset is saved
    * only while the dialog is shown; otherwise onCreate reads the default of 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if (this.trackInfoItem != null) {
         outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
      }

      outState.putString("LastBad7Html", this.lastBadStreamUrl);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if (this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   /**
    * Asks the playlist manager to expand the tracks from the resource arrays into a playlist and
    * save it as Audio520080_playlist.json. A playlist carrying only the path, modes and id is
    * handed over first through setCurrentPlaylist; the result comes back as a PLAYLIST_EXPANDED
    * broadcast, and the spinner runs until then.
    */
   private void expandPlaylist() {
      Intent expandIntent = new Intent("com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.action.EXPAND", null,
         this.getApplicationContext(), Audio520080_PlaylistManager.class);
      Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
      playlistBuilder.path = "Audio520080/playlist_931159_794332_520080";
      playlistBuilder.updateMode = Playlist.UpdateMode.AUTOMATIC;
      playlistBuilder.shuffleMode = this.getShuffleMode();
      playlistBuilder.repeatMode = this.getRepeatMode();
      playlistBuilder.id = this.getClass().getName();
      Audio520080_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
      expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID", R.array.Audio520080_track_files);
      expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio520080_track_titles);
      expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio520080_track_descriptions);
      expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio520080_track_types);
      expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio520080_playlist.json");
      expandIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(expandIntent);
      this.startRefreshSpinner();
   }

   /**
    * Shows the current playlist, restores the saved scroll row and then starts a pending autoplay
    * or resume. The adapter is created once and afterwards only given the new playlist, so the
    * view keeps its layout manager and scroll state.
    */
   private void refreshList() {
      if (this.recyclerView != null) {
         if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio520080));
         } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
               playlistAdapter.setPlaylist(this.playlist);
            }
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            // listIndex is the row savePlaybackState wrote from the first fully visible item, 0 if
            // none was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
               this.layoutManager.scrollToPosition(listIndex);
            }
         }

         if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            if (this.autoPlayTrack >= 0) {
               samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               // Because && binds tighter than ||, playback starts when the service is stopped, or
               // paused on a different playlist. A service that is playing, or paused on this
               // playlist, is not interrupted, yet autoPlayTrack is still cleared.
               if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrack(this.autoPlayTrack);
               }

               this.autoPlayTrack = -1;
            } else {
               // With no autoplay and no resume requested there is nothing to start.
               if (!this.resumePending) {
                  return;
               }

               samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
               if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                  this.playTrack(0);
               }
            }

            this.resumePending = false;
         }
      }
   }

   @Override
   public final void onItemClick(int index) {
      // Negative indexes, such as a position for a row that no longer exists, are ignored.
      if (index < 0) {
         return;
      }

      this.playTrack(index);
      analyticsEventPrefix();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Makes index the current track of the screen's playlist, hands that playlist to the service
    * and sends it a play request for the index. The track is taken from the adapter, so nothing is
    * sent unless the adapter holds an item at that index and the service is connected.
    */
   private void playTrack(int index) {
      if (this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
      AudioItem track;
      if (playlistAdapter != null) {
         track = playlistAdapter.getItem(index);
      } else {
         track = null;
      }

      if (track != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.startPosition = 0;
         this.audioService.setResumeEnabled(false);
         Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         playIntent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", index);
         this.startService(playIntent);
         // Dropping the cached title view lets the next refreshPlaybackUi replace the title with
         // the service's now-playing text.
         this.trackTitleView = null;
         // If the service is not bound yet, the same intent binds it; onServiceConnected then
         // refreshes the UI, so the refresh below is skipped.
         if (!this.serviceBound) {
            this.bindingPending = true;
            this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.refreshPlaybackUi();
      }
   }

   /**
    * Shuffle and repeat modes live in this named preferences file, while the scroll row and player
    * state go to the activity's own getPreferences file.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.mivorio.dev794332.app931159.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Applies a repeat mode everywhere it is kept: the service, the screen's playlist, the icon and
    * the preferences file. commit writes synchronously, so a getRepeatMode call right after
    * already sees the new value.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (this.audioService != null) {
         this.audioService.setRepeatMode(repeatMode);
      }

      if (this.playlist != null) {
         this.playlist.repeatMode = repeatMode;
      }

      this.updateRepeatIcon(repeatMode);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * Applies a shuffle mode to both the screen's playlist and the service's playlist, then updates
    * the icon and stores the mode.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      if (this.playlist != null) {
         this.playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if (this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = shuffleMode;
         // The service's list is shuffled separately only when its order differs from the screen's
         // freshly shuffled list; when the orders match it is left as it is.
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIcon(shuffleMode);
      SharedPreferences prefs = this.getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            editor.commit();
         }
      }

      if (message != null && message.length() > 0) {
         this.showToast(message);
      }
   }

   /**
    * The stored name wins, with OFF as the default; valueOf throws IllegalArgumentException for a
    * name that is not a RepeatMode. The playlist and service fallbacks run only when getPrefs
    * returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      SharedPreferences prefs = this.getPrefs();
      Playlist.RepeatMode repeatMode;
      if (prefs != null) {
         repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      } else {
         repeatMode = null;
      }

      if (repeatMode == null) {
         if (this.playlist != null) {
            repeatMode = this.playlist.repeatMode;
         } else if (this.audioService != null) {
            repeatMode = this.audioService.getRepeatMode();
         } else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   /**
    * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      SharedPreferences prefs = this.getPrefs();
      Playlist.ShuffleMode shuffleMode;
      if (prefs != null) {
         shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      } else {
         shuffleMode = null;
      }

      if (shuffleMode == null) {
         if (this.playlist != null) {
            shuffleMode = this.playlist.shuffleMode;
         } else if (this.audioService != null) {
            shuffleMode = this.audioService.getShuffleMode();
         } else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * Stores the first fully visible row and, when a playlist exists, its player state and current
    * index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible or the
    * list is empty, which is stored as 0.
    */
   private void savePlaybackState() {
      if (this.layoutManager != null) {
         int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == -1) {
            listIndex = 0;
         }

         SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
         if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
               editor.putInt("listIndex", listIndex);
               if (this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Builds the options menu: share becomes a toolbar action when shareMenuVisible, and the
    * refresh action is kept only when needRefreshAction. A spinner requested before the menu
    * existed is started now that the refresh item has been found.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if (this.shareMenuVisible) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if (shareItem != null) {
            // SHOW_AS_ACTION_ALWAYS shows the share action in the toolbar at all times instead of
            // in the overflow menu.
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if (this.needRefreshAction) {
         this.refreshItem = menu.findItem(R.id.refresh);
         if (this.startProgressWhenReady) {
            this.startRefreshSpinner();
         }
      } else {
         this.refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   /**
    * Runs before each display of the menu and checks the radio item that matches the stored modes.
    * Any shuffle mode other than SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK
    * or ALL_TRACKS checks "off".
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         SubMenu shuffleMenu = shuffleModeItem.getSubMenu();
         if (shuffleMenu != null) {
            Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
            MenuItem shuffleOnItem;
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               shuffleOnItem = shuffleMenu.findItem(R.id.shuffle_mode_off);
            } else {
               shuffleOnItem = shuffleMenu.findItem(R.id.shuffle_mode_on);
            }

            if (shuffleOnItem != null) {
               shuffleOnItem.setChecked(true);
            }
         }
      }

      MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         SubMenu repeatMenu = repeatModeItem.getSubMenu();
         if (repeatMenu != null) {
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            int repeatModeMenuId;
            switch (repeatMode) {
               case ONE_TRACK:
                  repeatModeMenuId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  repeatModeMenuId = R.id.repeat_mode_all;
                  break;
               default:
                  repeatModeMenuId = R.id.repeat_mode_off;
            }

            MenuItem repeatOnItem = repeatMenu.findItem(repeatModeMenuId);
            if (repeatOnItem != null) {
               repeatOnItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * handled stays false for unknown items and for the two shuffle items, so those also reach the
    * superclass; the repeat items count as handled only when a playlist exists.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;
      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
         case R.id.refresh:
            this.savePlaybackState();
            this.expandPlaylist();
            analyticsEventPrefix();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
         case R.id.repeat_mode_all:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_off:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         case R.id.repeat_mode_single:
            if (this.playlist != null) {
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         // The share text prefers the service's now-playing text when the service is prepared,
         // followed by a space and the track uri for remote tracks; otherwise it is built from the
         // playlist's current item. If neither gives text, it falls back to listening_to with the
         // app name.
         case R.id.share:
            String shareText = "";
            if (this.audioService != null && this.audioService.isPrepared()) {
               String nowPlaying = this.audioService.getNowPlayingText();
               // The "no track" placeholder is not shared as a title.
               if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                  shareText = this.getString(R.string.listening_to, nowPlaying);
               }

               AudioItem currentTrack = this.audioService.getCurrentItem();
               if (currentTrack != null && currentTrack.isRemote()) {
                  if (shareText.length() > 0) {
                     shareText = shareText + " ";
                  }

                  shareText = shareText + currentTrack.uri;
               }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
               shareText = this.buildShareText(this.playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
               shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            this.startActivity(shareIntent);
            handled = true;
            break;
         case R.id.shuffle_mode_off:
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         case R.id.shuffle_mode_on:
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         case R.id.stop:
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            handled = true;
            break;
         default:
            break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * True only when the service holds the same playlist as the screen; most service commands and
    * broadcasts are acted on only in that case.
    */
   private boolean isPlayingPlaylist() {
      return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
   }

   /**
    * Builds a track's long-press menu. Each item's group id names the action (6 info, 1 ringtone,
    * 2 notification, 3 alarm, 4 share) and its item id carries the track index, which
    * onContextItemSelected decodes. The ringtone entry appears only on devices with telephony.
    */
   @Override
   public final void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if (this.ringtoneMenuEnabled && this.isPhoneCapable()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if (this.notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if (this.alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (this.shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Decodes the group id into an action and the item id into the track index. Every listed group
    * returns true even when its inner checks do nothing, so only unknown groups and id -1 reach
    * the superclass.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
      int index = item.getItemId();
      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      AudioItem track;
      switch (item.getGroupId()) {
         // Groups 1 to 3 need the system write-settings permission first; when it is missing,
         // requestWriteSettings asks for it and onActivityResult continues with the storage
         // permission.
         case 1:
            if (this.ringtoneMenuEnabled) {
               if (this.canWriteSettings()) {
                  this.requestSoundPermission(1, index);
               } else {
                  this.requestWriteSettings(1, index);
               }
            }
            break;
         case 2:
            if (this.notificationMenuEnabled) {
               if (this.canWriteSettings()) {
                  this.requestSoundPermission(2, index);
               } else {
                  this.requestWriteSettings(2, index);
               }
            }
            break;
         case 3:
            if (this.alarmMenuEnabled) {
               if (this.canWriteSettings()) {
                  this.requestSoundPermission(3, index);
               } else {
                  this.requestWriteSettings(3, index);
               }
            }
            break;
         case 4:
            if (this.shareMenuEnabled) {
               Intent sendIntent = null;
               if (this.playlist != null) {
                  track = this.playlist.getItem(index);
                  if (track != null) {
                     String shareText = this.buildShareText(track);
                     if (shareText.length() == 0) {
                        shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                     }

                     sendIntent = new Intent("android.intent.action.SEND");
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra("android.intent.extra.TEXT", shareText);
                  } else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                  }
               } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (sendIntent != null) {
                  this.startActivity(sendIntent);
               }
            }
            break;
         // Only stores the track and shows the progress dialog; onPrepareDialog for id 3 starts
         // the metadata load.
         case 6:
            if (this.playlist != null) {
               track = this.playlist.getItem(index);
               if (track != null) {
                  track.type.isLiveStream();
                  this.trackInfoItem = track;
                  this.showDialog(3);
               }
            }
            break;
         // Downloads the track and plays it afterwards: the cache service receives a PendingIntent
         // that starts AudioService with the track index, playlist id and a nested PendingIntent
         // that reloads the saved playlist. Live streams and non-downloadable tracks are skipped.
         case 11:
            if (this.playlist != null) {
               track = this.playlist.getItem(index);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  // Each PendingIntent gets its own request code from IdGenerator; PendingIntents
                  // whose intents match apart from extras and whose request codes are equal would
                  // otherwise be the same object and share extras.
                  int startPlayIntentRequestCode = IdGenerator.next();
                  Playlist currentPlaylist = this.playlist;
                  String title = track.title;
                  Intent startPlayIntent = new Intent("com.mivorio.dev794332.app931159.audio.action.PLAY", null,
                     this, AudioService.class);
                  startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", index);
                  startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                  if (currentPlaylist != null) {
                     startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_ID", currentPlaylist.id);
                  }

                  startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_MANAGER_PREFIX", Audio520080_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                     startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.TITLE", title);
                  }

                  Intent loadPlaylistIntent = Audio520080_PlaylistManager.createLoadIntent(this, "Audio520080_playlist.json");
                  startPlayIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_LOAD_INTENT",
                     PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                  PendingIntent startPlayPendingIntent = PendingIntent.getService(this, startPlayIntentRequestCode, startPlayIntent, 0);
                  if (startPlayPendingIntent != null) {
                     // A bound cache service is called directly; otherwise the same request goes
                     // to it as a DOWNLOAD intent carrying the uri and the autoplay PendingIntent.
                     if (this.cacheService != null) {
                        this.cacheService.startDownload(track.uri, false, true, startPlayPendingIntent);
                     } else {
                        Intent serviceIntent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD",
                           null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", track.uri);
                        serviceIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY_INTENT", startPlayPendingIntent);
                        this.startService(serviceIntent);
                     }

                     analyticsEventPrefix();
                     this.getActivityTitleForAnalytics();
                  } else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;
         // Downloads without autoplay, through the bound service or, failing that, a DOWNLOAD
         // intent with AUTOPLAY false.
         case 12:
            if (this.playlist != null) {
               track = this.playlist.getItem(index);
               if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                  if (this.cacheService != null) {
                     this.cacheService.download(track.uri);
                  } else {
                     Intent serviceIntent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD",
                        null, this.getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", track.uri);
                     serviceIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", false);
                     this.startService(serviceIntent);
                  }
               }
            }
            break;
         // Cancelling needs a bound cache service; there is no intent fallback here.
         case 13:
            if (this.playlist != null && this.cacheService != null) {
               track = this.playlist.getItem(index);
               if (track != null) {
                  this.cacheService.cancelDownload(track.uri);
               }
            }
            break;
         case 14:
            this.playTrack(index);
            analyticsEventPrefix();
            this.getActivityTitleForAnalytics();
            break;
         case 15:
            this.playTrack(index);
            analyticsEventPrefix();
            this.getActivityTitleForAnalytics();
            break;
         // Pause and stop are sent only when this track is the current one in the service's copy
         // of this playlist, so a long press on another row cannot stop what is playing.
         case 16:
            if (this.audioService != null && this.playlist != null) {
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setResumeEnabled(false);
                  this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
               }
            }
            break;
         case 17:
            if (this.audioService != null && this.playlist != null) {
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setResumeEnabled(false);
                  this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
               }
            }
            break;
         // Restarts a track from the beginning: the current track is also sought to 0 in the
         // service, while any other track only has its stored cache progress reset to 0. The list
         // is redrawn when either changed.
         case 18:
            if (this.audioService != null && this.playlist != null) {
               boolean requestRefresh = false;
               if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                  this.audioService.startPosition = 0;
                  this.audioService.setResumeEnabled(false);
                  this.audioService.seekTo(0);
                  if (this.cacheService != null) {
                     this.cacheService.setProgress(this.playlist.getUri(index), 0);
                  }

                  requestRefresh = true;
               } else if (this.cacheService != null) {
                  this.cacheService.setProgress(this.playlist.getUri(index), 0);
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
         // Removes the cached copy, through the bound service or a DELETE intent.
         case 19:
            if (this.playlist != null) {
               track = this.playlist.getItem(index);
               if (track != null) {
                  if (this.cacheService != null) {
                     this.cacheService.delete(track.uri);
                  } else {
                     Intent serviceIntent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DELETE",
                        null, this.getApplicationContext(), AudioCacheService.class);
                     serviceIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", track.uri);
                     this.startService(serviceIntent);
                  }
               }
            }
            break;
         default:
            return super.onContextItemSelected(item);
      }

      return true;
   }

   /**
    * Sets a track as ringtone, notification or alarm sound once external storage may be written.
    * The pending fields are stored first because the dialog listeners and
    * onRequestPermissionsResult read them later. The permission request code equals type, so the
    * answer maps back to the sound slot.
    */
   private void requestSoundPermission(int type, int trackIndex) {
      this.pendingPermissionType = type;
      this.pendingTrackIndex = trackIndex;
      // Only with the permission granted is the sound set right away.
      if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         // When Android advises a rationale, the request is made only after the user confirms it
         // in a dialog.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     // Any answer other than the positive button clears the pending request.
                     case DialogInterface.BUTTON_NEGATIVE:
                        Audio520080.this.pendingPermissionType = -1;
                        Audio520080.this.pendingTrackIndex = -1;
                        return;
                     case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio520080.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio520080.this.pendingPermissionType);
                        return;
                     default:
                        Audio520080.this.pendingPermissionType = -1;
                        Audio520080.this.pendingTrackIndex = -1;
                        return;
                  }
               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  Audio520080.this.pendingPermissionType = -1;
                  Audio520080.this.pendingTrackIndex = -1;
               }
            });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
         return;
      }

      // Maps the menu's types to RingtoneManager constants: 1 ringtone, 2 notification, 3 alarm;
      // other values set nothing.
      switch (type) {
         case 1:
            this.setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
         case 2:
            this.setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
         case 3:
            this.setSound(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
         default:
            break;
      }

      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * The same listener serves both buttons, so it tells them apart by the which argument; a back
    * press or outside tap goes to cancelListener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
      (new android.app.AlertDialog.Builder(this)).setMessage(message)
         .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Request codes 1 to 3 are the sound types from requestSoundPermission. An empty grantResults,
    * which Android delivers when the request is interrupted, counts as a denial. The pending
    * fields are cleared for every request code.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
         case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               this.setSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      this.pendingPermissionType = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * Explains why the write-settings permission is needed and, on OK, opens the system screen for
    * this package with request code 50; onActivityResult picks up from there with the stored
    * pending values.
    */
   private void requestWriteSettings(int type, int trackIndex) {
      this.pendingPermissionType = type;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
               case DialogInterface.BUTTON_NEGATIVE:
                  Audio520080.this.pendingPermissionType = -1;
                  Audio520080.this.pendingTrackIndex = -1;
                  return;
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                  // The package: uri opens the write-settings page for this app alone instead of
                  // the full list of apps.
                  intent.setData(Uri.parse("package:com.mivorio.dev794332.app931159"));
                  Audio520080.this.startActivityForResult(intent, 50);
                  return;
               default:
                  Audio520080.this.pendingPermissionType = -1;
                  Audio520080.this.pendingTrackIndex = -1;
                  return;
            }
         }
      }, new DialogInterface.OnCancelListener() {
         @Override
         public final void onCancel(DialogInterface dialog) {
            Audio520080.this.pendingPermissionType = -1;
            Audio520080.this.pendingTrackIndex = -1;
         }
      });
   }

   /**
    * Before Android 6.0 (API 23) write-settings access is granted at install time, so only newer
    * versions ask Settings.System.canWrite.
    */
   private boolean canWriteSettings() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   /**
    * Takes the result of a metadata lookup. The task and item are cleared at once, and the dialog
    * work is posted to the handler so the progress dialog is replaced by the info dialog on the
    * handler's thread, with the scroll offset reset to the top.
    */
   void loadTrackInfo(final AudioItem item, final TrackMetadata metadata) {
      this.trackInfoTask = null;
      this.trackInfoItem = null;
      if (this.handler != null) {
         this.handler.post(new Runnable() {
            @Override
            public final void run() {
               Audio520080.this.removeDialog(3);
               Audio520080.applyTrackInfo(Audio520080.this, item, metadata);
               Audio520080.this.trackInfoScrollY = 0;
               Audio520080.this.showingTrackInfo = true;
               Audio520080.this.showDialog(2);
               Audio520080.this.isNewSource(item.uri);
            }
         });
      }
   }

   /**
    * False for a null uri and for the uri recorded in lastBadStreamUrl.
    */
   private boolean isNewSource(String uri) {
      return uri != null && !uri.equals(this.lastBadStreamUrl);
   }

   /**
    * Creates the two managed dialogs: 2 shows track info in the audio_track_info layout, and 3 is
    * an indeterminate progress dialog shown while metadata loads. trackInfoView keeps the inflated
    * layout for onPrepareDialog and for saving the scroll offset.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch (id) {
         case 2:
            this.trackInfoView = LayoutInflater.from(this)
                  .inflate(R.layout.audio_track_info, null);
            dialog = (new android.app.AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                     @Override
                     public final void onClick(DialogInterface dialog, int which) {
                        Audio520080.this.showingTrackInfo = false;
                     }
                  })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                     @Override
                     public final void onCancel(DialogInterface dialog) {
                        Audio520080.this.showingTrackInfo = false;
                     }
                  })
                  .create();
            break;
         case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  // Cancelling stops the lookup and removes the dialog, so the next showDialog(3)
                  // builds a fresh one instead of reusing this instance.
                  if (Audio520080.this.trackInfoTask != null) {
                     Audio520080.this.trackInfoTask.cancel(true);
                     Audio520080.this.trackInfoTask = null;
                     Audio520080.this.trackInfoItem = null;
                     Audio520080.this.removeDialog(3);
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
    * Runs before each display of a managed dialog. For id 2 it fills the info view, and for id 3
    * it starts the metadata lookup that suits the track's source.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      if (id == 2) {
         if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
               if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                  titleText.setText(this.trackInfoTitle);
               } else {
                  titleText.setText(this.getString(R.string.track_has_no_title));
               }
            }

            // Each optional section has a heading, a divider line and a text; all three are shown
            // when the value is non-empty and hidden with GONE otherwise. An empty artist, for
            // example, removes the whole artist section.
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView text = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoArtist);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoAlbum);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoYear);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoShoutcast);
                  text.setVisibility(View.VISIBLE);
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }

            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            text = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if (heading != null) {
                  heading.setVisibility(View.VISIBLE);
               }

               if (line != null) {
                  line.setVisibility(View.VISIBLE);
               }

               if (text != null) {
                  text.setText(this.trackInfoDescription);
                  text.setVisibility(View.VISIBLE);
                  // The saved offset is applied in a posted runnable so it runs after the new
                  // description text has been laid out and the scroll range is known.
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, Audio520080.this.trackInfoScrollY);
                        }
                     });
                  }
                  return;
               }
            } else {
               if (heading != null) {
                  heading.setVisibility(View.GONE);
               }

               if (line != null) {
                  line.setVisibility(View.GONE);
               }

               if (text != null) {
                  text.setVisibility(View.GONE);
               }
            }
         }
      } else if (id == 3) {
         final AudioItem item = this.trackInfoItem;
         if (item != null) {
            // Live streams with a uri not recorded as bad are queried over the network with a
            // StreamMetadataTask; other streams go straight to loadTrackInfo with empty metadata.
            if (item.type.isLiveStream()) {
               if (this.isNewSource(item.uri)) {
                  this.trackInfoItem = item;
                  StreamMetadataTask.LoadCallback streamListener = new Audio520080$16(this, item);
                  StreamMetadataTask metadataTask = new StreamMetadataTask(streamListener);
                  this.trackInfoTask = metadataTask;
                  metadataTask.execute(new String[]{item.uri});
                  return;
               }

               this.loadTrackInfo(item, TrackMetadata.empty());
               return;
            }

            this.trackInfoItem = item;
            InfoCallback tagListener = new Audio520080$17(this, item);
            // Bundled assets are read through a file descriptor, with the playlist folder put in
            // front when it is non-empty: folder "a" and uri "b.mp3" open "a/b.mp3", and an empty
            // folder opens "b.mp3".
            if (item.isAsset()) {
               AssetMetadataTask metadataTask = new AssetMetadataTask(tagListener);
               this.trackInfoTask = metadataTask;
               try {
                  String filename = item.uri;
                  String assetFolder = this.playlist != null ? this.playlist.folder : null;
                  String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;
                  // openFd throws IOException for a missing asset or one stored compressed in the
                  // package, which the catch below handles.
                  metadataTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                  return;
               } catch (IOException ex) {
                  ex.printStackTrace();
                  this.trackInfoTask = null;
                  this.trackInfoItem = null;
                  if (this.handler != null) {
                     this.handler.post(new Audio520080$18(this, item));
                  }
                  return;
               }
            }

            // Any other track is read by path from its uri.
            FileMetadataTask metadataTask = new FileMetadataTask(tagListener);
            this.trackInfoTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
            return;
         }

         // With no item, for example after a cancel, the progress dialog is removed on the next
         // loop, with an error toast, rather than left open.
         if (this.handler != null) {
            this.handler.post(new Audio520080$19(this));
         }
      }
   }

   /**
    * Request code 50 comes back from the write-settings screen. If the permission is now granted,
    * the stored sound request continues into the storage-permission step; otherwise it is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      if (requestCode == 50) {
         if (this.canWriteSettings()) {
            if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
               this.requestSoundPermission(this.pendingPermissionType, this.pendingTrackIndex);
            }
         } else {
            this.pendingPermissionType = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, intent);
   }

   private boolean isPhoneCapable() {
      TelephonyManager telManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules out
      // ringtones.
      return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Passes the track to SetRingtoneService once the checks pass, in this order: external storage
    * mounted, playlist present, index valid, not a live stream, and for ringtones a phone-capable
    * device. The first failed check decides which toast is shown.
    */
   private void setSound(int trackIndex, int ringtoneType) {
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
         if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(trackIndex)) {
               item = this.playlist.getItem(trackIndex);
            } else {
               item = null;
            }

            if (item != null) {
               if (item.type.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
                  return;
               }

               if (!this.isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
               setRingtoneIntent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_ITEM", item);
               setRingtoneIntent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               setRingtoneIntent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
               this.startService(setRingtoneIntent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundName(ringtoneType)), Toast.LENGTH_LONG).show();
   }

   /**
    * Alarm is tested first and the other two in the switch; any other type throws
    * IllegalArgumentException.
    */
   private String getSoundName(int ringtoneType) {
      if (ringtoneType != RingtoneManager.TYPE_ALARM) {
         switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
               return this.getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
               return this.getString(R.string.notification_sound);
            default:
               throw new IllegalArgumentException("Invalid type: " + ringtoneType);
         }
      }

      return this.getString(R.string.alarm_sound);
   }

   /**
    * Builds the share text for a track. Title "T" with artist "A" and year "Y" but no album gives
    * "T (A, Y)", and a remote uri "U" adds " U". With no title the uri alone is used. A non-empty
    * result is wrapped in listening_to, while an empty one is returned as is so callers can fall
    * back to the app name.
    */
   private String buildShareText(AudioItem item) {
      String text;
      if (item != null) {
         text = item.title;
         if (text != null && text.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
               text = text + " (";
               if (haveArtist) {
                  text = text + artist;
                  if (haveAlbum) {
                     text = text + ", " + album;
                  }

                  if (haveYear) {
                     text = text + ", " + year;
                  }
               } else if (haveAlbum) {
                  text = text + album;
                  if (haveYear) {
                     text = text + ", " + year;
                  }
               } else if (haveYear) {
                  text = text + year;
               }

               text = text + ")";
            }

            if (item.isRemote()) {
               if (text.length() > 0) {
                  text = text + " ";
               }

               text = text + item.uri;
            }
         } else {
            text = item.uri;
            if (text == null || text.length() <= 0) {
               text = "";
            } else {
               text = item.uri;
            }
         }
      } else {
         text = "";
      }

      return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
   }

   /**
    * Handles the transport buttons. Play hands the screen's playlist to the service and starts its
    * current index, or 0 with no playlist. Previous and next go to the service when it plays this
    * playlist, and otherwise only move the playlist's cursor and redraw the list.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         int id = view.getId();
         if (id == R.id.play) {
            if (this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.startPosition = 0;
               Intent startIntent = new Intent(this.audioService.getPlayAction(), null,
                  this, this.audioService.getClass());
               startIntent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               startIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
               this.startService(startIntent);
               analyticsEventPrefix();
               this.getActivityTitleForAnalytics();
            }
         } else if (id == R.id.pause) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.stop) {
            if (this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if (id == R.id.prev) {
            if (this.isPlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
               this.playlist.next(Playlist.AdvanceType.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each
            // step.
            Playlist.RepeatMode repeatMode = this.getRepeatMode();
            switch (repeatMode) {
               case OFF:
                  this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                  break;
               case ONE_TRACK:
                  this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                  break;
               case ALL_TRACKS:
                  this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                  break;
               default:
                  break;
            }
         }
      }
   }

   /**
    * Expands the refresh item's action view to show progress; before the menu exists, the request
    * is kept in startProgressWhenReady instead.
    */
   private void startRefreshSpinner() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
         this.startProgressWhenReady = false;
      } else {
         this.startProgressWhenReady = true;
      }
   }

   /**
    * The pending request is cleared even when no refresh item exists, so a later
    * onCreateOptionsMenu does not start the spinner.
    */
   private void stopRefreshSpinner() {
      if (this.refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
      }

      this.startProgressWhenReady = false;
   }

   /**
    * Brings the player controls in line with the service. The seek bar is looked up on each call
    * because onStop clears it. With no service, or with the service playing another playlist,
    * everything shows the idle state.
    */
   private void refreshPlaybackUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if (this.seekBar != null) {
         if (this.audioService == null || !this.isPlayingPlaylist()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayPauseButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else {
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
               // The seek bar's range is the track duration, so progress values are positions in
               // the same unit the service reports.
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is replaced with the service's text only when no title view is cached
               // yet, no status is set, or the status is the "no track" text, so an error message
               // shown by the receiver stays in place.
               if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               if (position != -1) {
                  this.seekBar.setProgress(position);
                  this.setCurrentTime(TimeFormat.format(position));
               } else {
                  this.seekBar.setProgress(0);
                  this.setCurrentTime("0:00");
               }

               int duration = this.audioService.getDuration();
               if (duration != -1) {
                  this.setTotalTime(TimeFormat.format(duration));
               } else {
                  this.setTotalTime("0:00");
               }

               if (this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // The listener is installed again on every refresh. Only user drags seek, and only
            // while the service plays this playlist; the label follows the drag either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser && Audio520080.this.audioService != null) {
                     if (Audio520080.this.isPlayingPlaylist()) {
                        Audio520080.this.audioService.seekTo(progress);
                     }

                     Audio520080.this.setCurrentTime(TimeFormat.format(progress));
                  }
               }

               @Override
               public final void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar seekBar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
         }
      }
   }

   /**
    * Asks the manager to load Audio520080_playlist.json; maxAgeMillis goes along as the
    * MAX_AGE_MILLISECS extra. The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void requestPlaylistLoad(long maxAgeMillis) {
      Intent loadIntent = new Intent("com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.action.LOAD", null,
         this, Audio520080_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio520080_playlist.json");
      loadIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      this.startService(loadIntent);
   }

   /**
    * The playlist is handed over through setCurrentPlaylist and only the file name travels in the
    * intent.
    */
   private void savePlaylist() {
      Intent saveIntent = new Intent("com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.action.SAVE",
         null, this, Audio520080_PlaylistManager.class);
      saveIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio520080_playlist.json");
      Audio520080_PlaylistManager.setCurrentPlaylist(this.playlist);
      this.startService(saveIntent);
   }

   /**
    * Exactly one of play and pause is visible; pause appears only when playing is true and the
    * service is playing this playlist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPauseButton = playing && this.isPlayingPlaylist();
      if (this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if (this.playButton != null) {
         if (showPauseButton) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if (this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if (this.pauseButton != null) {
         if (showPauseButton) {
            this.pauseButton.setVisibility(View.VISIBLE);
         } else {
            this.pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * SHUFFLE changes only the tint and keeps the current drawable; SEQUENTIAL and any other value
    * reset the drawable and use the inactive tint.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
         switch (shuffleMode) {
            case SEQUENTIAL:
               shuffleButton.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case SHUFFLE:
               shuffleButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               shuffleButton.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * ONE_TRACK switches to the repeat-one drawable; OFF, ALL_TRACKS and other values use the plain
    * repeat drawable, and only OFF and other values are tinted inactive.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView repeatImageView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if (repeatImageView != null) {
         switch (repeatMode) {
            case OFF:
               repeatImageView.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
            case ONE_TRACK:
               repeatImageView.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            case ALL_TRACKS:
               repeatImageView.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatImageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
               repeatImageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
               break;
            default:
               repeatImageView.setImageDrawable(this.getResources()
                  .getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatImageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Empty or null messages show nothing; otherwise the shared toast gets the new text and is
    * shown again.
    */
   private void showToast(String message) {
      if (message != null && message.length() > 0) {
         if (this.statusToast == null) {
            this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (this.statusToast != null) {
            this.statusToast.setText(message);
            this.statusToast.show();
         }
      }
   }

   /**
    * The label is looked up once and cached; onStop does not clear this field.
    */
   private void setTotalTime(String time) {
      if (this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if (this.totalTimeView != null) {
         this.totalTimeView.setText(time);
      }
   }

   private void setCurrentTime(String time) {
      if (this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if (this.currentTimeView != null) {
         this.currentTimeView.setText(time);
      }
   }

   /**
    * statusText is updated even when the view is missing, so onSaveInstanceState still saves the
    * latest title.
    */
   private void setTrackTitle(String title) {
      this.statusText = title;
      if (this.trackTitleView == null) {
         this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
      }

      if (this.trackTitleView != null) {
         this.trackTitleView.setText(title);
      }
   }

   /**
    * The label is left visible, so stopping in the hidden phase of the blink does not leave the
    * time hidden.
    */
   private void stopBlink() {
      if (this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * True only when the cache service is bound and a file exists at the path it gives for the
    * non-empty file name.
    */
   static boolean isCached(Audio520080 activity, String filename) {
      return activity.cacheService != null && filename != null && filename.length() > 0
         && new File(activity.cacheService.getPath(filename)).exists();
   }

   /**
    * Fills the track-info fields from metadata. With real metadata, the stream's song title is
    * added after a blank line, and the Shoutcast section lists online status, current and unique
    * listeners, peak, maximum and bitrate on five lines; a streamStatus of 0 shows as offline.
    * TrackMetadata.empty() is detected by identity. Artist, album and year are always cleared, so
    * their sections are hidden.
    */
   static void applyTrackInfo(Audio520080 activity, AudioItem item, TrackMetadata metaData) {
      if (metaData != null && metaData != TrackMetadata.empty()) {
         String lineSeparator = System.getProperty("line.separator");
         if (metaData.getSongTitle().length() > 0) {
            activity.trackInfoTitle = item.title + lineSeparator + lineSeparator + metaData.getSongTitle();
         } else {
            activity.trackInfoTitle = item.title;
         }

         activity.trackInfoShoutcast = new StringBuilder()
            .append(activity.getString(metaData.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
            .append(activity.getString(R.string.metadata_current_listeners, Integer.valueOf(metaData.currentListeners), Integer.valueOf(metaData.uniqueListeners))).append(lineSeparator)
            .append(activity.getString(R.string.metadata_peak_listeners, Integer.valueOf(metaData.peakListeners))).append(lineSeparator)
            .append(activity.getString(R.string.metadata_max_listeners, Integer.valueOf(metaData.maxListeners))).append(lineSeparator)
            .append(activity.getString(R.string.metadata_bitrate, Integer.valueOf(metaData.bitrate))).toString();
      } else {
         activity.trackInfoTitle = item.title;
         activity.trackInfoShoutcast = "";
      }

      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      activity.trackInfoDescription = item.description;
   }

   /**
    * Moves the service onto a newly loaded or expanded playlist while keeping its current track.
    * If the service holds a different object that is not the same playlist, it returns without
    * changing the service. Otherwise the current index is carried over, found by item and then by
    * uri when the service's own index no longer matches its current item, and the player state is
    * copied.
    */
   static void syncPlaylist(Audio520080 activity, Playlist eventPlaylist) {
      if (activity.audioService != null && eventPlaylist != null) {
         Playlist servicePlaylist = activity.audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.isSameObject(activity.playlist)) {
               if (!servicePlaylist.isSamePlaylist(eventPlaylist)) {
                  return;
               }

               int currentTrack = servicePlaylist.getCurrentIndex();
               if (currentTrack == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentTrack), activity.audioService.getCurrentItem())) {
                  AudioItem currentAudioItem = activity.audioService.getCurrentItem();
                  if (currentAudioItem != null) {
                     currentTrack = eventPlaylist.indexOf(currentAudioItem);
                     if (currentTrack == -1) {
                        currentTrack = eventPlaylist.indexOfUri(currentAudioItem.uri);
                     }
                  } else {
                     currentTrack = -1;
                  }
               }

               // An index of -1, or one past the end of the new list, leaves the new list's own
               // current index unchanged.
               if (eventPlaylist.isValidIndex(currentTrack)) {
                  eventPlaylist.setCurrentIndex(currentTrack);
               }
            }

            eventPlaylist.playerState = activity.audioService.getState();
         }

         // The service always ends up on the new list, starting at position 0, once it reaches
         // this point.
         activity.audioService.setPlaylist(eventPlaylist);
         activity.audioService.startPosition = 0;
      }
   }

   /**
    * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; it compares the action but
    * changes no state.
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

   /**
    * Reacts to the playlist manager. Loaded and expanded playlists replace the screen's list, keep
    * the stored repeat and shuffle modes and are synced to the service. A list that could not be
    * loaded is expanded instead, and errors stop the spinner only when expanding failed.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Worked out before the swap: true when the service has no playlist or holds the same
            // playlist as the screen's old one, so only then is the service moved to the new list
            // below.
            boolean hadPlaylist = Audio520080.this.audioService != null && (Audio520080.this.audioService.getPlaylist() == null || Audio520080.this.audioService.getPlaylist().isSamePlaylist(Audio520080.this.playlist));
            Playlist.RepeatMode repeatMode = Audio520080.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio520080.this.getShuffleMode();
            // getCurrentPlaylist hands the loaded list over. A null result means there was nothing to
            // take, and the screen keeps its list.
            Playlist newPlaylist = Audio520080_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               Audio520080.this.playlist = newPlaylist;
               Audio520080.this.playlist.repeatMode = repeatMode;
               Audio520080.this.playlist.shuffleMode = shuffleMode;

               Audio520080.syncPlaylist(Audio520080.this, Audio520080.this.playlist);
               Audio520080.this.refreshList();
               Audio520080.this.updateShuffleIcon(Audio520080.this.getShuffleMode());
               Audio520080.this.updateRepeatIcon(Audio520080.this.getRepeatMode());
               // A freshly loaded playlist is saved straight back; the expanded case below does
               // not save because the expansion was asked to save on its own.
               Audio520080.this.savePlaylist();
               if (hadPlaylist) {
                  Audio520080.this.audioService.setPlaylist(Audio520080.this.playlist);
                  Audio520080.this.audioService.startPosition = 0;
               }

               Audio520080.this.refreshPlaybackUi();
               // The blink restarts when the service is paused on this playlist, as in
               // onServiceConnected.
               if (Audio520080.this.audioService != null && Audio520080.this.isPlayingPlaylist() && Audio520080.this.audioService.getState() == AudioService.State.Paused && Audio520080.this.blinker != null) {
                  Audio520080.this.blinker.start();
               }
            }
         } else if ("com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            Audio520080.this.expandPlaylist();
         } else if ("com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean hadPlaylist = Audio520080.this.audioService != null && (Audio520080.this.audioService.getPlaylist() == null || Audio520080.this.audioService.getPlaylist().isSamePlaylist(Audio520080.this.playlist));
            Playlist.RepeatMode repeatMode = Audio520080.this.getRepeatMode();
            Playlist.ShuffleMode shuffleMode = Audio520080.this.getShuffleMode();
            Playlist newPlaylist = Audio520080_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
               Audio520080.this.playlist = newPlaylist;
               Audio520080.this.playlist.repeatMode = repeatMode;
               Audio520080.this.playlist.shuffleMode = shuffleMode;

               Audio520080.syncPlaylist(Audio520080.this, Audio520080.this.playlist);
               Audio520080.this.refreshList();
               Audio520080.this.updateShuffleIcon(Audio520080.this.getShuffleMode());
               Audio520080.this.updateRepeatIcon(Audio520080.this.getRepeatMode());
               if (hadPlaylist) {
                  Audio520080.this.audioService.setPlaylist(Audio520080.this.playlist);
                  Audio520080.this.audioService.startPosition = 0;
               }
            }

            // The spinner stops whether or not a playlist was handed over.
            Audio520080.this.stopRefreshSpinner();
         } else if (!"com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusName = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS");
            if (statusName != null) {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus.
               PlaylistStatus status = PlaylistStatus.valueOf(statusName);
               switch (status) {
                  case ERROR_SAVING:
                     return;
                  case ERROR_LOADING:
                     return;
                  case ERROR_EXPANDING:
                     Audio520080.this.stopRefreshSpinner();
                     break;
                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Has an empty onReceive and is not registered in onStart.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   /**
    * Mirrors player-service broadcasts on screen. Everything is ignored while the service plays a
    * different playlist, so another list's state never reaches these controls.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!Audio520080.this.isPlayingPlaylist()) {
            return;
         }

         if ("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.STATE");
            intent.getIntExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
            switch (AudioService.State.valueOf(state)) {
               // Preparing shows the coming track's title and the pause button and resets the time
               // to 0:00.
               case Preparing:
                  if (Audio520080.this.audioService != null) {
                     Audio520080.this.setTrackTitle(Audio520080.this.audioService.getNowPlayingText());
                  }

                  Audio520080.this.updatePlayPauseButtons(true);
                  Audio520080.this.stopBlink();
                  if (Audio520080.this.seekBar != null) {
                     Audio520080.this.seekBar.setProgress(0);
                  }

                  Audio520080.this.setCurrentTime("0:00");
                  break;
               case Stopped:
                  if (Audio520080.this.seekBar == null) {
                     Audio520080.this.seekBar = (SeekBar)Audio520080.this.findViewById(R.id.seekbar);
                  }

                  if (Audio520080.this.seekBar != null) {
                     Audio520080.this.seekBar.setProgress(0);
                  }

                  Audio520080.this.setCurrentTime("0:00");
                  Audio520080.this.updatePlayPauseButtons(false);
                  Audio520080.this.stopBlink();
                  // A stopped player blanks the title, unless it already shows the "no track"
                  // text.
                  if (Audio520080.this.statusText != null && !Audio520080.this.statusText.equals(Audio520080.this.getString(R.string.no_track))) {
                     Audio520080.this.setTrackTitle("");
                  }
                  break;
               case Playing:
                  Audio520080.this.refreshPlaybackUi();
                  Audio520080.this.updatePlayPauseButtons(true);
                  Audio520080.this.stopBlink();
                  break;
               // Paused shows the play button and starts blinking the time label.
               case Paused:
                  Audio520080.this.updatePlayPauseButtons(false);
                  if (Audio520080.this.blinker != null) {
                     Audio520080.this.blinker.start();
                  }
                  break;
               default:
                  break;
            }

            // Every state change redraws the list so the rows can show the new state.
            RecyclerView.Adapter adapter = Audio520080.this.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         } else if ("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED".equals(action)) {
            if (Audio520080.this.seekBar != null) {
               // A missing SEEK_POSITION extra reads as 0.
               int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app931159.extra.SEEK_POSITION", 0);
               Audio520080.this.seekBar.setProgress(seekPosition);
               Audio520080.this.setCurrentTime(TimeFormat.format(seekPosition));
            }
         } else if ("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.NOW_PLAYING_TEXT");
            // An empty text becomes the "no track" placeholder; while the player is stopped and
            // some other title is shown, the text is blanked instead.
            if (nowPlayingText == null || nowPlayingText.length() == 0) {
               nowPlayingText = Audio520080.this.getString(R.string.no_track);
            } else if (Audio520080.this.audioService != null && Audio520080.this.audioService.getState() == AudioService.State.Stopped && Audio520080.this.statusText != null && !Audio520080.this.statusText.equals(Audio520080.this.getString(R.string.no_track))) {
               nowPlayingText = "";
            }

            Audio520080.this.setTrackTitle(nowPlayingText);
         } else if (!"com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED".equals(action)
               && "com.mivorio.dev794332.app931159.broadcast.ERROR".equals(action)) {
            // Errors replace the title text; a TRACK_CHANGED broadcast changes nothing here.
            String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               Audio520080.this.setTrackTitle(errorMessage);
            }
         }
      }
   }

   // Brings the cache state of each playlist item in line with the files on storage and the player state.
   final class CacheSyncTask extends AsyncTask {
      /**
       * Set by the cache connection before execute; the task reads the playlist and both services
       * through it.
       */
      Audio520080 activity;

      /**
       * Runs on the UI thread after doInBackground; the list is redrawn only when a record changed
       * and the task was not cancelled.
       */
      @Override
      protected final void onPostExecute(Object param) {
         Boolean dirty = (Boolean)param;
         if (!this.isCancelled() && dirty && this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }

      /**
       * Runs on a worker thread and returns a Boolean that is true when any cache record changed.
       * With the player service bound it also updates playback statuses; without it, only
       * downloaded files are checked.
       */
      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist playlist = this.activity.playlist;
         boolean dirty = false;
         if (playlist != null && this.activity.cacheService != null) {
            boolean mobileConnected = NetworkUtils.isMobileConnected();
            if (this.activity.audioService != null) {
               boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
               // When the service plays another list, AudioItem.empty() stands in for the current
               // track, and every PLAYING or STREAMING record is set to STOPPED.
               AudioItem currentTrack = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
               int nTracks = this.activity.playlist.size();
               dirty = false;
               for (int i = 0; i < nTracks && !this.isCancelled(); i++) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if (track != null) {
                     String from = track.uri;
                     boolean isCurrent = track.isSameAs(currentTrack);
                     if (this.activity.cacheService.contains(from)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(from);
                        if (cacheItem.autoplay) {
                           // An item marked cached whose file is gone loses the mark.
                           if (!Audio520080.isCached(this.activity, cacheItem.fileName)) {
                              this.activity.cacheService.setAutoplay(from, false);
                              dirty = true;
                           }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                           if (Audio520080.isCached(this.activity, cacheItem.fileName)) {
                              this.activity.cacheService.setAutoplay(from, true);
                           } else {
                              this.activity.cacheService.setStatus(from, CacheItem.CacheStatus.NONE);
                           }

                           dirty = true;
                        }

                        CacheItem.CacheStatus status = cacheItem.status;
                        // Queued downloads are only resent to the cache service while a mobile data
                        // connection is up.
                        if (mobileConnected && status == CacheItem.CacheStatus.QUEUED) {
                           if (track.isDownloadable() && !track.type.isLiveStream()) {
                              this.activity.cacheService.download(track.uri);
                           }
                        } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrent)) {
                           this.activity.cacheService.setStatus(from, CacheItem.CacheStatus.STOPPED);
                           dirty = true;
                        }
                     }

                     // The current track's record follows the player: STREAMING or PLAYING while
                     // it plays, PAUSED while paused. In any other state, such as stopped, the
                     // record is left as it is and the loop moves on.
                     if (samePlaylist && isCurrent) {
                        if (this.activity.audioService.isPlaying()) {
                           if (this.activity.audioService.isStreaming()) {
                              this.activity.cacheService.setStatus(from, CacheItem.CacheStatus.STREAMING);
                           } else {
                              this.activity.cacheService.setStatus(from, CacheItem.CacheStatus.PLAYING);
                           }
                        } else {
                           if (!this.activity.audioService.isPaused()) {
                              continue;
                           }

                           this.activity.cacheService.setStatus(from, CacheItem.CacheStatus.PAUSED);
                        }

                        dirty = true;
                     }
                  }
               }
            } else {
               // Without the player service only file existence is checked: marks whose files are
               // gone are cleared, and DOWNLOADED records are marked or reset as above.
               int nTracks = this.activity.playlist.size();
               dirty = false;
               for (int i = 0; i < nTracks && !this.isCancelled(); i++) {
                  AudioItem track = this.activity.playlist.getItem(i);
                  if (track != null) {
                     String from = track.uri;
                     if (this.activity.cacheService.contains(from)) {
                        CacheItem cacheItem = this.activity.cacheService.getCacheItem(from);
                        if (cacheItem.autoplay) {
                           if (Audio520080.isCached(this.activity, cacheItem.fileName)) {
                              continue;
                           }

                           this.activity.cacheService.setAutoplay(from, false);
                        } else {
                           if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                              continue;
                           }

                           if (Audio520080.isCached(this.activity, cacheItem.fileName)) {
                              this.activity.cacheService.setAutoplay(from, true);
                           } else {
                              this.activity.cacheService.setStatus(from, CacheItem.CacheStatus.NONE);
                           }
                        }

                        dirty = true;
                     }
                  }
               }
            }
         }

         return dirty;
      }

      @Override
      protected final void onCancelled() {
      }
   }
}
