/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Cancel requests are handled at once in onStartCommand on the main
 * thread by flagging the running loader or expander, while load, expand and save requests run one
 * at a time in onHandleIntent. Results pass through the static currentPlaylist: a successful load
 * stores it, expand reads it and replaces it with the expanded copy, and save writes whatever it
 * holds, so expand and save depend on an earlier load. Each status change is also committed to
 * shared preferences so other components can read it through getStatus.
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

public class Audio496095_PlaylistManager extends IntentService{

	private static final String ACTION_PREFIX		= "com.mivorio.dev794332.app931159.Audio496095.PlaylistManager.";
	public static final String ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * The preferences file name is the action prefix without its trailing dot.
	 */
	private static final String PLAYLIST_MANAGER_PREFERENCES = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS	= "STATUS";
	
	public static final String EXTRA_FILENAME				= "com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME";
	
	public static final String EXTRA_STATUS = "com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID				= "com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID				= "com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID		= "com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID			= "com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING		= "com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS			= "com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Never cleared, so once a cancel arrives, every later load or expand handled by this same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance and is shared with the rest of the
	 * package through the accessors below.
	 */
	private static volatile Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	public Audio496095_PlaylistManager() {
		super("Audio496095_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading or saving stores are marked cancelled
		// when the status is something else.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here because onStartCommand runs on the main thread while
			// onHandleIntent may be blocked on another request; the intent still goes to super and
			// is queued, but onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename ends in ERROR_LOADING; the error broadcast then
				// carries no filename extra when it was null.
				if (playlistFilename == null || "".equals(playlistFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else {
					final Playlist playlist = loadPlaylist(playlistFilename, maxAge);
					// Cancellation is checked after loading, so even a successfully read playlist
					// is discarded and currentPlaylist stays unchanged.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist != null) {
						final Intent playlistIntent = new Intent();
						playlistIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						playlistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(playlistIntent);
					}
					else {
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a concurrent change to the static field cannot affect this
				// expansion.
				Playlist compressed = currentPlaylist;
				if (compressed == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					final String playlistId = compressed.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfter = "".equals(playlistFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, compressed.id);
						return;
					}
					else {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a cancel arriving through onStartCommand can
							// reach it mid-expansion.
							expander = new Playlist.PlaylistExpander(compressed.id, compressed.title);
							if (expander != null) {
								final String[] fileNames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The compressed playlist's metadata is copied over, and expand
								// combines the four resource arrays into the track list.
								expander.author = compressed.author;
								expander.imageUrl = compressed.imageUrl;
								expander.description = compressed.description;
								expander.baseUrl = compressed.baseUrl;
								expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation takes precedence over a result that was already built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService is told about the compressed playlist before
						// currentPlaylist is replaced by the expanded one.
						AudioService.onPlaylistExpanded(compressed);
						
						final Intent playlistIntent = new Intent();
						playlistIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcaster.sendBroadcast(playlistIntent);
						
						// Saving happens only after the expanded broadcast, so listeners see
						// EXPANDED before SAVING and then SAVED or ERROR_SAVING.
						if (saveAfter)
							savePlaylist(expanded, playlistFilename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// already handled earlier
			}
		}
	}

	/**
	 * Returns the stored playlist only when it loads without cancellation or failure and passes
	 * the age check, and null otherwise. The age is measured from the time just before reading.
	 * For example, with maxAge 86400000 and a stored timestamp two days old, age is 172800000,
	 * which exceeds maxAge, so the status becomes STALE and null is returned. A timestamp in the
	 * future gives a negative age and is also stale. A maxAge of 0, as set by createLoadIntent,
	 * skips the check.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.getPlaylist(Audio496095_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
		
	/**
	 * Replaces the loader field with a store wrapping the playlist so onDestroy can see it. A
	 * successful save broadcasts the filename and returns early; a null playlist, empty filename
	 * or IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			try {
				loader.save(Audio496095_PlaylistManager.this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);
				final Intent playlistIntent = new Intent();
				playlistIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
				broadcaster.sendBroadcast(playlistIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the last committed status, so it reflects the most recent work even after the service
	 * has stopped; it is UNKNOWN if nothing was ever stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Builds an explicit intent aimed at this service.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent intent = new Intent(Audio496095_PlaylistManager.ACTION_LOAD, null, context, Audio496095_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		
		// To bypass age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Carries the current status name so receivers can tell which step failed or was cancelled;
	 * the filename and id extras are added only when known.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_BROADCAST_ACTION);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}

}
