/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. CANCEL is handled earlier, in onStartCommand on
 * the main thread, so it can flag the loader or expander that the worker is using at that moment.
 * Each step records its status in the status field and also writes it to SharedPreferences, so the
 * static helpers can read it without a service instance. The playlist that loads and saves act on
 * is kept in a static field, and callers can read or replace it.
 */
package com.mivorio.dev794332.app931159;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio530021_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist stays available after this service instance is destroyed.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Kept in a field, not a local, so CANCEL and onDestroy can mark a running load or save as
	 * cancelled.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL in onStartCommand; onHandleIntent reads it after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
		
	public Audio530021_PlaylistManager() {
		// Default constructor
		super(Audio530021_PlaylistManager.class.getSimpleName());
	}
	
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Unless saving, cancel a file operation that is still running
		if (status != PlaylistStatus.SAVING)
			if (loader != null && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
		
		// The expander is cancelled whatever the status is, including SAVING.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL acts at once even while
	 * onHandleIntent is busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancelling load or expand or save
			if ("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
								
				if (loader != null)
					loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Stops the service; onDestroy then cancels any expand that is still pending or
				// running.
				stopSelf();
			}
		}

		// The CANCEL intent is still passed on and queued, and it reaches the empty CANCEL branch
		// in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Loading playlist
			if ("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				// Perform load
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME");
				// With no extra the limit is 86400000 ms (24 hours); createLoadIntent passes 0,
				// which turns off the age check in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				
				// A null or empty filename fails before any file access, and the error broadcast
				// carries ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				final Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Checked even when a playlist came back, so a load that finishes after a cancel
				// is discarded and currentPlaylist is left as it was.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					// Send broadcast playlist loaded
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast goes out, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);	
					broadcast.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID", playlist.id);	
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				// Broadcast playlist not loaded
				Intent broadcast = new Intent();
				broadcast.setAction("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND, or still
				// LOADING if the store reported a failure without throwing.
				broadcast.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS", status.name());	
				broadcast.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);	
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
			
			// Expanding
			if ("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = currentPlaylist;
				
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// All four array resource ids must come from the caller, because they default to 0
				// and are passed straight to getStringArray.
				int filesRes = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID", 0);	
				int titlesRes = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID", 0);	
				int descriptionsRes = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);	
				int trackTypesRes = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);	
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so saving can still be requested; savePlaylist
				// then rejects it and broadcasts ERROR_SAVING.
				final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						String[] files;
						String[] titles;
						String[] descriptions;
						String[] trackTypes;
						
						// Stored in the field so CANCEL or onDestroy can cancel it while expand()
						// runs.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if (expander != null) {
							// Expand playlist
							files = resources.getStringArray(filesRes);
							titles = resources.getStringArray(titlesRes);
							descriptions = resources.getStringArray(descriptionsRes);
							trackTypes = resources.getStringArray(trackTypesRes);
							
							// Artist, image, album and genre are copied from the source playlist,
							// so the built playlist keeps them.
							expander.artist = playlist.artist;
							expander.imageUrl = playlist.imageUrl;
							expander.album = playlist.album;
							expander.genre = playlist.genre;
							expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
							
			
				// Checked before the null result, so a cancelled expand reports
				// CANCELLED_EXPANDING and not ERROR_EXPANDING.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}		
				
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					
					// Send broadcast playlist expanded
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the source one before the broadcast, so a
					// later SAVE writes the expanded version.
					currentPlaylist = expandedPlaylist;
					broadcast.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);	
					broadcastManager.sendBroadcast(broadcast);
					
					// The save runs on the same worker thread after the EXPANDED broadcast and
					// moves the status on to SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						// Perform save of expanded
						
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// Broadcast playlist not expanded
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				return;
			}
			
			// Saving
			if ("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// If no playlist was loaded this is null, and savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
								
				// Perform save

				final String filename = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);
				return;
			}
			
			// Cancelling
			if ("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.action.CANCEL".equals(action)) {
				
				
				// onStartCommand has already acted on the cancel, so the queued copy has nothing
				// left to do.
				return;
			}
		}
	}

	/**
	 * Returns the playlist only if the store finished without cancel or failure and its timestamp
	 * is within maxAge; in every other case it returns null and leaves the reason in status. The
	 * current time is read before loading, so age is measured from when the request started.
	 * Example: maxAge 86400000 and a timestamp 25 hours old give an age of 90000000, which is over
	 * the limit, so the status is STALE. A timestamp in the future gives a negative age and counts
	 * as stale as well. When maxAge is 0, any saved playlist counts as fresh.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Try and load playlist
		loader = new Playlist.PlaylistStore();
		
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);					
					}	
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * There is one exit for success and one shared failure path: a null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field so a CANCEL can reach the store that is saving.
			loader = new Playlist.PlaylistStore(playlist);
			
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// Broadcast playlist saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * commit() writes synchronously, so a getStatus call made right after this returns sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been saved yet, for example before the first request.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 turns off the staleness check, so any saved playlist that loads without error
	 * is used whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.action.LOAD", null, context, Audio530021_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * The current status name is always included; the filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev794332.app931159.Audio530021.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}
}
