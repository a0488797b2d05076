/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, driven by LOAD,
 * EXPAND, SAVE and CANCEL actions. Each step goes through setStatus, which records the status in
 * this instance and in shared preferences so the static getStatus helpers can read progress from
 * any context, and each outcome is reported by local broadcast. The broadcast helpers store the
 * resulting playlist in a static field that EXPAND and SAVE read as their input, so a load or
 * setCurrentPlaylist call must come first for those actions to have a playlist. CANCEL is handled
 * on the main thread in onStartCommand, where it sets flags that the worker checks once loading or
 * expanding returns.
 */
package com.mivorio.dev794332.app931159;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio520080_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.mivorio.dev794332.app931159.Audio520080.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	/**
	 * Preferences file and key under which setStatus persists the status name and getStatus reads
	 * it back.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev794332.app931159.Audio520080.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	private static final String EXTRA_STATUS = "com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Static and volatile, so it is shared by every instance and is visible across the main and
	 * worker threads; the broadcast helpers and setCurrentPlaylist write it, and EXPAND and SAVE
	 * read it.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Last status passed to setStatus; the NOT_LOADED and ERROR broadcasts send its name as an
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced on each load or save; it is volatile because onStartCommand and onDestroy run on
	 * the main thread and can set its state to CANCELLED while the worker uses it.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Once CANCEL sets this, every later LOAD on the same instance reports CANCELLED_LOADING and
	 * every later EXPAND returns early.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	public Audio520080_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio520080_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast helpers use this manager, so it must exist before the first
		// onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the store is left alone so the write is not marked cancelled; in any other
		// status, a store that is still loading or saving is marked CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if (store != null && (store.isLoading() || store.isSaving()))
			{
				store.state = Playlist.PlaylistStore.FileState.CANCELLED;
			}
		}
		// An expander that is running or pending is cancelled whatever the status.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// CANCEL is acted on here because onStartCommand runs on the main thread right away,
			// while onHandleIntent would only reach it after the running intent. super still
			// queues the intent, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) { cancelled = true;
			    if (store != null) { store.state = Playlist.PlaylistStore.FileState.CANCELLED; }
			    if (expander != null) { expander.cancel(); } stopSelf(); }
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			// Each action runs to completion before the next intent is handled. EXPAND reads the
			// four resource array ids (default 0) and builds an expander from the current
			// playlist's id and title. It saves afterwards only when the save flag is set and the
			// filename is not empty; a null filename with the flag set still reaches savePlaylist,
			// which then reports ERROR_SAVING.
			final String action = intent.getAction();
                     // LOAD: the max age defaults to 86400000 ms, which is 24*60*60*1000, or one
                     // day. A null or empty filename gives ERROR_LOADING. Any cancel flag seen
                     // after loading overrides the result with CANCELLED_LOADING. A null playlist
                     // sends NOT_LOADED with whatever status loadPlaylist left, such as NOT_FOUND,
                     // STALE or ERROR_LOADING, or LOADING when the store failed.
                     if (ACTION_LOAD.equals(action)) { setStatus(PlaylistStatus.LOADING); String filename = intent.getStringExtra(EXTRA_FILENAME); long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); if (filename == null || "".equals(filename)) { setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(filename, null); } else { Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) { setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null); } else { if (playlist != null) { broadcastPlaylistLoaded(playlist, filename); } else { broadcastPlaylistNotLoaded(filename); } } } }
                else if (ACTION_EXPAND.equals(action)) { setStatus(PlaylistStatus.EXPANDING); Playlist playlist = currentPlaylist; if (playlist != null) { String playlistId = playlist.id; Playlist expanded = null; int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0); int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0); int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); String filename = intent.getStringExtra(EXTRA_FILENAME); boolean saveFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); if (cancelled) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); return; } else { Resources res = getResources(); if (res != null) { expander = new Playlist.PlaylistExpander(playlist.id, playlist.title); if (expander != null) { String[] fileNames = res.getStringArray(filesResId); String[] titles = res.getStringArray(titlesResId); String[] descriptions = res.getStringArray(descriptionsResId); String[] trackTypes = res.getStringArray(trackTypesResId); expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build(); } } } if (expander != null && expander.isCancelled()) { setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); } else if (expanded != null) { setStatus(PlaylistStatus.EXPANDED); AudioService.onPlaylistExpanded(playlist); broadcastPlaylistExpanded(expanded); if (saveFile) { savePlaylist(expanded, filename); } } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId); } } else { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); } }
                else if (ACTION_SAVE.equals(action)) { setStatus(PlaylistStatus.SAVING); String filename = intent.getStringExtra(EXTRA_FILENAME); savePlaylist(currentPlaylist, filename); }
                else if (ACTION_CANCEL.equals(action)) {
                    // cancellation is handled in onStartCommand
    }
		}
	}

	/**
	 * Returns a playlist only when the file loaded, was not cancelled and is fresh enough; in
	 * every other case it returns null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
           Playlist playlist = null;
           // Kept in the field so onStartCommand and onDestroy can mark it CANCELLED mid-load.
           store = new Playlist.PlaylistStore();
           if (store != null)
           {
             try
             {
               // The time is taken before the load, so the file age is measured from when loading
               // started.
               long now = System.currentTimeMillis();
               store.load(this, filename);
               if (! store.isCancelled())
               {
                 if (! store.hasFailed())
                 {
                   long fileAge = (now - store.timestamp);
                   // A max age of 0 or less disables the check. For example, with a max age of
                   // 86400000 and a timestamp two hours old, fileAge is 7200000, so the playlist
                   // is FRESH. A timestamp in the future gives a negative age and is treated as
                   // STALE.
                   if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs))
                   {
                     playlist = store.getPlaylist(this);
                     setStatus(PlaylistStatus.FRESH);
                     AudioService.onPlaylistLoaded(playlist);
                   }
                   else
                   {
                     setStatus(PlaylistStatus.STALE);
                   }
                 }
               }
             }
             catch (FileNotFoundException e)
             {
		// This catch must come before the IOException catch because FileNotFoundException is a
		// subclass of IOException.
		setStatus(PlaylistStatus.NOT_FOUND);
             }
             catch (IOException ioe)
             {
		ioe.printStackTrace();
		setStatus(PlaylistStatus.ERROR_LOADING);
             }
           }
	   return playlist;
	}

	/**
	 * On success it returns early, skipping the error status. A null playlist, a null or empty
	 * filename, or an IOException from save all fall through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
             if (playlist != null && filename != null && !"".equals(filename))
             {
		setStatus(PlaylistStatus.SAVING);
		store = new Playlist.PlaylistStore(playlist);
		if (store != null)
		{
			try
			{
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException ioe) { ioe.printStackTrace(); }
		}
             }
	     setStatus(PlaylistStatus.ERROR_SAVING);
	     broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio520080_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file loads
		// as FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistLoaded(Playlist playlist, String filename)
	{
		// A null playlist sends nothing and leaves the current playlist unchanged.
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The loaded playlist is stored before listeners are told, so a receiver calling
			// getCurrentPlaylist sees it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The expanded playlist replaces the one it was built from before listeners are told.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell NOT_FOUND, STALE and the other outcomes apart.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when present; for example, EXPAND with no current playlist sends
		// just the status.
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}
}
