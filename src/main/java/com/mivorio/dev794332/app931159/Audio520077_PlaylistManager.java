/*
 * Runs as a background IntentService that loads, expands and saves one shared Playlist on its
 * worker thread, and reports each outcome as a local broadcast. The current playlist lives in a
 * static volatile field: LOAD fills it from a file through a PlaylistStore, EXPAND rebuilds it
 * from four string-array resources through a PlaylistExpander and can then save it, and SAVE
 * writes it to a file. LOAD, EXPAND and SAVE record their progress through setStatus, which keeps
 * the status in a field and in shared preferences so other components can poll it with the static
 * getStatus helpers. A CANCEL intent is caught in onStartCommand on the main thread, where it
 * flags the store or expander in progress. onHandleIntent then checks those flags after the work
 * returns.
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

public class Audio520077_PlaylistManager extends IntentService {

	// Variables
    private volatile Playlist.PlaylistStore playlistStore;
	/**
	 * Kept in a field so that onDestroy and onStartCommand, which run on the main thread, can
	 * cancel an expansion running on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a CANCEL command and never reset, so it stays true for the rest of this service
     * instance. It is volatile because the main thread writes it and the worker thread reads it.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
     * its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with callers. It is replaced only
	 * after a successful load or expansion.
	 */
	private static volatile Playlist currentPlaylist;

	public Audio520077_PlaylistManager() {
		super("Audio520077_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
		public void onCreate() {
		super.onCreate();		
	    // Every broadcast in this class goes through this manager, so it must be set before any
	    // intent is handled.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// Cancel any in-progress playlist operations
		if (status != PlaylistStatus.SAVING) { // don't cancel while saving
			// Marking the store CANCELLED makes the isCancelled check in onHandleIntent treat the
			// current load as cancelled.
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
			}
		}
		// Only an expander that is still pending or running is cancelled. A finished one keeps its
		// result.
		if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
			playlistBuilder.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Intercept the "cancel" command immediately, before the queued work is handled
		if (intent != null) {
			// onStartCommand runs on the main thread even while onHandleIntent is busy, so
			// cancellation must be flagged here and not in the queued handler.
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				// The CANCEL intent still goes to super below, so it is queued, and it reaches
				// onHandleIntent later, where its branch does nothing.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			// Parse the action
			final String action = intent.getAction();

			if ("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				// Get extras and call the main worker method
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME");
				// The default of 24*60*60*1000 = 86,400,000 ms is one day. createLoadIntent passes
				// 0, which turns off the age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000);
				// A missing or empty name fails at once with ERROR_LOADING. When the name is null,
				// the error broadcast carries no FILENAME extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// loadPlaylist sets the status itself, for example to STALE, FRESH or NOT_FOUND,
				// and that status is what the broadcasts below report.
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation is checked only after the blocking load returns, so a cancelled
				// load reports CANCELLED_LOADING even if a playlist came back.
				if (cancelled ||
					(playlistStore != null && playlistStore.isCancelled()) ||
					(playlistBuilder != null && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null)
				{
					// Broadcast failure
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					// Broadcast this
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is updated before the broadcast, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
					broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				return;
			}

			else
			if ("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist currentPlaylistCopy = currentPlaylist; // work with a copy in case the reference changes under us
				// A null value means nothing has been loaded yet, so there is nothing to expand.
				if (currentPlaylistCopy == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String oldPlaylistId = currentPlaylistCopy.id; // put in variable so we don't lose access if reference changes

				// Each resource id defaults to 0 when the extra is absent.
				final int filesResId = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off even when the extra asks for it. The extra
				// itself defaults to false.
				final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistCopy.id);
					return;
				}
				else {
					Resources resources = getResources();
					if (resources != null) {
						// The new expander takes its id and title from the current playlist, and
						// the lines below copy that playlist's album art, album, artist and year
						// into it.
						playlistBuilder = new Playlist.PlaylistExpander(currentPlaylistCopy.id, currentPlaylistCopy.title);
						if (playlistBuilder != null) {
							String[] filenames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							playlistBuilder.defaultAlbumArtResId = currentPlaylistCopy.defaultAlbumArtResId;
							playlistBuilder.album = currentPlaylistCopy.album;
							playlistBuilder.artist = currentPlaylistCopy.artist;
							playlistBuilder.year = currentPlaylistCopy.year;
							// expand receives the four arrays in this order, filenames, titles,
							// descriptions, track types, and build then produces the new playlist.
							playlist = playlistBuilder.expand(filenames, titles, descriptions, trackTypes).build();
						}
					}
				}

				// This check comes before the null check so that an aborted expansion reports
				// CANCELLED_EXPANDING and not ERROR_EXPANDING.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) { // i.e. if we were aborted
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is handed the playlist as it was before expansion, not the new
					// one built above.
					AudioService.onPlaylistExpanded(currentPlaylistCopy);

					// Broadcast this
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
					if (saveAfterExpanding) {
						// The save runs on the same worker thread after the EXPANDED broadcast. It
						// sends its own SAVED or ERROR broadcast and moves the status on from
						// EXPANDED.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				return;
			}

			else
			if ("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.action.SAVE".equals(action)) {
				// While the status is SAVING, onDestroy leaves the store alone. savePlaylist sets
				// SAVING again after it checks its arguments.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME");
				// This saves whatever the static playlist holds at this moment. A null playlist or
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}

			else
			if ("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.action.CANCEL".equals(action)) {
				// intercepted in onStartCommand
			}
		}
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and is fresh enough.
	 * Otherwise it returns null and leaves a status that explains why.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {

		// Instantiate the object
		playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;

		// Retrieve and deserialize the playlist
		try {
			// The time is taken before the load, so the time the load itself takes is not counted
			// in the age.
			final long now = System.currentTimeMillis();
			playlistStore.load(this, filename);

			if (!playlistStore.isCancelled()
			 && !playlistStore.hasFailed())
			{
				final long ageMillis = now - playlistStore.timestamp;
				// With maxAgeMillis 86,400,000 and a timestamp 100,000,000 ms old, the age exceeds
				// the limit, so the result is STALE and null is returned. A timestamp in the
				// future gives a negative age, which is also STALE, and a limit of 0 or less skips
				// the check.
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = playlistStore.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told only about fresh playlists that were actually returned.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		}
		catch (FileNotFoundException fnfe) {
			// This handler must come before the IOException handler, because FileNotFoundException
			// is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {

	    // Handle invalid parameters
		if (playlist == null
		 || filename == null
		 || "".equals(filename)
		){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
    	
		// Instantiate the object
		playlistStore = new Playlist.PlaylistStore(playlist);

		// Serialize and store the playlist
		try {
			playlistStore.save(this, filename);
			// SAVED is reached only when save returns without an IOException.
			setStatus(PlaylistStatus.SAVED);

			// Broadcast this
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * STATUS is always sent. FILENAME and PLAYLIST_ID are added only when they are non-null, so
	 * receivers must allow for missing extras.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Writes the status both to the field and to private shared preferences. commit blocks until
	 * the write finishes, which is why this runs on the worker thread.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager", Context.MODE_PRIVATE);
		// The status update stops early if the preferences or the editor are unavailable, and the
		// in-memory field above keeps the new value.
		if (sp == null) {return;}
		final SharedPreferences.Editor editor = sp.edit();
		if (editor == null) {return;}

		// Persist the status
		editor.putString("STATUS", status.name());
		editor.commit();
	}

	/**
	 * Returns UNKNOWN when the preferences are unavailable or no status has been stored yet.
	 * Otherwise valueOf turns the stored enum name back into a PlaylistStatus.
	 */
	static PlaylistStatus getStatus(final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager", Context.MODE_PRIVATE);
		if (sp == null) {return status;}
		
		if (sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

    static boolean isExpanding(final ContextWrapper cw) {
    	final PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the helpers around it, this reads the persisted status through getStatus and not the
     * instance field, so it works without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    	final PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.LOADING
    	 || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
    	final PlaylistStatus status = getStatus(cw);
    	return status == PlaylistStatus.SAVING
    	 || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the maximum age to 0, so loadPlaylist skips the staleness check and accepts a stored
     * playlist of any age.
     */
    static Intent createLoadIntent(final Context context, String filename) {
		Intent loadIntent = new Intent("com.mivorio.dev794332.app931159.Audio520077.PlaylistManager.action.LOAD", null, context, Audio520077_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
    }
	
}
