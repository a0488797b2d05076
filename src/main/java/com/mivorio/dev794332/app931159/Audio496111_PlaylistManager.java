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

/**
 * {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.
 */
public class Audio496111_PlaylistManager extends IntentService
{
	private static final String			ACTION_PREFIX							= "com.mivorio.dev794332.app931159.Audio496111.PlaylistManager.";
	private static final String			EXTRA_PREFIX							= "com.mivorio.dev794332.app931159.PlaylistManager.extra.";
	private static final String			INTENT_ACTION_LOAD						= ACTION_PREFIX + "action.LOAD";
	private static final String			INTENT_ACTION_EXPAND					= ACTION_PREFIX + "action.EXPAND";
	private static final String			INTENT_ACTION_SAVE						= ACTION_PREFIX + "action.SAVE";
	private static final String			INTENT_ACTION_CANCEL					= ACTION_PREFIX + "action.CANCEL";
	private static final String			EXTRA_FILENAME							= EXTRA_PREFIX + "FILENAME";
	private static final String			EXTRA_MAX_AGE_MILLISECS					= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String			EXTRA_FILES_RES_ID						= EXTRA_PREFIX + "FILES_RES_ID";
	private static final String			EXTRA_TITLES_RES_ID						= EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String			EXTRA_DESCRIPTIONS_RES_ID				= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String			EXTRA_TRACK_TYPES_RES_ID				= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String			EXTRA_SAVE_AFTER_EXPANDING				= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String			EXTRA_STATUS							= EXTRA_PREFIX + "STATUS";
	private static final String			EXTRA_PLAYLIST_ID						= EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String			SHARED_PREF_NAME						= "com.mivorio.dev794332.app931159.Audio496111.PlaylistManager";
	private static final String			SHARED_PREF_KEY_STATUS					= "STATUS";
	private static final String			BROADCAST_ACTION_PREFIX					= "com.mivorio.dev794332.app931159.Audio496111.PlaylistManager.";
	private static final String			BROADCAST_ACTION_PLAYLIST_LOADED		= BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String			BROADCAST_ACTION_PLAYLIST_NOT_LOADED	= BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String			BROADCAST_ACTION_PLAYLIST_EXPANDED		= BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String			BROADCAST_ACTION_PLAYLIST_SAVED			= BROADCAST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String			BROADCAST_ACTION_ERROR					= BROADCAST_ACTION_PREFIX + "broadcast.ERROR";
	// Broadcaster
	private LocalBroadcastManager		broadcaster;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread, while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus		status									= PlaylistStatus.UNKNOWN;
	private volatile boolean			cancelled;											// Set when a cancel request arrives
	/**
	 * The playlist is static, so it is shared by every instance of the service and by the static
	 * accessors. It outlives each IntentService run.
	 */
	private static volatile Playlist				currentPlaylist;
	private volatile					Playlist.PlaylistStore playlistLoader;
	private volatile					Playlist.PlaylistExpander playlistExpander;

