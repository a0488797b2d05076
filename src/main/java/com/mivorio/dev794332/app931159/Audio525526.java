/*
 * Shows a list of audio tracks above a player bar (play, pause, previous, next, shuffle, repeat,
 * seek bar, elapsed and total time) and drives playback through a bound AudioService. onCreate
 * either builds the playlist from resource arrays or asks Audio525526_PlaylistManager to load it.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop undoes all of it. Service and manager broadcasts update the shared playlist and
 * audioService fields and then refresh the controls and list. The long-press menu reaches ringtone
 * setting through a chain of write-settings and storage permission steps kept in two pending
 * fields, and reaches track info through progress dialog 3, a metadata task, onMetadataLoaded and
 * info dialog 2.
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
 * Implements the click listener for the player bar buttons and both adapter callbacks. Row taps
 * arrive in onItemClick and row long-presses arrive in onCreateItemContextMenu, both with the row
 * position as the track index.
 */
public class Audio525526 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker shared by every instance of this activity, passing
        // the key "material" as it stands.
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from the string array resource
        // activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio525526_activity_title);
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
    protected void setContentView() {
        // onCreate looks up R.id.music_controls, R.id.recycler and the control ids in this layout.
        // R.id.recycler must exist, because recyclerView is used without a null check.
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means the app name resource id has not been looked up yet. onCreate fills it once, and
     * the share actions use it for their fallback text.
     */
    int appNameId = -1;

    // Store pending permission request for callback from the system
    private int pendingPermissionRequest = -1;
    /**
     * pendingPermissionRequest holds the request type (1 ringtone, 2 notification, 3 alarm), which
     * also serves as the runtime permission request code. pendingPermissionTrack holds the
     * playlist index the request is for. Both are -1 when nothing is pending. They must outlive
     * the permission dialog and the system settings screen, because the result callbacks carry no
     * track index.
     */
    private int pendingPermissionTrack = -1;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Starts as STREAM and is overwritten from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The list model shared by the adapter, the player bar and the service. It can be replaced by
     * the service's own instance in onServiceConnected, or by the manager's loaded playlist in
     * PlaylistManagerReceiver. It stays null while the manager is still loading.
     */
    private Playlist playlist;

    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    /**
     * Created on first use by showToast and reused, so a new message replaces the text of the
     * toast already on screen instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Set in onServiceConnected. onServiceDisconnected and onStop leave it in place and only
     * onDestroy clears it, so code reading it must not assume the connection is live.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and the next onServiceDisconnected or onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * True from the moment bindService is issued. It stops onStart from binding a second time
     * before the connection callback arrives, and lets onStop unbind a request that never
     * connected.
     */
    private boolean bindingPending = false;

    /**
     * Set when the cache service connects. CacheStateTask and the download, cancel, delete and
     * seek-to-start menu actions use it directly while it is non-null. When it is null, some
     * actions start the service with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart, so it is true once the bind request is
     * accepted, before the connection exists. onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;

    /**
     * These four flags start true and gate both the context menu entries and their handlers in
     * onContextItemSelected. shareMenuEnabled controls the toolbar share action instead.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;
    /**
     * The three receivers are non-null exactly while registered. onStart creates and registers
     * each one only when it is null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private RefreshTask refreshTask;
    private CacheStateTask cacheStateTask;
    /**
     * The visibility the blinker applies on its next run. It is flipped after every run, so the
     * elapsed time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Handler() binds to the looper of the thread constructing the activity, the main thread, so
     * runnables posted from the metadata callbacks run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    private int lastRotation = -1;

    /**
     * Read from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is consumed
     * once by whichever of onServiceConnected or refreshPlaylistAdapter first finds both a
     * playlist and a service, then reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * When set and no explicit index is given, the first track (index 0) is played under the same
     * rules as autoPlayTrackIndex. onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Set true in onRetainCustomNonConfigurationInstance during a configuration change, and
     * cleared in onPause.
     */
    private boolean activityRetained;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item. When it is null,
     * showRefreshProgress records the request in startProgressWhenReady so the menu can replay it
     * later.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while dialog 2 (track info) is meant to be visible. The dialog's OK button and cancel
     * clear it. It is saved and restored so that onPrepareDialog fills the dialog again after
     * recreation.
     */
    boolean showingTrackInfo;
    private String statusText;
    /**
     * needRefreshAction decides whether the refresh menu item is kept. startProgressWhenReady
     * remembers a progress request made before the menu existed. playlistIsExpandable marks a
     * playlist that comes from the manager service rather than being built inline. All three
     * survive recreation through the saved instance state.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean playlistIsExpandable;
    private static boolean initialFlag = true;
    private View trackInfoView;
    /**
     * The text of each track info section in dialog 2. A null or empty value hides that section's
     * heading, divider and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    MetadataLoadTask metadataTask;
    /**
     * The vertical scroll of dialog 2's scroll view. onSaveInstanceState stores it while the
     * dialog shows, and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is set before showDialog(3), read in
     * onPrepareDialog to pick a metadata task, and cleared by onMetadataLoaded or a cancel. It is
     * saved as a parcelable so onCreate can tell that a lookup was in progress.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Marked volatile, so a write from another thread is seen at once by the UI thread that reads
     * it in hasNewHtml.
     */
    volatile String lastBadStreamUrl;

    /**
     * toolbarColor holds the palette background for the music controls. activeColor tints enabled
     * controls and text, and inactiveColor tints indicators that are off. Both tints start at
     * ThemeUtils.DEFAULT_COLOR until applyToolbarColors replaces them.
     */
    private int toolbarColor;
    private int activeColor = ThemeUtils.DEFAULT_COLOR;
    private int inactiveColor = ThemeUtils.DEFAULT_COLOR;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers the receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set title on toolbar
        setToolbarTitle(R.string.Audio525526_activity_title);

        // Fills the stub with the music_controls layout. With NO_ID as the inflated id, the
        // inflated root keeps its own id instead of taking the stub's, so later lookups of
        // R.id.music_controls reach the inflated layout.
        ViewStub overlay = (ViewStub) findViewById(R.id.music_controls);
        if (overlay != null) {
            overlay.setLayoutResource(R.layout.music_controls);
            overlay.setInflatedId(ViewStub.NO_ID);

            //return inflated overlay view (could be null on failure).
            View layout = overlay.inflate();
            if (layout == null) {
                overlay.setVisibility(View.GONE);
            }
        }

        // Initialize player controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // The play and pause buttons are cached in fields because updateControlButtons toggles
        // their visibility on every state change. If either is missing here, later calls look it
        // up again.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous, next, shuffle and repeat are not kept in fields. onClick tells all six buttons
        // apart by view id.
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list keeps a fixed size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Item changes do not alter the RecyclerView's own size, so it can skip measuring itself
        // again when the adapter data changes.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get package information.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // True when the saved state holds an item whose track info was still loading. It forces a
        // zero maximum age for the playlist load below, as showingTrackInfo does.
        boolean restoringTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState. A missing key gives null,
        // false or 0, and TrackInfoScrollY is only written while dialog 2 shows.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStreamUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingTrackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved status line back in the title view. setTrackTitle also assigns
                // statusText again.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check for track to play
        Intent intent = getIntent();
        if (intent != null) {
            // -1 unless the launching intent asks for a track to start.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Chooses where the playlist comes from. If the manager is idle and the playlist is
        // expandable, a LOAD is sent and the playlist stays null until PlaylistManagerReceiver
        // gets a broadcast. If the manager is idle and the playlist is not expandable, it is built
        // synchronously from the resource arrays. If the manager is busy, its pending result is
        // awaited.
        if (!Audio525526_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable =
                    Playlist.isExpandable(this, R.array.Audio525526_track_types, R.array.Audio525526_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // The maximum age passed to the manager is 0 while track info is showing or being
                // restored, and 86400000 ms (24 hours) otherwise.
                loadPlaylist((showingTrackInfo || restoringTrackInfo)
                        ? 0L : 86400000L);
            } else {
                // Create the playlist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Uses the same path and id as startPlaylistExpand, so both ways of building
                // produce playlists that carry the same identity.
                builder.path = "Audio525526/playlist_931159_794332_525526";
                Playlist.PlaylistExpander expander = builder.fromResources(this, R.array.Audio525526_track_files,
                        R.array.Audio525526_track_titles,
                        R.array.Audio525526_track_descriptions,
                        R.array.Audio525526_track_types);
                // The stored shuffle and repeat choices are applied before build, so the first
                // list shown already follows them.
                expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModeSetting();
                expander.repeatMode = getRepeatModeSetting();
                expander.id = getClass().getName();
                playlist = expander.build();

                // Creates the adapter with the new playlist and scrolls to the saved list
                // position.
                refreshPlaylistAdapter();
            }
        } else {
            // With no saved state the flags are computed here. With saved state they were already
            // restored above and are left alone.
            if (savedInstanceState == null) {
                playlistIsExpandable =
                        Playlist.isExpandable(this, R.array.Audio525526_track_types, R.array.Audio525526_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // While the manager is expanding, the refresh spinner is requested. It appears once
            // the menu exists, through startProgressWhenReady.
            if (Audio525526_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Use music volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // The rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Set colors appropriately.
        applyToolbarColors(-1);
    }

    /**
     * themeColor -1 selects the theme path. activeColor then becomes the foreground of the
     * toolbar_theme attribute, or keeps its previous value if that attribute resolves to 0. Any
     * other value is used as activeColor directly.
     */
    private void applyToolbarColors(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.createTheme(this, theme));
            }
        } else {
            activeColor = themeColor;
        }
        // inactiveColor equals activeColor unless the toolbar theme resolves, in which case
        // ThemeUtils derives it from the theme and activeColor.
        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(this, theme), activeColor);
        }

        // Play, pause, previous, next and both time texts and the title take activeColor. Each
        // lookup is null-checked, so layouts that lack a control still work.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat are tinted inactive here. updateShuffleIndicator and
        // updateRepeatIndicator later set the tint that matches the current mode.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // -1 means no swatch, so the control bar background is left unchanged. swatchTextColor is
        // passed on, and -1 there again falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(swatchTextColor);
    }

    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onStart() {
        // The service bind, cache bind and receiver registration below are each guarded, so
        // repeated onStart calls without onStop do not duplicate them.
        super.onStart();

        // Get the current player type.
        playerType = PodcastPreferences.getPlayerType(this);

        // Create intent and start service in case it wasn't running already.
        Intent intent;
        if (!audioServiceBound) {
            // The START action and PLAYER_TYPE 0 travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running. The result arrives later in
            // audioServiceConnection.
            if (!bindingPending) {
                bindingPending = true;
                intent = new Intent("com.mivorio.dev794332.app931159.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service reports its connection to cacheServiceConnection, which loads cache
        // data and starts CacheStateTask.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers.
        IntentFilter filter;
        // Player broadcasts: state, now-playing text, seek position, track change and error.
        // AudioServiceReceiver handles four of these actions.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app931159.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        // Results from SetRingtoneService after setRingtoneFor starts it.
        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        // Manager results for LOAD, SAVE and EXPAND requests sent by loadPlaylist,
        // savePlaylistToFile and startPlaylistExpand.
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter(
                    "com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // audioService may still hold the instance from before the last onStop, because only
        // onDestroy clears it. The controls therefore show that service's state until the new
        // connection calls updatePlayerUi again. On a fresh start audioService is null and the
        // disabled no-track state is shown.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed when the activity returns from being
        // stopped. EXPANDED repeats the expand, SAVED reloads with the 24 hour maximum age, and
        // other states are left alone.
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio525526_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Stores the list scroll position, player state and current track in the activity's own
        // preferences, which refreshPlaylistAdapter reads back.
        super.onPause();

        // Track the current position for state restoration
        savePlaylistPosition();

        activityRetained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    @Override
    protected void onStop() {
        // hideTimeBlinker does nothing unless timeCurrentView was already found.
        super.onStop();
        // The paused-time blink stops with the screen; the player connection starts it again.
        hideTimeBlinker();

        // Save the playlist
        if (playlistIsExpandable && !Audio525526_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager reports saving or expanding, so no second save request is
            // queued on top of one in progress.
            savePlaylistToFile();
        }

        // Cancel any async task in progress
        if (cacheStateTask != null) {
            // cancel(true) lets the background loop's isCancelled check stop early, and
            // onPostExecute then skips the adapter refresh.
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Stop broadcast listening.
        if (audioServiceBound || bindingPending) {
            // bindingPending is included because a bind that has not yet connected still has to be
            // undone with unbindService.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindingPending = false;
        }
        // cacheServiceBound is cleared here and set again by the next onStart's bindService
        // result.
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

        // Clearing these views makes later calls look them up again. A progressUpdater run already
        // posted sees the null seekBar and stops rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a stopped activity does not replay a spinner
        // request later.
        hideRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // Cancels a running metadata lookup so it does not post the info dialog to a destroyed
        // activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        // Dropped before super.onDestroy so nothing later reads the service through this activity.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change. onPause clears
        // the flag again.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Remember the item whose track info is being loaded
        if (pendingTrackInfoItem != null) {
            // Written only while a lookup is in flight. onCreate treats its presence as "restoring
            // track info".
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Save the track info state
        outState.putString("LastBad7Html", lastBadStreamUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Section texts are saved whether or not the dialog shows, so a restored dialog 2 is
        // filled from the same values.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The refresh flags survive recreation so the new menu can show or hide the refresh item
        // and replay the spinner.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Moves the seek bar and elapsed time once per second while playing. It reschedules itself
     * through seekBar.postDelayed only while the service reports playing and seekBar is set.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 gives progress -1, which ProgressBar clamps to its minimum,
                    // and the elapsed time is shown as "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent(TimeFormat.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeCurrent("0:00");
                    }
                    // When playback is paused or stopped the chain ends. updatePlayerUi starts it
                    // again when playing resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // one second
                    }
                }
            }
        }
    };

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // This is called when the connection with the service has been established, giving us the service object we can use to
            // interact with the service.
            final ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The reference's get() result is checked for null before every use below, so a
            // connection that yields no service changes only the flags.
            audioService = (AudioService) serviceBinder.serviceReference.get();
            // Marks the service as connected. onStop then unbinds it and playTrackAt uses it
            // directly instead of binding again.
            audioServiceBound = true;

            // Check for current track and update user interface
            updatePlayerUi();

            // Restores the blinking elapsed time for a paused track of this playlist. The blinker
            // was stopped by onStop.
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Check for service playlist to synchronize with UI
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by ours. startPosition 0 with
                // resume disabled makes the next play start from the beginning.
                if (servicePlaylist == null ||
                        servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When both hold the same logical playlist, the activity adopts the service's
                    // instance, and the adapter gets it too. All three then share one current
                    // index and one shuffle order. A service playing some other playlist is left
                    // untouched.
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setResumeEnabled(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Consumed here only when a playlist exists. Otherwise refreshPlaylistAdapter
                // handles it once the playlist arrives. Either way the request is reset so it runs
                // once.
                if (autoPlayTrackIndex >= 0) {
                    // Start playing the desired track
                    playTrackAt(autoPlayTrackIndex);

                    // Don't do this again
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored settings. The service's own modes do not affect
            // them.
            updateShuffleIndicator(getShuffleModeSetting());
            updateRepeatIndicator(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // selectFile and loadIfAvailable take the two file names exactly as passed. The cache
            // data they prepare is what CacheStateTask reads.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.loadIfAvailable("Audio525526_cache.dat");
            // Each connection starts a new reconciliation pass. onStop cancels it.
            cacheStateTask = new CacheStateTask();
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Prevents onStop from unbinding a connection that has already ended.
            cacheServiceBound = false;
            refreshTask = null;
        }
    };

    /**
     * Creates the adapter on the first call, with this activity as click and context-menu
     * listener, and only swaps the playlist on later calls. It then scrolls to the saved position
     * and handles a pending autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // This one adapter instance receives setPlaylist on every later call.
        if (recyclerView.getAdapter() == null) {
            // Create adapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio525526));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Get the scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // listIndex comes from the activity-private preferences written by savePlaylistPosition,
        // which is a different file from getPrefs. The default is 0, the top row.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Initialize or update the player if required
        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on a different playlist. A
            // playing service, or one paused on this playlist, is not interrupted. Example:
            // autoPlayTrackIndex 3 with the service paused on the same playlist plays nothing, yet
            // the index is still reset to -1.
            if (autoPlayTrackIndex >= 0) {
                // Check if the AudioService already has this playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                // Start playing the desired track
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                // Don't do this again
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Check if the AudioService already has this playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // Same rule as above, applied to the first track.
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);

                // Start playing the first track
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int trackIndex) {
        // Jump to the specified track in the Playlist before starting playback.
        if (playlist != null) {
            // The playlist index moves first, even if playback cannot start below, so the list
            // highlight and the Play button target follow the tap.
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the list item in question
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter. The method returns without starting playback when the
        // adapter has no item at that index or no service is connected yet.
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        // Play the selected item
        if (item == null || audioService == null) {
            return;
        }
        // The service receives this playlist instance, so its index and shuffle order are shared
        // with the list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setResumeEnabled(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        // TRACK_INDEX tells the service which playlist position to play through the play action
        // from getPlayAction.
        intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // Reset the track title view so the track text is looked up again.
        trackTitleView = null;

        // If the connection was lost, the same play intent is also used to bind again.
        // onServiceConnected then refreshes the controls.
        if (!audioServiceBound) {
            bindingPending = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerUi();
        }
    }

    /**
     * The named preferences file holds REPEAT_MODE and PLAYLIST_MODE. The list position lives in
     * the separate activity-private file used by getPreferences.
     */
    private SharedPreferences getPrefs() {
        // Settings file for the player modes
        return getSharedPreferences("com.mivorio.dev794332.app931159.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String msg) {
        // Update AudioService
        if (audioService != null) {
            // The mode is applied to the service, the local playlist, the indicator and storage,
            // in that order. getRepeatModeSetting reads the stored value, so the commit is what
            // later menus and clicks see.
            audioService.setRepeatMode(newMode);
        }

        // Update local playlist model
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Update player
        updateRepeatIndicator(newMode);

        // Save the selection
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously, so an immediate getRepeatModeSetting call already
                // returns the new mode.
                editor.commit();
            }
        }

        // Give the user some feedback
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String msg) {
        // Update local playlist model
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            // Choosing SHUFFLE reshuffles the local order each time it is selected. Choosing
            // SEQUENTIAL only sets the mode here.
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Update service playlist model
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only if its order differs from the local one.
                // When both are the same adopted instance, it was just shuffled above, and
                // shuffling again would make them differ.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update player
        updateShuffleIndicator(newMode);

        // Save the selection
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // Stored under "PLAYLIST_MODE", the key getShuffleModeSetting reads.
                editor.commit();
            }
        }

        // Give the user some feedback
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no constant. With
            // the default argument the string is not null, so mode stays null only when getPrefs
            // returns null.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        // This fallback (playlist, then service, then OFF) is reached only when there are no
        // preferences.
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same rule as getRepeatModeSetting. The default is SEQUENTIAL, and an unknown stored
            // name throws.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaylistPosition() {
        // Track the list position
        if (layoutManager != null) {
            // Get the current position
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1), for example an empty list or a row taller than the screen, is
            // stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Save index of the first fully visible list item along with the player state.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state is stored by enum name together with the current index.
                        // Both are written only when a playlist exists.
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
        // Show the share action depending on build settings.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share action stays visible in the toolbar whenever shareMenuEnabled is set.
                // Otherwise it is removed from the menu.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Remove refresh action if it isn't needed
        if (needRefreshAction) {
            // Keeping the item lets showRefreshProgress expand its action view. A spinner request
            // made before the menu existed is replayed here.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            // With no refresh item, showRefreshProgress can only set startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the selected options
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        // Runs before each display of the menu, so the checked radio items follow the stored
        // settings. Example: a stored SHUFFLE checks shuffle_mode_on.
        if (modeItem != null) {
            SubMenu menuShuffle = modeItem.getSubMenu();
            if (menuShuffle != null) {
                // Any value other than SEQUENTIAL checks the "on" item.
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                MenuItem checkedItem = menuShuffle.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        // Check the selected options
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu menuRepeat = modeItem.getSubMenu();
            if (menuRepeat != null) {
                // The three repeat modes map to off, single and all. checkedItemId keeps
                // repeat_mode_off if none matches.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        checkedItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkedItem = menuRepeat.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // handled stays false for the shuffle items, so after applying the mode those fall through
        // to the superclass result.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Stores the list position first, because the expanded playlist is shown through
            // refreshPlaylistAdapter, which scrolls back to the stored index.
            case R.id.refresh:
                // Refresh the list.
                // Save current position
                savePlaylistPosition();

                // Refresh feed
                startPlaylistExpand();

                // Report this on analytics.
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                // Message depends on whether a track is loaded in the player.
                String message = "";
                // With a prepared service the text is built from the now-playing text, unless it
                // equals no_track, plus the URI of a remote current item. Example: "Song" and
                // remote URI u give the listening_to text for "Song", then a space, then u.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a prepared service, the playlist's current item is described when an
                    // index is set.
                    message = describeTrack(playlist.getCurrentItem());
                }
                // An empty message falls back to listening_to with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                // Launch share intent.
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(sharingIntent);

                handled = true;
                break;
            case R.id.stop:
                // Shutdown AudioService.
                if (audioService != null) {
                    // The stop action goes to the service class through startService. Nothing
                    // happens without a service reference.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Set shuffle mode to off.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                // Set shuffle mode to on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The repeat items take effect only when a playlist exists. Otherwise the item falls
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (handled) {
            return handled;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * True only with a service and a playlist that isSamePlaylist matches. Broadcast handling and
     * control states depend on this check.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // This menu provides the long press context menu for the list items.
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Without a playlist, or for an invalid position, no items are added.
        if (playlist == null) {
            return;
        }

        // Every entry passes the row position as its item id, and onContextItemSelected reads it
        // back as the track index. The group id selects the action: 6 info, 1 ringtone, 2
        // notification, 3 alarm, 4 share.
        if (playlist.isValidIndex(position)) {
            AudioItem longClickedItem = playlist.getItem(position);
            if (longClickedItem != null) {
                // A null item still gets the generic header and the sound and share entries, but
                // no info entry.
                menu.setHeaderTitle(longClickedItem.title);
                // Assign 6 as the group ID for viewing track info.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that hasPhoneService accepts.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu. An id of -1 goes
        // straight to the superclass.
        int itemId = item.getItemId();
        // -1 indicates this selection was not from our context menu.
        if (itemId != -1) {
            Intent sharingIntent;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:  // Set ringtone
                    // Groups 1 to 3 first need WRITE_SETTINGS. If it is granted, they continue to
                    // the storage permission step. Otherwise the user is sent to the system
                    // settings screen, and onActivityResult resumes the chain with the same type
                    // and index.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                        } else {
                            requestWriteSettings(1, itemId);
                        }
                    }
                    break;
                case 2: // Set notification
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                        } else {
                            requestWriteSettings(2, itemId);
                        }
                    }
                    break;
                case 3: // Set alarm
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                        } else {
                            requestWriteSettings(3, itemId);
                        }
                    }
                    break;
                case 4:  // Share selection
                    if (shareAllowed) {
                        // An intent is built only when the item exists. Each failure shows its own
                        // toast and starts no activity.
                        sharingIntent = null;
                        if (playlist != null) {
                            AudioItem selectedTrack = playlist.getItem(itemId);
                            if (selectedTrack != null) {
                                String shareText = describeTrack(selectedTrack);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }

                                sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                case 6:  // Show track info
                    // Shows progress dialog 3. Its onPrepareDialog reads pendingTrackInfoItem and
                    // starts the matching metadata task.
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null) {
                            selectedTrack.type.isLiveStream();
                            // Get the metadata.
                            pendingTrackInfoItem = selectedTrack;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads the track and plays it afterwards. Only downloadable items that are
                // not live streams qualify.
                case 11: // Start cache download and play afterwards
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null && selectedTrack.isDownloadable()
                                && !selectedTrack.type.isLiveStream()) {
                            // Start download.
                            int requestCode = IdGenerator.next();

                            // Create intent to play the track after it has finished downloading
                            Playlist currentPlaylist = playlist;
                            // The play intent carries the track index, player type, playlist id,
                            // manager prefix and, when non-empty, the title, so the player can
                            // start the right track once the download finishes.
                            String title = selectedTrack.title;
                            Intent playIntent = new Intent("com.mivorio.dev794332.app931159.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio525526_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev794332.app931159.extra.TITLE", title);
                            }

                            // A nested PendingIntent for a playlist LOAD lets the receiver reload
                            // "Audio525526_playlist.json" before playing.
                            Intent loadPlaylistIntent = Audio525526_PlaylistManager.createLoadIntent(this,
                                    "Audio525526_playlist.json");
                            // A fresh IdGenerator request code keeps this PendingIntent distinct
                            // from earlier ones. PendingIntents with an equal intent and the same
                            // request code would otherwise be shared.
                            playIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            // Create PendingIntent and pass it to the download service so it can start the player after the download is finished
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service receives the download directly. Otherwise
                                // the service is started with a DOWNLOAD intent that carries the
                                // URI, the autoplay flag and the PendingIntent.
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedTrack.uri, false, true, pendingIntent);
                                } else {
                                    // Start the service.
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI",
                                            selectedTrack.uri);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadIntent);
                                }

                                // Log this on analytics.
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // Start cache download
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null && selectedTrack.isDownloadable()
                                && !selectedTrack.type.isLiveStream()) {
                            // Start download.

                            if (cacheService != null) {
                                // Downloads without autoplay. Without a bound service, the intent
                                // sets AUTOPLAY to false explicitly.
                                cacheService.download(selectedTrack.uri);
                            } else {
                                // Start the service since it hasn't been started yet.
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI",
                                        selectedTrack.uri);
                                // Don't start playing after the download
                                downloadIntent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel cache download
                    // Cancelling a download needs a bound cache service. Without one nothing
                    // happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null) {
                            cacheService.cancelDownload(selectedTrack.uri);
                        }
                    }
                    break;
                case 14: // Play
                {
                    // Groups 14 and 15 both go through playTrackAt, which restarts the given
                    // index.
                    playTrackAt(itemId);

                    // Report this on analytics.
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 15: // Play again
                {
                    playTrackAt(itemId);

                    // Report this on analytics.
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: // Pause the current track
                    // Double-check whether this is the currently playing item.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        // Pause (16) and stop (17) act only when the long-pressed row is the
                        // current track of the playlist the service plays. Resume is disabled and
                        // the start position is 0.
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop the current track
                {
                    // Double-check whether this is the currently playing item.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumeEnabled(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
                case 18: // Jump to start of track
                {
                    // The adapter is refreshed only if something changed.
                    boolean notifyAdapter = false;
                    // Double-check whether this is the currently playing item.
                    if (audioService != null && playlist != null) {
                        // For the current track of our playlist, playback seeks to 0 and the
                        // cached progress is reset. For any other row only the cached progress is
                        // reset, which needs a bound cache service. Example: long-pressing row 2
                        // while row 5 plays clears row 2's stored progress and leaves playback
                        // alone.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemId)) {
                            // Starting from beginning
                            audioService.startPosition = 0;
                            audioService.setResumeEnabled(false);
                            audioService.seekTo(0);
                            // Make adapter update
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                            }
                            notifyAdapter = true;
                        } else {
                            // Make adapter update
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemId), 0);
                                notifyAdapter = true;
                            }
                        }
                    }
                    if (notifyAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19: // Delete cached track
                {
                    // Deletes through the bound service, or starts the service with a DELETE
                    // intent when it is not bound.
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(itemId);
                        if (selectedTrack != null) {
                            if (cacheService != null) {
                                cacheService.delete(selectedTrack.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev794332.app931159.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI",
                                        selectedTrack.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                }
                break;
                // Unknown groups go to the superclass. Every group handled above returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Records the request first, because the asynchronous paths (rationale dialog, system prompt)
     * finish later in onRequestPermissionsResult, which reads these fields.
     */
    private void requestStoragePermission(int requestType, int itemId) {
        // Store the permission request so we get a meaningful callback later
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = itemId;

        // If the permission is already granted, the ringtone is set at once and the pending fields
        // are cleared. Otherwise the permission is requested, with or without a rationale dialog
        // first.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(Audio525526.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Show an explanation to the user *asynchronously* -- don't block
            // this thread waiting for the user's response! After the user
            // sees the explanation, try again to request the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio525526.this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Permission will be requested from the dialog.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the stored type (1 to 3), so
                                        // onRequestPermissionsResult maps it to the ringtone type.
                                        ActivityCompat.requestPermissions(Audio525526.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(Audio525526.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Maps the request type to a RingtoneManager type. Other values set nothing but still
            // clear the pending fields.
            switch (requestType) {
                case 1:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFor(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one click listener, which tells them apart by the which argument.
        // Back or an outside tap goes to cancelListener.
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
                Audio525526.this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // A cancelled request gives an empty grantResults array, hence the length checks. The
        // ringtone is set from pendingPermissionTrack before the fields are cleared.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        // Cleared for every request code, including ones passed to the superclass.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettings(int requestType, int itemId) {
        // Store the permission request so we get a meaningful callback later
        pendingPermissionRequest = requestType;
        pendingPermissionTrack = itemId;

        // Keeps the pending type and index while the user visits the settings screen.
        // onActivityResult uses them.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // User wants to continue. Open the system settings screen for this app.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The system screen opens for this package's write-settings
                                // toggle. Its result returns under REQUEST_CODE_WRITE_SETTINGS.
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app931159"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before Android M (API 23), WRITE_SETTINGS is granted at install, so the check passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Called from the metadata tasks, possibly off the main thread, so all dialog and field work
     * is posted to uiHandler. A null or empty result shows only the title and the
     * description.
     */
    void onMetadataLoaded(final AudioItem item, final TrackMetadata info) {
        // Clear task
        metadataTask = null;
        // Cleared at once on the calling thread, so a cancel from dialog 3 arriving after this
        // point has no task to cancel.
        pendingTrackInfoItem = null;

        // Post the data to the UI thread and show a message.
        if (uiHandler != null) {
            // Without uiHandler the result is dropped and the progress dialog stays open.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    // Close the progress dialog
                    removeDialog(3);

                    // Process the info for display
                    if (info == null ||
                            info == TrackMetadata.empty()) {
                        // Just show the common information we have
                        trackInfoTitle = item.title;
                        // With no data the shoutcast section text is empty, which hides it in
                        // dialog 2. Title and description still show.
                        trackInfoShoutcast = "";
                    } else {
                        // Show the streaming information
                        String sep = System.getProperty("line.separator");
                        // A non-empty stream song title is placed under the item title after two
                        // line separators. Example: "Radio" and "Song" give "Radio", a blank line,
                        // then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines joined by the system line separator: online or offline
                        // (streamStatus not 0 means online), current and unique listeners, peak,
                        // maximum, and bitrate.
                        String shoutcast = Audio525526.this.getString(
                                info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += sep;
                        shoutcast +=
                                Audio525526.this.getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners);
                        shoutcast += sep;
                        shoutcast +=
                                Audio525526.this.getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcast += sep;
                        shoutcast +=
                                Audio525526.this.getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcast += sep;
                        shoutcast +=
                                Audio525526.this.getString(R.string.metadata_bitrate, info.bitrate);
                        trackInfoShoutcast = shoutcast;
                    }
                    // Artist, album and year are cleared, so those sections stay hidden. The
                    // description comes from the item, and the scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Prepare and show the dialog
                    showingTrackInfo = true;
                    // onPrepareDialog fills the sections from the fields set above.
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    // Return if the provided url is not the same as the last bad one
    private boolean hasNewHtml(String url) {
        // False for a null url. A null lastBadStreamUrl lets any non-null url through.
        return url != null && !url.equals(lastBadStreamUrl);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Creates the two managed dialogs: 2 shows track info and 3 shows progress while info
        // loads. Other ids go to the superclass.
        switch (id) {
            case 2:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState
                    // can read its scroll offset.
                    trackInfoView =
                            inflater.inflate(R.layout.audio_track_info, null);

                    dialog = new android.app.AlertDialog.Builder(this)
                            .setCancelable(true)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both clear showingTrackInfo, so a later
                                    // recreation does not reopen the dialog.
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
                }
                break;
            case 3: {
                        ProgressDialog progressDialog;
                        // An indeterminate spinner shown while a metadata task runs.
                        progressDialog = new ProgressDialog(this);
                        dialog = progressDialog;

                        progressDialog.setMessage(getString(R.string.getting_track_info));
                        progressDialog.setIndeterminate(true);

                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling cancels the task and removes dialog 3 only while a
                                // task exists. After onMetadataLoaded has cleared it, cancelling
                                // just dismisses the dialog.
                                if (metadataTask != null) {
                                    metadataTask.cancel(true);
                                    metadataTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                    }
                    break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Runs on each showDialog, so the same dialog instance is refilled with current data every
        // time it is shown.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless showingTrackInfo is set and the view was inflated in
            // onCreateDialog.
            if (showingTrackInfo && trackInfoView != null) {
                // Configure titleText
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing title shows the track_has_no_title string instead of an empty
                    // line.
                    if (trackInfoTitle == null ||
                            trackInfoTitle.length() <= 0) {
                        titleText.setText(getString(R.string.track_has_no_title));
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }

                // Configure artistText
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Each section has a heading, a divider line and a text. All three are shown for a
                // non-empty value and set to GONE for null or empty. The same pattern repeats for
                // album, year, shoutcast and description.
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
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

                // Configure albumText
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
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

                // Configure yearTextView
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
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

                // Configure shoutcastText
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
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

                // Configure descriptionText
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // Restore scroll position if needed
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after the new text is laid out.
                            // Scrolling at once could be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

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
            // Get the track and start the task
            final AudioItem item = pendingTrackInfoItem;
            // Starts the lookup for the item recorded before showDialog(3). With no item an error
            // runnable is posted instead.
            if (item != null) {
                // For live streams, a URL equal to lastBadStreamUrl skips the network task and
                // reports TrackMetadata.empty() at once, which shows only title and description.
                if (item.type.isLiveStream()) {
                    // Initiate loading.
                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamMetadataTask streamTask =
                                new StreamMetadataTask(new MetadataLoadListener(this, item));
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        onMetadataLoaded(item, TrackMetadata.empty());
                    }
                } else {
                    // Show standard file info for local sources
                    pendingTrackInfoItem = item;
                    // Local items use TrackInfoListener. Assets go through AssetMetadataTask and
                    // other sources through FileMetadataTask with the URI.
                    InfoCallback listener = new TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;

                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: playlist folder, "/", file name when the folder is
                            // non-empty. Example: folder "music", uri "a.mp3" gives "music/a.mp3".
                            // Without a folder, the uri alone is used.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset clears the task state and posts ShowTrackInfoTask
                            // for the item, so the user still gets some information.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            // Show simple info
                            if (uiHandler != null) {
                                uiHandler.post(new ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask fileTask = new FileMetadataTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Nothing to load; close the progress dialog and say so
                if (uiHandler != null) {
                    // Handles a restored dialog 3 with no item.
                    uiHandler.post(new ShowTrackInfoErrorTask(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS: {
                // Returning from the settings screen: if writing is now allowed and a request is
                // pending, the chain continues with the storage permission step. Otherwise the
                // request is dropped.
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 &&
                            pendingPermissionTrack != -1) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            }
            break;
        }
        // The superclass is called for every request code, including this one.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the service broadcasts registered in onStart: state, position, now-playing
            // text and error. The track-changed action is registered but has no branch here.
            String action = intent.getAction();

            // Only update player if it is playing our playlist
            if (!isPlayingOurPlaylist()) {
                // Broadcasts about some other playlist are ignored. This also covers a null
                // audioService.
                return;
            }

            if ("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED".equals(action)) {
                // Show the player state
                String stateName = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no State constant.
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state) {
                    // Playing shows the pause button, refreshes the seek bar and title, and
                    // restarts the progress updater. Blinking stops.
                    case Playing:
                        updatePlayerUi();
                        updateControlButtons(true);
                        hideTimeBlinker();
                        break;
                    // Preparing shows the service's title, resets the bar to 0 and "0:00", and
                    // already shows the pause button.
                    case Preparing:
                        // Show the title of the track being prepared.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        hideTimeBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updateControlButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                    // Stopped resets progress and time. The title is blanked unless it already
                    // shows no_track, so a finished track does not leave its title on screen.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updateControlButtons(false);
                        hideTimeBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }

                // Make adapter update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change refreshes the list so row states follow the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek position updates from the service move the bar and the elapsed text.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev794332.app931159.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormat.format(pos));
                }
            } else if ("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set up the text for display
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while the service is stopped becomes
                // empty, unless the status already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev794332.app931159.broadcast.ERROR".equals(action)) {
                // Show the error in the status area of the player
                String errMessage = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.ERROR_MESSAGE");
                // An error message replaces the title until the next title update.
                if (errMessage != null) {
                    setTrackTitle(errMessage);
                }
            }
        }
    }

    /**
     * Play and pause are shown one at a time. The pause button shows only while playing and the
     * service plays this playlist.
     */
    private void updateControlButtons(boolean isPlaying) {
        // Make sure that the current playlist is playing
        isPlaying = isPlaying && isPlayingOurPlaylist();
        // Make sure control buttons are set up the right way
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        // Buttons not found in the layout are skipped, and the lookup is repeated on the next
        // call.
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Blinks the current time while playback is paused
    private Blinker progressBlinker = new Blinker(new Runnable() {

        @Override
        public void run() {
            // Flips the elapsed time between visible and invisible on each run. How often runs
            // happen is set inside Blinker.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void hideTimeBlinker() {
        // After stopping, the time is left visible, whichever phase the blink was in.
        if (progressBlinker != null && timeCurrentView != null) {
            progressBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private static final int REQUEST_CODE_WRITE_SETTINGS = 0x00000032;

    /**
     * True when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE. Only devices reporting no phone radio are excluded.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (null == telephonyManager) ||
                (TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
    }

    private void setRingtoneFor(int itemId, int ringtoneType) {
        // Checks run in order, each with its own toast: external storage mounted, playlist
        // present, valid index, not a live stream, and a phone radio for the ringtone type. Only
        // then is the service started.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An out-of-range index is treated like a missing item.
            AudioItem selectedTrack = playlist.isValidIndex(itemId) ?
                    playlist.getItem(itemId) : null;
            if (selectedTrack != null) {
                if (selectedTrack.type.isLiveStream()) {
                    String errorText = getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType));
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds can still be set on devices without a phone radio.
                if (!hasPhoneService() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // Start a service that sets the audio item as ringtone.
                Intent intent = new Intent(this, SetRingtoneService.class);
                // The item, playlist folder and ringtone type go to SetRingtoneService. Its result
                // broadcasts reach SetRingtoneReceiver.
                intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_ITEM", selectedTrack);
                intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by setRingtoneFor have labels. Any other value
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
        }
        throw new IllegalArgumentException(
                "Invalid type: " + ringtoneType);
    }

    /**
     * Example: the title "T", the album "A" and the year "Y" give "T (A, Y)", then the URI when it
     * is shareable. With no title, the URI alone is used. A non-empty result is wrapped in the
     * listening_to string; an empty one stays empty, so the caller names the app instead.
     */
    private String describeTrack(AudioItem track) {
        String message = "";
        String text;
        // A null track, or one with no title, falls to the URI-only branch below.
        if (track != null &&
                (text = track.title) != null && text.length() > 0) {
            String album = track.album;
            String artist = track.artist;
            String year = track.year;
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            message = text;
            // The parenthesis holds album, artist and year in that order, each present part
            // separated by ", ". Example: artist "B" and year "Y" without an album give "T (B,
            // Y)".
            if (hasAlbum || hasArtist || hasYear) {
                message += " (";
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
            }
            // Only remote items append their URI, after a space.
            if (track.isRemote()) {
                if (message.length() > 0) {
                    message += " ";
                }
                message += track.uri;
            }
        } else {
            // With no title, a non-empty URI becomes the message. A null track leaves it empty.
            text = track != null ? track.uri : null;
            if (text != null && text.length() > 0) {
                message = track.uri;
            }
        }
        return message.length() > 0 ? getString(R.string.listening_to, message) : message;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Hands the loaded playlist to the AudioService, keeping its current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Called with the newly loaded playlist already stored in the playlist field. A service
        // playlist that is some other list keeps playing untouched, while a matching one passes
        // its current position to the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // The current track is carried over only when the service holds a different object
                // from the new playlist.
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Transfer current track location
                    int pos = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item. Otherwise the item is looked up in the new list, first as an
                    // item and then by URI. Example: service index 4 while its current item sits
                    // at index 2 of the new list gives 2.
                    if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            pos = newPlaylist.indexOf(currentItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // Copies the player state so the new list reports the same play status.
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist also reaches here and simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED and EXPANDED replace the playlist. NOT_LOADED falls back to expanding, and
            // ERROR hides the spinner when expanding failed.
            if ("com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check if the player is playing this playlist so we know whether to hand it the new one.
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // playingCurrent is computed before the playlist field is replaced, because it
                // compares the service's list with the old one. A service without a playlist
                // counts as playing it.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                // The manager hands over the playlist through its static current playlist. The
                // stored repeat and shuffle choices override whatever modes the loaded list
                // carried.
                Playlist loadedPlaylist = Audio525526_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize AudioService instance with loaded playlist
                    syncServicePlaylist(playlist);

                    // Show the playlist
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    // Write the playlist to file.
                    savePlaylistToFile();

                    // Initialize or update the player if required
                    if (playingCurrent) {
                        // AudioService needs the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update button controls to reflect play status
                    updatePlayerUi();
                    // After a load, a paused track of this playlist resumes blinking its elapsed
                    // time.
                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                startPlaylistExpand();
            } else if ("com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Check if the player is playing this playlist so we know whether to hand it the new one.
                boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Same steps as LOADED, except that the manager saves after expanding
                // (SAVE_AFTER_EXPANDING is true) and the spinner is hidden.
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                Playlist loadedPlaylist = Audio525526_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Synchronize AudioService instance with loaded playlist
                    syncServicePlaylist(playlist);

                    // Show the playlist
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleModeSetting());
                    updateRepeatIndicator(getRepeatModeSetting());

                    // Initialize or update the player if required
                    if (playingCurrent) {
                        // AudioService needs the new playlist
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hidden even when no playlist was returned, so the spinner does not stay on.
                hideRefreshProgress();
            } else if ("com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Playlist was successfully saved

            } else if ("com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws for a status name the enum lacks. Only ERROR_EXPANDING
                    // changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings each cached item's status and autoplay flag in line with files on disk and with the
     * player, on a background thread. It reads the playlist, cacheService and audioService fields
     * directly.
     */
    final class CacheStateTask extends AsyncTask<Object, Object, Boolean> {

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Boolean doInBackground(Object[] params) {
            // Becomes true on any status or autoplay change, so onPostExecute knows whether the
            // list must be redrawn.
            boolean fileStateChanged = false;

            // Only possible with a playlist and the cache service.
            if (playlist != null && cacheService != null) {
                AudioItem item;
                AudioItem playingItem;
                boolean isPlaying;
                CacheItem.CacheStatus cacheStatus;
                int trackCount;
                String itemUri;

                // Read once per pass, so every item in one run sees the same connection state.
                boolean mobileConnected = NetworkUtils.isMobileConnected();

                // With a connected service the pass also sets playing flags. Without one, only
                // file existence is checked (the else branch below).
                if (audioService != null) {
                    // Set up for playing check
                    isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, isPlaying is false, and the per-item
                    // block that sets playing flags is skipped.
                    playingItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    // Check every item in the playlist.
                    trackCount = playlist.size();
                    // isCancelled is checked per item, so cancel(true) from onStop ends the loop
                    // at the next track.
                    for (int i = 0; i < trackCount; i++) {
                        // Quit if the task was cancelled
                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;

                            // Check against current playing state
                            boolean isItemPlaying = item.isSameAs(playingItem);

                            // Check cache status.
                            if (cacheService.contains(itemUri)) {
                                // The entry exists.
                                CacheItem cacheItem = cacheService.getCacheItem(itemUri);

                                // An autoplay entry whose file name is empty or whose file no
                                // longer exists loses its autoplay flag.
                                if (cacheItem.autoplay) {
                                    // Make sure file still exists
                                    boolean needsRedownload = true;
                                    if (cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File f = new File(cacheService.getPath(cacheItem.fileName));
                                        if (f.exists()) {
                                            // File is available. No download needed.
                                            needsRedownload = false;
                                        }
                                    }

                                    if (needsRedownload) {
                                        cacheService.setAutoplay(itemUri, false);
                                        fileStateChanged = true;
                                    }
                                } else {
                                    // A DOWNLOADED entry whose file is gone drops to NONE. One
                                    // whose file exists gets autoplay switched on. Both count as a
                                    // change.
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        // Make sure file still exists
                                        boolean needsRedownload = true;
                                        if (cacheService != null && cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0) {
                                            File f = new File(cacheService.getPath(cacheItem.fileName));
                                            if (f.exists()) {
                                                // File is available. No download needed.
                                                needsRedownload = false;
                                            }
                                        }

                                        if (needsRedownload) {
                                            // File is no longer available
                                            cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                        } else {
                                            cacheService.setAutoplay(itemUri, true);
                                        }
                                        fileStateChanged = true;
                                    }
                                }

                                // Start any downloads that are queued.
                                cacheStatus = cacheItem.status;
                                // Queued downloads start only while a mobile data connection
                                // is up, and never for live streams.
                                if (mobileConnected && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    // Downloadable, non-live items in QUEUED state are started.
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            cacheService.download(item.uri);
                                        }
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                        cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item that is not the one
                                    // playing now is reset to STOPPED.
                                    if (!isPlaying || !isItemPlaying) {
                                        // Reset player flags
                                        cacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
                                        fileStateChanged = true;
                                    }
                                }
                            }
                            // Marks the playing item as STREAMING, PLAYING or PAUSED from the
                            // service state. This also applies to items with no cache entry.
                            if (isPlaying && isItemPlaying) {
                                // Set player flags if needed
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(itemUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(itemUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    fileStateChanged = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(itemUri, CacheItem.CacheStatus.PAUSED);
                                    fileStateChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check every item in the playlist.
                    trackCount = playlist.size();
                    // Without a service, only the autoplay and DOWNLOADED file checks run. Queued
                    // downloads and playing flags are left alone.
                    for (int i = 0; i < trackCount; i++) {
                        // Quit if the task was cancelled
                        if (isCancelled()) {
                            break;
                        }

                        item = playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;

                            // Check cache status.
                            if (cacheService.contains(itemUri)) {
                                // The entry exists.
                                CacheItem cacheItem = cacheService.getCacheItem(itemUri);

                                // Same file rules as the branch with a service: autoplay entries
                                // missing their file lose autoplay, and DOWNLOADED entries become
                                // autoplay or NONE.
                                if (cacheItem.autoplay) {
                                    // Make sure file still exists
                                    boolean noDownload = false;
                                    if (cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File f = new File(cacheService.getPath(cacheItem.fileName));
                                        if (f.exists()) {
                                            // File is available. No download needed.
                                            noDownload = true;
                                        }
                                    }

                                    if (!noDownload) {
                                        cacheService.setAutoplay(itemUri, false);
                                        fileStateChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Make sure file still exists
                                    boolean noDownload = false;
                                    if (cacheService != null && cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0) {
                                        File f = new File(cacheService.getPath(cacheItem.fileName));
                                        if (f.exists()) {
                                            // File is available. No download needed.
                                            noDownload = true;
                                        }
                                    }

                                    if (noDownload) {
                                        cacheService.setAutoplay(itemUri, true);
                                    } else {
                                        // File is no longer available
                                        cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
                                    }

                                    fileStateChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed for the AsyncTask Boolean result type.
            return new Boolean(fileStateChanged);
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the UI thread. A cancelled or unchanged pass leaves the list as it is.
            if (!isCancelled() && changed && recyclerView != null) {
                // Make adapter update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays, save it as
     * "Audio525526_playlist.json" and broadcast PLAYLIST_EXPANDED, which PlaylistManagerReceiver
     * handles.
     */
    private void startPlaylistExpand() {
        // Start the service to create or expand the playlist from the resource string array.
        Intent intent = new Intent(
                "com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio525526_PlaylistManager.class);

        // Pass the playlist properties to the playlist manager.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio525526.this);
        // Uses the same path, id and stored modes as the inline build in onCreate. The result
        // becomes the manager's current playlist before the EXPAND intent is sent.
        builder.path = "Audio525526/playlist_931159_794332_525526";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.id = getClass().getName();
        Audio525526_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager receives resource ids rather than values, and reads the arrays itself.
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio525526_track_files);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio525526_track_titles);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio525526_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio525526_track_types);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio525526_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
        showRefreshProgress();
    }

    private void showRefreshProgress() {
        // Show start animation
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the progress animation.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            // Without a menu item yet, the request is remembered. onCreateOptionsMenu replays it,
            // and the flag is saved across recreation.
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu item, so a remembered request is dropped too.
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. The seek
     * bar is looked up again each call, and nothing changes if the layout lacks it.
     */
    private void updatePlayerUi() {
        // Update controls.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Only a service playing this playlist enables the controls. Otherwise the bar is
            // reset to the disabled no-track state.
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, so seek progress and positions are in
                    // the service's time units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the view was reset by playTrackAt,
                    // when nothing was shown yet, or when it still says no_track. An error or
                    // status text already shown is kept otherwise.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    // -1 means no position is available, and "0:00" is shown. The same rule
                    // applies to a duration of -1.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int dur = audioService.getDuration();
                    if (dur != -1) {
                        setTimeTotal(TimeFormat.format(dur));
                    } else {
                        setTimeTotal("0:00");
                    }
                    // Starts the one-second updater chain. progressUpdater keeps it going while
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000); // one second
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set on every call, replacing the previous listener. Only drags by the user
                // (fromUser) seek, and only while our playlist plays. The elapsed text follows the
                // drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set the option buttons appropriately.
                updateControlButtons(audioService.isPlaying());
            } else {
                // Disabled state: progress and times at 0, no_track title, play button shown,
                // blinking stopped and the list refreshed.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updateControlButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideTimeBlinker();

                // Tell the adapter to update
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sends LOAD for "Audio525526_playlist.json". The manager answers with PLAYLIST_LOADED, or
     * with PLAYLIST_NOT_LOADED, which starts an expand.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Start loading the playlist. The receiver updates the UI when it is done.
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.action.LOAD", null,
                this, Audio525526_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio525526_playlist.json");
        // maxAgeMillisecs is passed through as given: 0 or 86400000 (24 hours) from onCreate,
        // 86400000 from onRestart.
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylistToFile() {
        // Start saving the playlist.
        Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.action.SAVE", null,
                this, Audio525526_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", "Audio525526_playlist.json");
        // The intent carries only the file name, so the playlist to save is handed over through
        // the manager's static current playlist before the service starts.
        Audio525526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onClick(View v) {
        // The play, pause and stop buttons act through the service only. Previous and next fall
        // back to moving the local index when the service plays something else.
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist and the current index, or 0 without a
                // playlist. A current index of -1 is sent as it stands.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
                startService(intent);

                // Report this on analytics.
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
            // While this playlist plays, the service moves the track. Otherwise only the
            // highlighted entry moves, and the list is redrawn.
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingOurPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                // MANUAL is passed as the advance type for this step.
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE. The toast text names the new state.
            Playlist.ShuffleMode curMode = getShuffleModeSetting();
            // Toggle between the two modes.
            if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            Playlist.RepeatMode curMode = getRepeatModeSetting();
            // Cycle through the three modes.
            switch (curMode) {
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

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // The one toast is created empty on first use. Later calls change its text and show it
            // again.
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
     * Each setter looks up its view on first use and caches it. A missing view is looked up again
     * on the next call.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing. It is saved, restored, and compared
        // with no_track in several places.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        // Tint the shuffle indicator for the current mode.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        // SHUFFLE keeps the current drawable and takes activeColor. SEQUENTIAL and any other value
        // reset the icon and take inactiveColor.
        if (button != null) {
            switch (newMode) {
                case SEQUENTIAL: // Set color to off
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // Clear color as a default
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        // Tint the repeat indicator for the current mode.
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            switch (newMode) {
                case OFF: // Set color to off
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                // ONE_TRACK switches to the repeat-one icon. OFF and ALL_TRACKS use the plain
                // repeat icon, tinted inactive and active respectively.
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tintColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    // The second setColorFilter replaces this one, so the icon ends up tinted with
                    // activeColor in SRC_IN mode.
                    button.setColorFilter(tintColor);
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: // Clear color as a default
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Overridden with an empty body, so the superclass implementation is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }
}
