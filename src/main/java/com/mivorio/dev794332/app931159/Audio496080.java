/*
 * Shows a playlist of audio tracks in a RecyclerView and drives a separately running player
 * service (AudioService) and download cache service (AudioCacheService) by binding to them and
 * sending them intents. The playlist is either built on the spot from string-array resources or,
 * when those resources mark it as expandable, loaded, expanded and saved by
 * Audio496080_PlaylistManager. The manager hands the result back through its static
 * current-playlist accessor and announces it with a local broadcast, which PlaylistManagerReceiver
 * turns into a list refresh. The service bindings, the three local receivers and the cache sync
 * task are set up in onStart or on connection and torn down in onStop, while the playlist,
 * audioService and the auto-play flags are shared by every path. Context-menu actions cover
 * ringtone setting (after write-settings and storage permissions), sharing, downloads and a
 * track-info dialog filled by background metadata tasks.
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

/**
 * Serves as the click listener for every control button and as the adapter's item-click and
 * context-menu listener; refreshList passes this same instance to the adapter for all three roles.
 */
public class Audio496080 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Builds the analytics event name at run time: "Audio" lowercased gives "audio", and appending
	 * "_event" gives "audio_event".
	 */
	static private String eventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The list index, player state and current track keys are written to the activity's own
	 * getPreferences file, while the shuffle and repeat keys below go to the named PREFS_NAME file
	 * through getPrefs; reading a key from the other file would give its default.
	 */
	static private final String PREF_LIST_INDEX = "listIndex";
	static private final String PREF_PLAYER_STATE = "playerState";
	static private final String PREF_CURRENT_TRACK = "currentTrack";
	/**
	 * Modes are stored as enum constant names and read back with valueOf, so a stored name must
	 * match a constant of Playlist.ShuffleMode or Playlist.RepeatMode or the read throws.
	 */
	static private final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	static private final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * File name passed to the playlist manager for every load, save and expand request and to
	 * createLoadIntent, so all of them refer to the same saved playlist.
	 */
	static final private String FILE_SAVED_PLAYLIST = "Audio496080_playlist.json";

	/**
	 * Assigned to the expander's path both when expanding through the manager and when building
	 * the list directly from resources, so the two paths produce playlists under the same key.
	 */
	static final private String PLAYLIST_PREFS_KEY = "Audio496080/playlist_931159_794332_496080";

	// Permissions
	static final private int PERMISSION_RINGTONE = 1;
	/**
	 * The three permission codes serve at once as the ringtone kind chosen in the context menu and
	 * as the request code for the storage permission, so onRequestPermissionsResult can map the
	 * answer back to the ringtone type.
	 */
	static final private int PERMISSION_NOTIFICATION = 2;
	static final private int PERMISSION_ALARM = 3;

	/**
	 * Each receiver field is non-null exactly while that receiver is registered: onStart creates
	 * and registers it when null, onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	// Local broadcaster for the service and playlist manager broadcasts
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Track whose info is being fetched for the progress dialog; set from the context menu, saved
	 * as a parcelable across recreation, and cleared when the info arrives, the dialog is
	 * cancelled or the activity is destroyed.
	 */
	AudioItem pendingTrack;
	/**
	 * Root view of the track-info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while the track-info dialog is open; the trackInfo strings below hold its contents,
	 * filled by onTrackInfoLoaded and restored from the saved state.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * Running metadata task for the info dialog, kept so it can be cancelled from the progress
	 * dialog or in onDestroy.
	 */
	MetadataLoadTask trackInfoTask;
	private RefreshTask refreshTask;
	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes, read and
	 * written through getPrefs.
	 */
	static final String PREFS_NAME = "com.mivorio.dev794332.app931159.AudioActivity";
	/**
	 * hasNewHtml skips the stream metadata fetch for a url equal to this value; it is kept across
	 * recreation through the saved instance state.
	 */
	volatile String lastBadStreamUrl;
	private boolean retainingInstance;


	/**
	 * Saved-state keys: the ASYNC_META key holds pendingTrack and the START_PROGRESS_WHEN_READY
	 * key holds refreshPending; the others store the field of the matching name.
	 */
	private static final String SAVED_INSTANCE_ASYNC_META = "GettingTrackInfo";
	private static final String SAVED_INSTANCE_BADURL = "LastBad7Html";
	private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SAVED_INSTANCE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";
	private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";


	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True when the resources mark the playlist as expandable; only then is the list loaded and
	 * saved through the playlist manager, saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is set whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next chance to reach the service (refreshList or the player connection) plays
	 * track 0, then clears the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * -1 marks the app name resource id as not yet read; the id is later passed to
	 * AppInfo.getAppName for share text fallbacks.
	 */
	int appNameId = -1;
	/**
	 * Set when the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
	 * starts the spinner and clears it, and it is saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * These flags gate the context-menu entries and their handlers; shareActionEnabled decides
	 * whether the toolbar share item is pinned or removed.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast instance is reused so that quick repeated taps replace the text shown instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Playlist shown in the list; after the player connects it may become the very object the
	 * service holds, so index changes made here are then seen by the service too.
	 */
	private Playlist playlist;
	/**
	 * Puts an empty expander-built playlist, carrying the saved modes, into the manager and asks
	 * the manager to fill it from the track resource arrays and save it; the result comes back as
	 * a PLAYLIST_EXPANDED or ERROR broadcast, and the refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio496080_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = PLAYLIST_PREFS_KEY;
		expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		// The playlist is placed in the manager before the service is started, so it is already
		// there when the EXPAND intent is handled.
		Audio496080_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio496080_track_files);
		intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio496080_track_titles);
		intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio496080_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio496080_track_types);

		intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", FILE_SAVED_PLAYLIST);
		// Asks the manager to save the expanded list itself, so the EXPANDED branch of the
		// receiver does not save it again.
		intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefresh();
	}

	/**
	 * Attaches or updates the adapter, scrolls to the saved list position and then handles any
	 * pending auto-play. An auto-play index takes precedence over the play-from-start flag; both
	 * only play when the service is stopped, or paused on a different playlist, since && binds
	 * tighter than ||. For example, with autoPlayTrackIndex 3 and the service paused on another
	 * list, track 3 starts and the index returns to -1.
	 */
	void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio496080);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		// The saved index comes from savePosition in onPause, so returning to the screen shows the
		// same rows.
		int listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		// Without a bound service nothing plays here; onServiceConnected repeats the same
		// auto-play steps once the binding completes.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrackIndex >= 0)
			{
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
				{
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			}
			else
			{
				// Returning here leaves autoPlayPending untouched, which is already false on this
				// path.
				if (!autoPlayPending)
				{
					return;
				}
				boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlayingThisPlaylist)
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as a position the adapter could not resolve, are ignored so no
		// play request is sent.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		String eventName = eventName();
		String activityTitle = getActivityTitleForAnalytics();
	}

	/**
	 * Selects the track in the playlist and asks the service to play it by index through a play
	 * intent. The item is taken from the adapter, so recyclerView must already be set, which
	 * onCreate guarantees. When the service is not bound yet the same intent is used to bind;
	 * otherwise the controls are refreshed right away.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null)
		{
			audioItem = adapter.getItem(position);
		}
		if (audioItem != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				// startPosition is set to 0 and play-on-load is turned off before each play request;
				// the real position travels in the TRACK_INDEX extra.
				audioService.startPosition = 0;
				audioService.setResumeEnabled(false);

				Intent intent = new Intent(audioService.getPlayAction(), null,
						Audio496080.this, audioService.getClass());
				intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", position);
				startService(intent);
				// With the title view cleared, the next updateControls looks the view up again and
				// takes the title from the service's now-playing text, so the new track's title
				// replaces the old one.
				trackTitleView = null;

				// bindRequested is raised before binding so onStart does not ask for a second
				// binding while this one is pending.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updateControls();
				}
			}
		}
	}

	private SharedPreferences getPrefs()
	{
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local playlist, the icon and the saved preference,
	 * in that order, then shows the toast text if any; commit writes the preference synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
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
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist and saves it.
	 * Switching to SHUFFLE reorders the lists; switching to SEQUENTIAL here only changes the mode
	 * field and leaves the order as it is.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service holds the same instance or order, it already has the order shuffled
				// above. Reshuffling it again would change the order twice.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Reads the repeat mode from preferences with OFF as the default name. The fallback chain
	 * below only runs when no preferences object is available, because valueOf either returns a
	 * constant or throws for an unknown name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString(PREF_REPEAT_MODE,
					Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeString);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;

			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, with SEQUENTIAL as the default when nothing is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString(PREF_PLAYLIST_MODE,
					Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeString);
		}
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Stores the first fully visible row so refreshList can scroll back to it; the layout manager
	 * reports -1 when no row is fully visible, for example on an empty list, and that is stored as
	 * 0.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
			{
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, listIndex);
					if (playlist != null)
					{
						editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean blinkVisible = false;


	/**
	 * On connection it selects and loads the cache data file, then starts the sync task that
	 * reconciles every playlist track with the cache; the task starts only after loading so it
	 * sees the stored entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.loadIfAvailable("Audio496080_cache.dat");
			cacheSyncTask = new AudioCacheSyncTask(Audio496080.this);
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Disconnection only clears the flags; audioCacheService keeps its last value.
			cacheBound = false;
			refreshTask = null;
		}
	};

	/**
	 * Takes the service from the binder, refreshes the controls and restarts the paused-time
	 * blink. Then it reconciles playlists: a service with no list gets ours, and a service already
	 * holding the same list makes this activity adopt the service's object. Pending auto-play runs
	 * here for the case where refreshList ran before the binding existed.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

			serviceBound = true;

			updateControls();

			if (audioService != null) {
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.State.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			if (playlist != null) {
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
					} else if (playlist.isSamePlaylist(servicePlaylist)) {
						// From here the activity and the service share one playlist object, so the
						// adapter is pointed at it as well.
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
					// The index takes precedence over the play-from-start flag, and both are
					// cleared once acted on so a later reconnection does not play again.
					if (autoPlayTrackIndex >= 0) {
						playTrack(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}
			// Icons are drawn again from the saved modes once the service is known.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Each run flips the current-time label between visible and invisible, giving the blinking
	 * time shown while paused; stopBlink stops it and leaves the label visible.
	 */
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private String statusText;

	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;

	private void showRefresh()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
		}
		else
		{
			// If this activity has an options menu, then its
			// refresh icon may not be available yet (because it hasn't been
			// created yet.) As a workaround, set a flag here to indicate that
			// the icon should be started when it is created...
			refreshPending = true;
		}
	}

	/**
	 * Collapses the spinner if the menu exists and always clears the pending flag, so a later menu
	 * creation does not restart it.
	 */
	private void hideRefresh()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
	 * service is missing or playing another list, everything is reset to "0:00" and the no-track
	 * title and the method returns. Otherwise positions come from the service, with -1 meaning
	 * unknown and shown as "0:00", and the progress updater is scheduled while playing. The seek
	 * bar is looked up on each call because onStop clears the field.
	 */
	private void updateControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlayingThisPlaylist())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				setPlayButtonVisible(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				// The rows are redrawn so none keeps a playing or paused look from a list that is
				// no longer active.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared())
			{
				// The seek bar range is the track duration, in the same units as
				// getCurrentPosition, so progress values map straight onto seek positions.
				seekBar.setMax(audioService.getDuration());
				// The title is only replaced when there is no title view yet or the status still
				// reads as no track, so a title from an error or status broadcast is not
				// overwritten.
				if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int value = audioService.getCurrentPosition();
				if (value != -1)
				{
					seekBar.setProgress(value);
					setCurrentTimeText(TimeFormat.format(value));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				value = audioService.getDuration();
				if (value != -1)
				{
					setTotalTimeText(TimeFormat.format(value));
				}
				else
				{
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// The listener is set again on every call, replacing the previous one.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// Only user drags seek; the setProgress calls made by this class report
					// fromUser false and so do not send the player back to the position it just
					// reported.
					if (fromUser)
					{
						if (audioService != null)
						{
							// Seeking is limited to this activity's playlist, while the time label
							// follows the drag in every case.
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				}
			});
			setPlayButtonVisible(audioService.isPlaying());
		}
	}

	/**
	 * Re-posts itself every 1000 ms while the service reports playing, so the chain ends on its
	 * own when playback stops, and also ends once onStop clears seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int value = audioService.getCurrentPosition();
					if (value != -1)
					{
						seekBar.setProgress(value);
						setCurrentTimeText(TimeFormat.format(value));
					}
					else
					{
						seekBar.setProgress(value);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Asks the manager to load the saved playlist file, passing the maximum accepted age in
	 * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * starts an expansion.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.action.LOAD", null,
				this, Audio496080_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", FILE_SAVED_PLAYLIST);
		intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The playlist to save is handed over through the manager's static setter before the SAVE
	 * intent is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.action.SAVE", null,
				this, Audio496080_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", FILE_SAVED_PLAYLIST);
		Audio496080_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The argument is combined with isPlayingThisPlaylist, so play is shown whenever the service
	 * is playing another list. Exactly one of the two buttons is visible: true shows pause, false
	 * shows play.
	 */
	private void setPlayButtonVisible(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means nothing to auto-play.
	 */
	private int autoPlayTrackIndex = -1;

	@Override
	protected void onToolbarSwatchReady(int defaultSwatchColor, int defaultTextColor)
	{
		// -1 means no swatch color was found, so the controls bar keeps its current background.
		if (defaultSwatchColor != -1)
		{
			toolbarColor = defaultSwatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(defaultTextColor);
	}

	/**
	 * Picks themeColor from the explicit text color, or from the toolbar theme's foreground when
	 * -1 is passed, and tintColor as the theme's inactive variant of it. Buttons, title and times
	 * use themeColor; the shuffle and repeat indicators start with tintColor, and
	 * updateShuffleIcon and updateRepeatIcon switch them to themeColor when a mode is on.
	 */
	private void applyThemeColors(int defaultTextColor)
	{
		// Without an explicit color, use the default text color of the toolbar theme
		if (defaultTextColor == -1)
		{
			int style = ThemeUtils.resolveResourceId(
					this, R.attr.toolbar_theme);
			// When the toolbar theme attribute is not set, themeColor keeps its previous value,
			// initially ThemeUtils.DEFAULT_COLOR.
			if (style != 0)
			{
				themeColor = ThemeUtils.getForegroundColor(
						ThemeUtils.createTheme(
								this, style));
			}
		}
		else
		{
			themeColor = defaultTextColor;
		}
		tintColor = themeColor;
		int style = ThemeUtils.resolveResourceId(
				this, R.attr.toolbar_theme);
		if (style != 0)
		{
			tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createTheme(
					this, style), themeColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(themeColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(themeColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(themeColor);
		}
	}

	private int themeColor = ThemeUtils.DEFAULT_COLOR;
	private int tintColor = ThemeUtils.DEFAULT_COLOR;
	private int toolbarColor;

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio496080_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this,"material");
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Inflates the music controls, wires the buttons and list, restores saved state, and then
	 * chooses how to obtain the playlist: through the manager when it is expandable, directly from
	 * resources otherwise, or not at all when the manager is already busy with it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio496080_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as the inflated id, the inflated controls keep the id given in their own
			// layout.
			stub.setInflatedId(View.NO_ID);
			View controls = stub.inflate();
			if (controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			indicator.setOnClickListener(this);
		}
		indicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			indicator.setOnClickListener(this);
		}

		// recyclerView is assumed to exist in the layout; many later methods call getAdapter on it
		// without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name id as not yet read. It is read once per instance.
		if (appNameId == -1)
		{
			appNameId = AppInfo.getAppNameId(this);
		}

		// True when the info dialog was showing or a track's info was still being fetched; in
		// either case the load below passes a maximum age of 0.
		boolean isAsynchronousMetaDataRetrievalInProgress = false;
		if (savedInstanceState != null)
		{
			isAsynchronousMetaDataRetrievalInProgress = savedInstanceState.getBoolean(
					SAVED_INSTANCE_SHOWING_TRACK_INFO);
			showingTrackInfo = isAsynchronousMetaDataRetrievalInProgress;
			lastBadStreamUrl = savedInstanceState.getString(SAVED_INSTANCE_BADURL);
			pendingTrack = savedInstanceState.getParcelable(SAVED_INSTANCE_ASYNC_META);
			if (pendingTrack != null)
			{
				isAsynchronousMetaDataRetrievalInProgress = true;
			}
			trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			refreshPending = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// If a playlist-loading/expanding task is already in progress...
		autoPlayPending = false;
		// When the manager is already loading or expanding, for example after a configuration
		// change, no second request is sent; the result arrives through the receivers registered
		// in onStart.
		if (!Audio496080_PlaylistManager.isLoadingOrExpanding(this))
		{

			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio496080_track_types , R.array.Audio496080_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 24 * 3600000 is 86,400,000 milliseconds, one day.
				loadPlaylist(showingTrackInfo || isAsynchronousMetaDataRetrievalInProgress ? 0
						: 24 * 3600000);
			}
			else
			{
				// For a list that is not expandable the playlist is built synchronously from the
				// four resource arrays and shown at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = PLAYLIST_PREFS_KEY;
				expander = expander.fromResources(this,
						R.array.Audio496080_track_files,
						R.array.Audio496080_track_titles,
						R.array.Audio496080_track_descriptions,
						R.array.Audio496080_track_types);
				expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = this.getClass().getName();
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			// With a saved state these flags were already restored above, so they are only
			// recomputed on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio496080_track_types ,
						R.array.Audio496080_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio496080_PlaylistManager.isExpanding(this))
			{
				showRefresh();
			}
		}
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show the banner ad on this screen
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
				getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// Colors start from the toolbar theme; onToolbarSwatchReady may recolor later.
		applyThemeColors(-1);
	}

	/**
	 * Binds the player and cache services and registers the three local receivers, each guarded so
	 * that repeated starts do not bind or register twice, then refreshes the controls.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service
		if (!serviceBound)
		{
			// The START intent with player type 0 is only used for binding here, and bindRequested
			// keeps a pending bind from playTrack from being repeated.
			if (!bindRequested)
			{
				bindRequested = true;
				Intent intent = new Intent("com.mivorio.dev794332.app931159.audio.action.START", null,
						this, AudioService.class);
				intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (!cacheBound)
		{
			// cacheBound holds the result of bindService, so it is true as soon as the bind is
			// accepted, before the connection callback runs; a refused bind leaves it false and
			// the next onStart tries again.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// LocalBroadcastManager only delivers broadcasts sent within this process, so the
			// service broadcasts reach this receiver without going through the system.
			IntentFilter audioServiceIntentFilter = new IntentFilter(
					"com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED");
			audioServiceIntentFilter.addAction(
					"com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceIntentFilter.addAction(
					"com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED");
			audioServiceIntentFilter.addAction(
					"com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED");
			audioServiceIntentFilter.addAction(
					"com.mivorio.dev794332.app931159.broadcast.ERROR");
			audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneIntentFilter = new IntentFilter(
					"com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET");
			setRingtoneIntentFilter.addAction("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR");
			setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter playlistManagerIntentFilter = new IntentFilter(
					"com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerIntentFilter.addAction(
					"com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerIntentFilter.addAction(
					"com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerIntentFilter.addAction(
					"com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerIntentFilter.addAction(
					"com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.broadcast.ERROR");
			playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
		}

		updateControls();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If the user has returned to this screen from another screen...
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio496080_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 3600000);
			}
		}
	}

	private int rotation = -1;

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when both the service and the playlist exist and the service holds the same
		// playlist; used to decide whether controls and broadcasts concern this screen.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position is saved on every pause so refreshList can restore it.
		savePosition();

		retainingInstance = false;

	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onStop()
	{
		// Undoes onStart in reverse: saves an expandable playlist unless the manager is already
		// saving or expanding it, cancels the cache sync, unbinds both services, unregisters the
		// receivers and drops cached view references.
		super.onStop();
		// The paused-time blink stops with the screen; the player connection starts it again.
		stopBlink();
		if (playlistExpandable)
		{
			boolean cancelTheSave = Audio496080_PlaylistManager.isSavingOrExpanding(this);
			if (!cancelTheSave)
			{
				savePlaylist();
			}
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested)
		{
			unbindService(playerConnection);
			serviceBound = false;
			// Both flags are reset here so the next onStart binds again from scratch.
			bindRequested = false;    // The binding must be requested again on the next start
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing seekBar also ends the progress updater chain, which stops when it finds no seek
		// bar.
		trackTitleView = null;
		seekBar = null;
		hideRefresh();
	}

	/**
	 * Receiver for AudioCacheService broadcasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	@Override
	protected void onDestroy()
	{

		// Cancelling the metadata task keeps its callback from posting dialog work after the
		// activity is gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the instance is being retained for a configuration change; onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Besides the fields, the pending track is saved so onCreate can tell that an info fetch
		// was under way.
		if (pendingTrack != null)
		{
			savedInstanceState.putParcelable(SAVED_INSTANCE_ASYNC_META, pendingTrack);
		}
		savedInstanceState.putString(SAVED_INSTANCE_BADURL, lastBadStreamUrl);
		savedInstanceState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll position is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y,
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_READY, refreshPending);
		savedInstanceState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private MenuItem refreshMenuItem;

	/**
	 * Pins or removes the share item, keeps the refresh item only when needRefreshAction is set,
	 * and starts a spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Save a reference to the refresh MenuItem, so we can start its
		// refresh icon, if necessary.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
			{
				showRefresh();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu items that match the saved modes each time the menu opens; for example
	 * ONE_TRACK checks repeat_mode_single, and any mode other than ONE_TRACK or ALL_TRACKS checks
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
				{
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.refresh:
			{
				// The position is saved before expanding so the list can scroll back to it when
				// the expanded list arrives.
				savePosition();
				expandPlaylist();
				String eventName = eventName();
				String activityTitle = getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share:
			{
				// When the service is prepared the text combines the now-playing title and, for a
				// remote item, a space and the item uri; otherwise it comes from the playlist's
				// current item. For example, a prepared remote track gives the listening_to text
				// for its title followed by a space and its uri.
				String sharedText = "";
				if (audioService != null && audioService.isPrepared())
				{
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0)
					{
						if (!trackTitle.equals(getString(R.string.no_track)))
						{
							sharedText = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null)
					{
						if (trackItem.isRemote())
						{
							if (sharedText.length() > 0)
							{
								sharedText += " ";
							}
							sharedText += trackItem.uri;
						}
					}
				}
				else if (playlist != null)
				{
					if (playlist.getCurrentIndex() != -1)
					{
						sharedText = buildShareText(playlist.getCurrentItem());
					}
				}

				// The fallback names the app when no track text could be built.
				if (sharedText.length() == 0)
				{
					String appName = AppInfo.getAppName(this, appNameId);
					sharedText = getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.stop:
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				handled = true;
				break;

			// This item only shows the no-current-track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The shuffle items leave handled false, so the base class's handler also runs for
			// them.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			// The repeat items only act, and only count as handled, when a playlist exists.
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the per-track context menu with the action in the group id and the track position in
	 * the item id, so onContextItemSelected can recover both. The track-info entry is added only
	 * when the item exists, and the ringtone entry only on devices with phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(position))
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				}
				else
				{
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneMenuEnabled && hasPhoneService())
				{
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled)
				{
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled)
				{
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled)
				{
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The context menu stores the track position as the item id and the action as the group
		// id, as built in onCreateItemContextMenu. -1 means the item did not come from that menu.
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		// Group numbers must match the ones passed to menu.add in onCreateItemContextMenu: 1 ringtone,
		// 2 notification, 3 alarm, 4 share and 6 track info. Groups 11 to 19 come from menus built
		// elsewhere.
		switch (item.getGroupId())
		{
			// On Android 6.0 and later the app must be allowed to change system settings first;
			// with that allowed the storage permission is checked next, otherwise the settings
			// screen is opened and the request resumes in onActivityResult.
			case 1:         // Ringtone
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(PERMISSION_RINGTONE, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_RINGTONE, position);
					}
				}
				break;
			case 2:         // Notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						// canWriteSettings() is always true for Android versions < 6.0
						requestRingtonePermission(PERMISSION_NOTIFICATION, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_NOTIFICATION, position);
					}
				}
				break;
			case 3:         // Alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						// canWriteSettings() is always true for Android versions < 6.0
						requestRingtonePermission(PERMISSION_ALARM, position);
					}
					else
					{
						requestWriteSettingsPermission(PERMISSION_ALARM, position);
					}
				}
				break;
			case 4:         // Share
				if (shareMenuEnabled)
				{
					// An item with no usable share text falls back to the listening_to text naming
					// the app.
					Intent sendIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String sharedText = buildShareText(audioItem);
							if (sharedText.length() == 0)
							{
								String appName = AppInfo.getAppName(this, appNameId);
								sharedText = getString(R.string.listening_to, appName);
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, sharedText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null)
					{
						startActivity(sendIntent);
					}
				}
				break;
			case 6:         // Track info
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						boolean stream = audioItem.type.isLiveStream();
						// Showing dialog 3 triggers onPrepareDialog, which starts the metadata
						// task for pendingTrack.
						pendingTrack = audioItem;
						showDialog(3);
					}
				}
				break;
			// Builds a pending intent that plays this track once its download finishes, carrying
			// the playlist id, the manager's action prefix, the title and a pending load intent so
			// the service can load the saved playlist itself. Each pending intent gets a fresh
			// request code from IdGenerator, since pending intents with the same intent and
			// request code would otherwise be merged.
			case 11:    // download, then play
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							PendingIntent playTrackIntent = null;
							int playTrackRequestCode = IdGenerator.next();
							Playlist pendingPlaylist = playlist;
							String pendingTitle = audioItem.title;
							Intent playerIntent = new Intent("com.mivorio.dev794332.app931159.audio.action.PLAY", null,
									this, AudioService.class);
							playerIntent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX", position);
							playerIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
							if (pendingPlaylist != null)
							{
								playerIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_ID",
										pendingPlaylist.id);
							}
							playerIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_MANAGER_PREFIX",
									Audio496080_PlaylistManager.getActionPrefix());
							if (pendingTitle != null)
							{
								if (!pendingTitle.isEmpty())
								{
									playerIntent.putExtra("com.mivorio.dev794332.app931159.extra.TITLE",
											pendingTitle);
								}
							}
							Intent loadIntent =
									Audio496080_PlaylistManager.createLoadIntent(this,
											FILE_SAVED_PLAYLIST);
							playerIntent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							playTrackIntent = PendingIntent.getService(this, playTrackRequestCode, playerIntent, 0);

							if (playTrackIntent != null)
							{
								// A bound cache service is called directly; otherwise a DOWNLOAD
								// intent starts the service with the autoplay extras.
								if (audioCacheService != null)
								{
									audioCacheService.startDownload(audioItem.uri, false, true, playTrackIntent);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY_INTENT", playTrackIntent);
									startService(intent);
								}
								String eventName = eventName();
								String activityTitle = getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Downloads without playing afterwards, either through the bound cache service or a
			// DOWNLOAD intent with AUTOPLAY false.
			case 12:    // background download
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev794332.app931159.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13:    // cancel download
				// Cancelling needs a bound cache service; without one the choice is ignored.
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:    // Stream
			{
				playTrack(position);
				String eventName = eventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}
			case 15:    // Play
			{
				playTrack(position);
				String eventName = eventName();
				String activityTitle = getActivityTitleForAnalytics();
				break;
			}
			case 16:    // Pause
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(servicePlaylist) &&
							playlist.isCurrentIndex(position));
					if (isPlayingThisPlaylist)
					{
						// Pause, stop and clear act only when this list is the one playing and the
						// position is its current track.
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case 17:    // Stop
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(servicePlaylist) &&
							playlist.isCurrentIndex(position));
					if (isPlayingThisPlaylist)
					{
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
				}
				break;
			case 18:    // Clear progress
				if (audioService != null && playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isPlayingThisPlaylist = (playlist.isSamePlaylist(servicePlaylist) &&
							playlist.isCurrentIndex(position));
					// changed records whether the stored progress or the playing position was
					// reset, so the rows are redrawn only then; a track outside the playing list
					// can only be reset through a bound cache service.
					boolean changed = false;
					if (isPlayingThisPlaylist)
					{
						audioService.startPosition = 0;
						audioService.setResumeEnabled(false);
						audioService.seekTo(0);
						changed = true;
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(
									position), 0);
						}
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(
									position), 0);
							changed = true;
						}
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
			case 19:    // Delete file
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.delete(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.mivorio.dev794332.app931159.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev794332.app931159.extra.FROM_URI", audioItem.uri);
							startService(intent);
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
	 * The chosen ringtone kind and track position, kept across the permission dialog, the system
	 * permission request and the settings screen; -1 means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Sets the track as a ringtone at once when storage permission is already granted; otherwise
	 * records the request and asks for WRITE_EXTERNAL_STORAGE, showing an explanation first when
	 * the system suggests one. The ringtone kind doubles as the request code so
	 * onRequestPermissionsResult can tell the three apart.
	 */
	private void requestRingtonePermission(int ringtoneType, int trackIndex)
	{
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio496080.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionTrack = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		}
		else
		{
			switch (ringtoneType)
			{
				case PERMISSION_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case PERMISSION_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case PERMISSION_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * A grant applies to the recorded track; an empty result array, as for an interrupted request,
	 * counts as refused. The pending fields are cleared for every request code, including those
	 * passed on to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case PERMISSION_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Explains the need to change system settings and, on OK, opens the system write-settings
	 * screen for this package; the choice stays pending until onActivityResult.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex)
	{
		pendingPermissionRequest = ringtoneType;
		pendingPermissionTrack = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package uri names this app, so the settings screen opens on
								// its own entry.
								intent.setData(Uri.parse("package:com.mivorio.dev794332.app931159"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	private boolean canWriteSettings()
	{
		// Before Android 6.0 (API 23) there is no separate write-settings permission, so true is
		// returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Callback of the metadata tasks. It clears the task and pending track, then on the main
	 * thread closes the progress dialog, builds the info text and opens the info dialog. A null
	 * result, or the one identical to TrackMetadata.empty(), shows only the item title with an
	 * empty stream section.
	 */
	void onTrackInfoLoaded(AudioItem item, TrackMetadata info)
	{
		trackInfoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(
					new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(3);
							if (info == null || info == TrackMetadata.empty())
							{
								trackInfoTitle = item.title;
								trackInfoShoutcast = "";
							}
							else
							{
								String linefeed = System.getProperty("line.separator");
								if (info.getSongTitle().length() > 0)
								{
									// Layout is the title, two line separators and then the
									// song title, for example "Station\n\nSong".
									trackInfoTitle = item.title + linefeed +
											linefeed + info.getSongTitle();
								}
								else
								{
									trackInfoTitle = item.title;
								}
								// The stream section has one line each for online or offline
								// status (offline when streamStatus is 0), current and unique
								// listeners, peak listeners, maximum listeners and bitrate, with
								// no separator after the last line.
								trackInfoShoutcast =
										getString(info.streamStatus != 0 ? R.string.metadata_status_online
												: R.string.metadata_status_offline) + linefeed;
								trackInfoShoutcast += getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners) + linefeed;
								trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
										info.peakListeners) + linefeed;
								trackInfoShoutcast += getString(R.string.metadata_max_listeners,
										info.maxListeners) + linefeed;
								trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
							}
							// Artist, album and year are cleared so onPrepareDialog hides those
							// sections.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.description;
							// A new info dialog starts at the top.
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
							// Called for its check against lastBadStreamUrl; the result is not used
							// here.
							hasNewHtml(item.uri);
						}
					});
		}
	}

	private boolean hasNewHtml(String url)
	{
		// A null url never counts as new. Any url equal to lastBadStreamUrl is treated as already seen
		// and skips the stream fetch.
		return url != null && !url.equals(lastBadStreamUrl);
	}

	/**
	 * Dialog 2 shows track info and dialog 3 is the progress dialog shown while info is fetched.
	 * These are managed dialogs: each is created once, prepared on every show, and rebuilt after
	 * removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Clearing the flag stops onPrepareDialog from filling the view
								// and onSaveInstanceState from recording its scroll position.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling only acts while a task exists; it cancels it, forgets the
						// pending track and removes the dialog so it is rebuilt next time.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrack = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case 2:
				// Each section is shown with its heading and divider line only when its text is
				// non-empty, and hidden otherwise; a missing title falls back to the
				// track_has_no_title text.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							textView.setText(trackInfoTitle);
						}
						else
						{
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (heading != null) heading.setVisibility(View.VISIBLE);
						if (line != null) line.setVisibility(View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The saved scroll position is applied in a posted runnable so it
								// runs after the new text has been laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null) heading.setVisibility(View.GONE);
						if (line != null) line.setVisibility(View.GONE);
						if (textView != null) textView.setVisibility(View.GONE);
					}
				}
				break;
			case 3:
				// Starts the metadata task that fits the pending track: a stream task for live
				// streams whose url passes hasNewHtml, an asset task for bundled assets, and a
				// file task otherwise. A live stream that fails the check completes at once with
				// empty metadata.
				if (pendingTrack != null)
				{
					if (pendingTrack.type.isLiveStream())
					{
						if (hasNewHtml(pendingTrack.uri))
						{
							AudioItem localTrack = pendingTrack;
							StreamMetadataTask task = null;
							Audio496080$16 metadataCallback = new Audio496080$16(this, localTrack);

							task = new StreamMetadataTask(metadataCallback);

							// The task is stored before it runs so the progress dialog's cancel
							// can reach it.
							trackInfoTask = task;
							task.execute(new String[]{localTrack.uri});
						}
						else
						{
							// Nothing to do except dispense with this dialog.
							onTrackInfoLoaded(pendingTrack, TrackMetadata.empty());
						}
					}
					else
					{
						AudioItem localTrack = pendingTrack;
						InfoCallback metadataCallback = new Audio496080$17(this, localTrack);

						if (localTrack.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(metadataCallback);

							trackInfoTask = task;
							try
							{
								String assetName = localTrack.uri;
								// Assets sit under the playlist folder when one is set; for
								// example folder "music" and uri "a.mp3" open "music/a.mp3".
								String folder = playlist != null ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									assetName = folder + "/" + assetName;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetName);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// A failed asset open clears the task and pending track and posts
								// an error runnable instead of leaving the progress dialog open.
								trackInfoTask = null;
								pendingTrack = null;
								if (handler != null)
								{
									handler.post(new Audio496080$18(this, localTrack));
								}
							}
						}
						else
						{
							FileMetadataTask task = new FileMetadataTask(metadataCallback);

							trackInfoTask = task;
							task.execute(new String[]{localTrack.uri});
						}
					}
				}
				else if (handler != null)
				{
					// A prepare call with no pending track, such as a dialog restored after the
					// state was cleared, closes the progress dialog with an error toast.
					handler.post(new Audio496080$19(this));
				}
				break;
		}
	}

	/**
	 * After the write-settings screen, a granted permission resumes the recorded request with the
	 * storage permission step; a refusal drops it.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings())
				{
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
					{
						requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
					}
				}
				else
				{
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService()
	{
		boolean hasPhoneService = false;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
		{
			// No telephony manager indicates that this is a tablet. OK, set the ringtone.
			hasPhoneService = true;
		}
		else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			// The device has a telephony service but is not wired to the Phone Network.
			hasPhoneService = false;
		}
		else
		{
			// The device has a telephony service, so we'll let the user import the file
			// as a Ringtone.
			hasPhoneService = true;
		}
		return hasPhoneService;
	}

	/**
	 * Sends the track to SetRingtoneService when external storage is mounted, the index is valid,
	 * the track is not a live stream and, for the phone ringtone kind, the device has phone
	 * service. Each failed condition shows a toast and returns instead.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		String status = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(status))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (!item.type.isLiveStream())
					{
						// Do not attempt to use ringtone features unless the
						// phone service is available.
						if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Audio496080.this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
							return;
						}
					}
					else
					{
						// Asked to use a streaming URI as if it were a
						// Ringtone.
						String message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(ringtoneType));
						Toast.makeText(Audio496080.this, message, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(Audio496080.this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_ITEM", item);
					// The playlist folder is sent along with the item so the service can find the
					// track's file.
					intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
				else
				{
					// bad selection
					Toast.makeText(Audio496080.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio496080.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(Audio496080.this, message, Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws, and callers here
	 * only pass the three types handled.
	 */
	private String getRingtoneTypeName(int type)
	{
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	/**
	 * Builds share text from a track: the title, then artist, album and year in parentheses,
	 * joined by ", " and skipping empty ones, then the uri for remote items. For example a title
	 * "Song" with artist "Artist" and album "Album" gives "Song (Artist, Album)". Without a title
	 * the uri alone is used. Non-empty text is wrapped in the listening_to string.
	 */
	private String buildShareText(AudioItem item)
	{
		String sharedText = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				sharedText += item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean showArtist = !(artist == null || artist.length() == 0);
				boolean showAlbum = !(album == null || album.length() == 0);
				boolean showYear = !(year == null || year.length() == 0);
				if (showArtist || showAlbum || showYear)
				{
					sharedText += " (";
					if (showArtist)
					{
						sharedText += artist;
						if (showAlbum)
						{
							sharedText += ", " + album;
						}
						if (showYear)
						{
							sharedText += ", " + year;
						}
					}
					else if (showAlbum)
					{
						sharedText += album;
						if (showYear)
						{
							sharedText += ", " + year;
						}
					}
					else if (showYear)
					{
						sharedText += year;
					}
					sharedText += ")";
				}
				if (item.isRemote())
				{
					if (sharedText.length() > 0)
					{
						sharedText += " ";
					}
					sharedText += item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				sharedText = item.uri;
			}
		}
		// An empty text stays empty, so that callers name the app instead.
		if (sharedText.length() > 0)
		{
			sharedText = getString(R.string.listening_to, sharedText);
		}
		return sharedText;
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Routes the control buttons. Play starts the playlist's current track, or track 0 when there
	 * is no playlist. Previous and next go to the service only when it plays this list; otherwise
	 * they just move the local selection and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					intent.putExtra("com.mivorio.dev794332.app931159.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
					startService(intent);

					String eventName = eventName();
					String activityTitle = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio496080.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceType.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(Audio496080.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Tapping shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming
				// the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Tapping repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * SHUFFLE only recolors the button with themeColor and keeps its current drawable; SEQUENTIAL
	 * resets the drawable and uses the dimmer tintColor.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			switch (mode)
			{
				case SHUFFLE:
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
	 * themeColor; OFF uses the plain drawable in tintColor. In the ALL_TRACKS case the second
	 * setColorFilter call replaces the first, so themeColor with SRC_IN is the filter left on the
	 * view.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			switch (mode)
			{
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Reuses one toast so repeated taps update its text instead of stacking toasts; empty or null
	 * text shows nothing.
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
	 * The time and title views are looked up lazily and cached; onStop and playTrack clear the
	 * title view so it is looked up again.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTrackTitle(String text)
	{
		// statusText is recorded even when the view is missing, since other code compares it with
		// the no_track string and it is saved across recreation.
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * Does nothing before the time view is known; otherwise stops the blinker and leaves the label
	 * visible.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The cache service maps the stored file name to a full path; no service or an empty name
	 * counts as not cached.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getPath(path)).exists();
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void syncServicePlaylist(Playlist loadedPlaylist)
	{
		if (audioService != null && loadedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				// checkState is called before the isSameObject and isSamePlaylist checks that follow.
				Playlist.checkState();
				if (!servicePlaylist.isSameObject(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
					{
						return;
					}
					// We're replacing the playlist object but it
					// may still be playing.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()))
					{
						AudioItem servicePlaylistTrack = audioService.getCurrentItem();
						if (servicePlaylistTrack != null)
						{
							trackIndex = loadedPlaylist.indexOf(servicePlaylistTrack);
							if (trackIndex == -1)
							{
								trackIndex = loadedPlaylist.indexOfUri(servicePlaylistTrack.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex))
					{
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// We're still using the playlist from the service
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the player's state, position, now-playing and error broadcasts, ignoring all of them
	 * while the service is on another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev794332.app931159.broadcast.STATE_CHANGED".equals(intentAction))
			{
				// The player type extra is read into a local that is not used further here.
				String playState = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev794332.app931159.extra.PLAYER_TYPE", 0);
				// valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the extra is missing. The service must send a
				// State constant name.
				switch (AudioService.State.valueOf(playState))
				{
					case Stopped:
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						// setPlayButtonVisible(false) shows the play button; the title is blanked
						// unless it already reads as no track.
						setPlayButtonVisible(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing counts as playing for the buttons, so pause is shown while the
						// track loads.
						setPlayButtonVisible(true);
						stopBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateControls();
						setPlayButtonVisible(true);
						stopBlink();
						break;
					case Paused:
						setPlayButtonVisible(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Every state change redraws the rows so the playing indicator moves with it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev794332.app931159.broadcast.POSITION_CHANGED".equals(intentAction))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev794332.app931159.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev794332.app931159.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					intentAction))
			{
				String nowPlayingText = intent.getStringExtra(
						"com.mivorio.dev794332.app931159.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track string; non-empty text while stopped is blanked
				// when a title other than no-track is already shown, keeping a stopped player from
				// reviving an old title.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null &&
							audioService.getState() == AudioService.State.Stopped)
					{
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev794332.app931159.broadcast.TRACK_CHANGED".equals(intentAction))
			{
			}

			else if ("com.mivorio.dev794332.app931159.broadcast.ERROR".equals(intentAction))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app931159.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET".equals(
					intentAction))
			{
			}
			else if ("com.mivorio.dev794332.app931159.SetRingtoneService.ERROR".equals(
					intentAction))
			{
			}
		}
	}

	/**
	 * Applies playlists produced by the manager. A loaded or expanded list replaces the field,
	 * keeps the saved modes, is synchronised with the service, redrawn, and handed to the service
	 * if the service was on the previous list. A NOT_LOADED reply starts an expansion, and an
	 * expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();
			if ("com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
			{
				// Whether the service was on the old playlist is decided before the field is
				// replaced below. After the swap, isSamePlaylist() would compare against the new list.
				boolean isPlayingThisPlaylist = true;
				if (audioService == null)
				{
					isPlayingThisPlaylist = false;
				}
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
					{
						isPlayingThisPlaylist = false;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The list itself is not in the broadcast; it is read from the manager's static
				// accessor, and a null there ends the handling.
				Playlist loadedPlaylist = Audio496080_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist == null)
				{
					return;
				}
				playlist = loadedPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;
				syncServicePlaylist(playlist);
				refreshList();
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
				// The loaded list is saved again through the manager after it has been adjusted.
				savePlaylist();
				if (isPlayingThisPlaylist)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
				}
				updateControls();

				// When the service is paused on this list, the time label starts blinking again.
				if (audioService != null)
				{
					if (isPlayingThisPlaylist())
					{
						if (audioService.getState() == AudioService.State.Paused)
						{
							if (blinker != null)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
			{
				// No usable saved file, so the list is rebuilt from the resources; the expansion
				// then answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			}
			else if ("com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
			{
				boolean isPlayingThisPlaylist = true;
				if (audioService == null)
				{
					isPlayingThisPlaylist = false;
				}
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(playlist))
					{
						isPlayingThisPlaylist = false;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio496080_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (isPlayingThisPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops whether or not a playlist was available, since the expansion
				// has ended either way.
				hideRefresh();
			}
			else if ("com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				String statusString = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS");
				if(statusString != null)
				{
					// The status extra must be a PlaylistStatus constant name; only
					// ERROR_EXPANDING changes anything, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status)
					{
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * As an inner class the task reads the activity's playlist and service fields directly from
	 * its background thread. It repairs autoplay and download marks, marks the playing track as
	 * playing, streaming or paused, and starts queued downloads on mobile data. onPostExecute
	 * redraws the rows on the main thread when anything changed and the task was not cancelled.
	 */
	final class AudioCacheSyncTask extends AsyncTask<Object, Object, Boolean>
	{
		AudioCacheSyncTask(Audio496080 activity)
		{
			this.activity = activity;
		}

		Audio496080 activity;

		@Override
		protected void onPostExecute(Boolean updated)
		{
			if (!isCancelled() && updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Object[] params)
		{
			boolean updated = false;
			if (playlist != null && audioCacheService != null)
			{
				// Mobile data lets queued items start downloading.
				boolean manualDownload = NetworkUtils.isMobileConnected();
				if (audioService != null)
				{
					boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem serviceTrack = null;
					// When the service plays another list, tracks are compared against
					// AudioItem.empty() instead of the service's current item.
					if (isPlayingThisPlaylist)
					{
						serviceTrack = audioService.getCurrentItem();
					}
					else
					{
						serviceTrack = AudioItem.empty();
					}
					String uri = null;
					AudioItem playlistTrack = null;

					int listSize = playlist.size();
					// The loop checks isCancelled on each pass so onStop's cancel ends it early.
					for (int i = 0; i < listSize && !isCancelled(); ++i)
					{
						playlistTrack = playlist.getItem(i);
						if (playlistTrack != null)
						{
							uri = playlistTrack.uri;
							boolean isPlayingThisTrack = playlistTrack.isSameAs(serviceTrack);
							if (audioCacheService.contains(uri))
							{
								CacheItem item = audioCacheService.getCacheItem(uri);
								// An autoplay mark stays only while its file exists; a DOWNLOADED
								// entry without the mark becomes autoplay if its file exists and
								// falls back to NONE if not.
								if (item.autoplay)
								{
									// An autoplay mark is dropped unless the cached file is on
									// disk.
									boolean isCached = cachedFileExists(item.fileName);
									if (!isCached)
									{
										audioCacheService.setAutoplay(uri, false);
										updated = true;
									}
								}
								else
								{
									// A downloaded file that is present becomes autoplay.
									// Otherwise its status falls back to NONE.
									if (item.status == CacheItem.CacheStatus.DOWNLOADED)
									{
										boolean isCached = cachedFileExists(item.fileName);
										if (isCached)
										{
											audioCacheService.setAutoplay(uri, true);
										}
										else
										{
											audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										updated = true;
									}
								}
								CacheItem.CacheStatus cacheStatus = item.status;
								if (manualDownload && cacheStatus == CacheItem.CacheStatus.QUEUED)
								{
									if (playlistTrack.isDownloadable() && !playlistTrack.type.isLiveStream())
									{
										audioCacheService.download(playlistTrack.uri);
									}
								}
								else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
										cacheStatus == CacheItem.CacheStatus.STREAMING)
								{
									// A PLAYING or STREAMING mark on a track that is not the one
									// playing in this list is changed to STOPPED.
									if (!isPlayingThisPlaylist || !isPlayingThisTrack)
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
										updated = true;
									}
								}
							}
							// The track the service is playing gets STREAMING or PLAYING according
							// to the service, or PAUSED when the service is paused.
							if (isPlayingThisPlaylist)
							{
								if (isPlayingThisTrack)
								{
									if (audioService.isPlaying())
									{
										if (audioService.isStreaming())
										{
											audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
											updated = true;
										}
										else
										{
											audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
											updated = true;
										}
									}
									else if (audioService.isPaused())
									{
										audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
										updated = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without a bound player only the autoplay and DOWNLOADED repair runs; playing
					// marks are left as they are.
					String uri = null;
					AudioItem playlistTrack = null;

					int listSize = playlist.size();
					for (int i = 0; i < listSize && !isCancelled(); ++i)
					{
						playlistTrack = playlist.getItem(i);
						if (playlistTrack != null)
						{
							uri = playlistTrack.uri;
							if (audioCacheService.contains(uri))
							{
								CacheItem item = audioCacheService.getCacheItem(uri);
								if (item.autoplay)
								{
									boolean isCached = cachedFileExists(item.fileName);
									if (!isCached)
									{
										audioCacheService.setAutoplay(uri, false);
										updated = true;
									}
								}
								else
								{
									if (item.status == CacheItem.CacheStatus.DOWNLOADED)
									{
										boolean isCached = cachedFileExists(item.fileName);
										if (isCached)
										{
											audioCacheService.setAutoplay(uri, true);
										}
										else
										{
											audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
										}
										updated = true;
									}
								}
							}
						}
					}
				}
			}
			else if (playlist != null && audioCacheService == null)
			{
			}
			// The result tells onPostExecute whether any cache entry changed and the rows need
			// redrawing.
			return new Boolean(updated);
		}
	}

	/**
	 * Created each time the cache service connects and cancelled and cleared in onStop.
	 */
	private AudioCacheSyncTask cacheSyncTask;
}