	public Audio496111_PlaylistManager()
	{
		super("Audio496111_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		Audio496111_PlaylistManager.currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return Audio496111_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Abort a running load, unless we are saving
		if (status != PlaylistStatus.SAVING && playlistLoader != null)
		{
			if (playlistLoader.isLoading() || playlistLoader.isSaving()) // In the middle of reading or writing?
			{
				playlistLoader.state = Playlist.PlaylistStore.FileState.CANCELLED;
			}
		}

		// Abort the expanding process if running
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		boolean stopMe = false;
		if (intent != null)
		{
			// Cancel is handled here, on the calling thread, because onHandleIntent runs queued
			// intents one at a time. Handling it there would only happen after the work it is
			// meant to stop.
			if (INTENT_ACTION_CANCEL.equals(intent.getAction()))
			{
				// Cancel any pending work for loading and expanding and ignore any pending intents
				cancelled = true;

				// Abort any running load/save
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistStore.FileState.CANCELLED;

				// Abort the expanding process if running or idle
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopMe = true;
			}
		}
		if (stopMe)
			stopSelf();
		// The intent is still passed on, so a cancel is also queued. It reaches the empty CANCEL
		// branch of onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
                    /*
                     * Create our playlist object from our filename
                     */
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// See if we were cancelled or stopped
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					else
					{
						if (playlist != null)
						{
							Intent broadcastedIntent = new Intent();
							// Fill the intent with the data to broadcast
							broadcastedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared current playlist is replaced only on a successful,
							// uncancelled load. Receivers of the broadcast can then read it
							// through getCurrentPlaylist.
							currentPlaylist = playlist;
							broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							// Broadcast the success
							broadcaster.sendBroadcast(broadcastedIntent);
							return;
						}

						// We asked for and didn't get a playlist?
						Intent broadcastedIntent = new Intent();
						// Fill the intent with the data to broadcast
						broadcastedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Failure receivers get the last status set during the load, such as
						// NOT_FOUND, STALE or ERROR_LOADING, to tell the cases apart.
						broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
						// Broadcast the failure
						broadcaster.sendBroadcast(broadcastedIntent);
					}
				}
			}
			else if (INTENT_ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on whatever playlist was loaded or expanded last. With none, it
				// fails at once with ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				String playlistId = playlist.id;
				// The resource ids default to 0 when the extra is missing.
				final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				// Saving after the expand also needs the SAVE_AFTER_EXPANDING extra, which
				// defaults to false. savePlaylist itself rejects a null or empty filename.
				final boolean saveAfterExpand = !("".equals(filenameToSave))
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				}
				else
				{
					final Resources resources = getResources();
					if (resources != null)
					{
						// The expander is kept in a field, not a local, so onDestroy and a cancel
						// request can reach it while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (playlistExpander != null)
						{
							final String[] files = resources.getStringArray(resIdFiles);
							final String[] titles = resources.getStringArray(resIdTitles);
							final String[] descriptions = resources.getStringArray(resIdDescriptions);
							final String[] trackTypes = resources.getStringArray(resIdTrackTypes);
							// The four arrays are passed in this order: files, titles,
							// descriptions, track types.
							playlistExpander.artist = playlist.artist;
							playlistExpander.album = playlist.album;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.year = playlist.year;
							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// If we were cancelled, then we didn't expand
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					// Pass the base playlist, not the expanded one
					AudioService.onPlaylistExpanded(playlist);

					Intent broadcastedIntent = new Intent();
					// Fill the intent with the data to broadcast
					broadcastedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// After this line the expanded playlist becomes the current one, so a
					// later SAVE intent writes the expanded tracks.
					currentPlaylist = expandedPlaylist;
					broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					// Broadcast the success
					broadcaster.sendBroadcast(broadcastedIntent);
					if (saveAfterExpand)
						savePlaylist(expandedPlaylist, filenameToSave);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (INTENT_ACTION_SAVE.equals(action))
			{
				// SAVING is set before the write starts, so onDestroy will not cancel the loader
				// during the save.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (INTENT_ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Load the specified playlist from its file. It is only returned if it is recent enough.
	 *
	 * @param jsonFileName    json file to load playlist from
	 * @param maxAgeMilliSecs max age of the saved version; 0 or less accepts any age
	 */
	private Playlist loadPlaylist(String jsonFileName, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStore();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before the load starts, so a slow read does not add to the
				// computed age of the file.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, jsonFileName);
				// Did the load finish without being cancelled or failing?
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long age = now - playlistLoader.timestamp;
					// A load is accepted when the max age is 0 or less, or when the file's age
					// falls within it. For example, with the one-day default of 86400000 ms (24 *
					// 60 * 60 * 1000), a file written 90000000 ms ago is STALE. A negative age,
					// meaning a modification time after "now", is also rejected unless any age is
					// allowed.
					if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs)
					{
						// Recent enough, use it
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						// Too old
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save the specified playlist.
	 *
	 * @param playlist playlist to save
	 * @param filename name of file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Write to the file specified
			playlistLoader = new Playlist.PlaylistStore(playlist);
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastedIntent = new Intent();
				// Fill the intent with the data to broadcast
				broadcastedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
				// Broadcast the success
				broadcaster.sendBroadcast(broadcastedIntent);
				// This is the only path that skips the error broadcast below. Both a rejected
				// argument and an IOException end in ERROR_SAVING.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Set the playlist status for our UI and other clients. */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREF_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * This returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored name is
	 * no longer a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp;
		sp = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(SHARED_PREF_KEY_STATUS))
			{
				String statusName = sp.getString(SHARED_PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * This builds a LOAD intent that accepts the saved file whatever its age. A caller that leaves
	 * the extra out would get the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String jsonFileName)
	{
		Intent intent = new Intent(INTENT_ACTION_LOAD, null, context, Audio496111_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, jsonFileName);
		// A max age of 0 accepts the saved playlist regardless of its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Send an error broadcast with the current status.
	 *
	 * @param filename  the filename we were acting on
	 * @param playlistId id of the playlist if one was being expanded
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Create the intent to broadcast the error
		Intent broadcastedIntent = new Intent();
		// Fill the intent with the data to broadcast
		broadcastedIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastedIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastedIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		// Broadcast the error
		broadcaster.sendBroadcast(broadcastedIntent);
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
