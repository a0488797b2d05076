/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome through local broadcasts. Loading reads a stored playlist, checks its age and puts it in
 * the static currentPlaylist slot. Expand and save then read that slot. Expand builds a new
 * playlist from four string-array resources and can save it straight away. Each step records a
 * status in a field and in shared preferences, so other components can poll it through the static
 * helpers. Cancel requests are caught in onStartCommand, on the main thread, so they can reach
 * work already running.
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

public class Audio530024_PlaylistManager extends IntentService {
	/**
	 * The action and broadcast names all start with getActionPrefix(), which returns a fixed
	 * string, so building them during class initialization gives stable values.
	 */
	public static final String ACTION_LOAD      = getActionPrefix()+"action.LOAD";
	public static final String ACTION_EXPAND    = getActionPrefix()+"action.EXPAND";
	public static final String ACTION_SAVE      = getActionPrefix()+"action.SAVE";
	public static final String ACTION_CANCEL    = getActionPrefix()+"action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED		= getActionPrefix()+"broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED	= getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED		= getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED			= getActionPrefix()+"broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR					= getActionPrefix()+"broadcast.ERROR";

	public static final String EXTRA_FILENAME						= "com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS				= "com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID					= "com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID					= "com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID			= "com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID				= "com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING			= "com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS						= "com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID				= "com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These hold the store and expander of the running job so that cancel requests and onDestroy,
	 * on the main thread, can flag them while the worker thread uses them. Volatile makes those
	 * writes visible across the two threads.
	 */
	private volatile Playlist.PlaylistStore playlistIo;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true here, so any load or expand this instance handles after a cancel
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the loaded or expanded playlist outlives any single service instance and can be
	 * read through getCurrentPlaylist.
	 */
	private static volatile Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	//Static methods

	static void setCurrentPlaylist(Playlist aLoadedPlaylist) {
		currentPlaylist = aLoadedPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio530024_PlaylistManager() {
		super("Audio530024_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store is flagged cancelled unless the status is SAVING, so stopping the service does
		// not abandon a write in progress. An expander that is pending or running is always
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistIo != null && (playlistIo.isLoading() || playlistIo.isSaving())) {
			playlistIo.state = Playlist.PlaylistStore.FileState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here rather than in onHandleIntent, which would only see it after
			// the current job ends. super is still called, so the intent is queued, and
			// onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistIo != null) {
					playlistIo.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra the limit is 24 h, which is 86,400,000 ms. createLoadIntent passes
				// 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60  * 60 * 1000);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation can arrive three ways: the flag, the store's state or the
					// expander's state. Any one of them makes the load report CANCELLED_LOADING
					// instead of a result.
					if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && (expander == null || !expander.isCancelled())) {
						// A null result without cancellation carries the reason in EXTRA_STATUS,
						// for example STALE for an old file or NOT_FOUND for a missing one.
						if (playlist == null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out,
							// so receivers that call getCurrentPlaylist see the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The slot is read once into a local, so the same playlist is expanded and
				// reported even if the slot is replaced meanwhile.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlistToExpand != null) {
					String originalPlaylistId = playlistToExpand.id;
					// A missing extra gives 0, which is never a valid resource id, so
					// getStringArray throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If saving is requested, savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(savePlaylistFilename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						final Resources resources = this.getResources();
						if (resources == null) {
						} else {
							// Keeping the expander in the field lets a cancel request stop it
							// during expand(). The source playlist's metadata is copied onto it
							// before expanding.
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = playlistToExpand.title;
								expander.author = playlistToExpand.author;
								expander.description = playlistToExpand.description;
								expander.imageUrl = playlistToExpand.imageUrl;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the null result, so a cancelled expand
					// reports CANCELLED_EXPANDING even though it also produced nothing.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylistId);
						} else {
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService is told about the original playlist, before the slot is
							// switched to the expanded one.
							AudioService.onPlaylistExpanded(playlistToExpand);

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The slot is replaced before the broadcast, so receivers see the
							// expanded playlist. Saving happens after it, so they learn of the
							// expansion without waiting for the write.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, savePlaylistFilename);
							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Whatever is in the slot is saved. An empty slot or a missing filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the store reports it was
	 * cancelled or failed. The store in playlistIo stays reachable for cancel requests meanwhile.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		playlistIo = new Playlist.PlaylistStore();
		if (playlistIo != null) {
			try {
				// now is taken before the read, so the age is measured from the start of the call.
				long now = System.currentTimeMillis();
				playlistIo.load(this, filename);
				if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {
					final long ageMillisecs = now - playlistIo.timestamp;
					// Example: with a limit of 86,400,000 and a timestamp 90,000,000 ms before
					// now, the age exceeds the limit and the result is STALE. A timestamp in the
					// future gives a negative age and is also stale. A limit of 0 or less accepts
					// any age.
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistIo.getPlaylist(this);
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

	private void savePlaylist(Playlist playlist, String savePlaylistFilename) {
		if (playlist == null || savePlaylistFilename == null || "".equals(savePlaylistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savePlaylistFilename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// This store replaces the field, and because the status is already SAVING, onDestroy
			// leaves it alone.
			playlistIo = new Playlist.PlaylistStore(playlist);
			if (playlistIo == null) {
			} else {
				try {
					playlistIo.save(this, savePlaylistFilename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, savePlaylistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(savePlaylistFilename,null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so another thread calling getStatus sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", aStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Enum valueOf throws IllegalArgumentException
	 * if the stored name matches no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences("com.mivorio.dev794332.app931159.Audio530024.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The max age of 0 makes loadPlaylist skip the staleness check, so a file of any age is
	 * loaded.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio530024_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * The current status is always included so receivers can tell which step failed and why. The
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app931159" + ".Audio" + "530024" + ".PlaylistManager.";
}
}
