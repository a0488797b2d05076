/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a stored playlist through
 * PlaylistStore and accepts it only if its timestamp is within a maximum age. An expand combines
 * the current playlist with four string-array resources through PlaylistExpander and can be
 * followed by a save. The resulting playlist sits in a static field that activities read after a
 * LOADED or EXPANDED broadcast. Each step's status is also written to shared preferences for
 * getStatus and its helpers, and a CANCEL intent is acted on in onStartCommand, outside the queue.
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

public class Audio525525_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.action.CANCEL";

	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.broadcast.ERROR";

	private static final String ACTIVITY_PREF_FILE_PLAYLIST_MANAGER = "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager";
	private static final String ACTIVITY_PREF_STATUS = "STATUS";

	/**
	 * Static so the playlist outlives this service instance; activities read it through
	 * getCurrentPlaylist after a LOADED or EXPANDED broadcast.
	 */
	private static volatile Playlist currentPlaylist;
	/**
	 * Written on the worker thread by onHandleIntent and read on the main thread by onStartCommand
	 * and onDestroy, hence volatile; the cancel paths act on whichever expander was created last.
	 */
	private volatile Playlist.PlaylistExpander playlistBuilder;
	/**
	 * Holds the store used last, for loading or for saving, because savePlaylist replaces it; a
	 * cancel or onDestroy therefore acts on the current load or save.
	 */
	private volatile Playlist.PlaylistStore fileLoader;
	/**
	 * Mirrors the value setStatus writes to preferences; broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a CANCEL intent and checked on the worker thread by the LOAD and
	 * EXPAND branches.
	 */
	private volatile boolean cancelRequested = false;
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio525525_PlaylistManager() {
		super("Audio525525_PlaylistManager");
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A save in progress is left to finish: savePlaylist sets SAVING before it starts, so only
		// stores running under another status are marked cancelled here.
		if (status != PlaylistStatus.SAVING && fileLoader != null) {
			if (fileLoader.isLoading() || fileLoader.isSaving()) {
				fileLoader.state = Playlist.PlaylistStore.FileState.CANCELLED;
			}
		}
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and handles them one at a time, so a CANCEL waiting in the
		// queue would only be seen after the work it should stop; handling it here on the main
		// thread lets it reach the running request. The intent still goes to super below, and
		// onHandleIntent has no branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if (playlistBuilder != null) {
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist accept the stored
	 * playlist whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent theIntent = new Intent(ACTION_LOAD, null, context, Audio525525_PlaylistManager.class);
		theIntent.putExtra(EXTRA_FILENAME, filename);
		theIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return theIntent;
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra the limit is 1000*60*60*24 = 86,400,000 ms, that is 24 hours.
            	final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
            	// A null or empty name fails at once with ERROR_LOADING; when the name is null the
            	// error broadcast carries no filename.
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	} else {
	            	Playlist playlistLoaded = loadPlaylist(filename, maxAge);
	            	// Cancellation is tested before the result so a cancelled load reports
	            	// CANCELLED_LOADING rather than NOT_LOADED.
	            	if (cancelRequested || (fileLoader != null && fileLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	            		broadcastError(filename, null);
	            	} else if (playlistLoaded == null) {
	                	// No playlist came back; the status extra carries what loadPlaylist
	                	// recorded, such as STALE or NOT_FOUND.
	                	Intent theIntent = new Intent();
	    				theIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
	    				theIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				theIntent.putExtra(EXTRA_STATUS, status.name());
	    				theIntent.putExtra(EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast(theIntent);
	            	} else {
	                	Intent theIntent = new Intent();
	    				theIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
	    				theIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    				// Set before the broadcast so receivers that call getCurrentPlaylist see
	    				// the new playlist.
	    				currentPlaylist = playlistLoaded;
	    				theIntent.putExtra(EXTRA_FILENAME, filename);
	    				theIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);
	    				broadcastManager.sendBroadcast(theIntent);
	            	}
            	}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	final Playlist playlist = currentPlaylist;
            	// Expansion works on the playlist already held in currentPlaylist; without one it
            	// fails with ERROR_EXPANDING and neither a filename nor an id.
            	if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
	            	final String playlistId = playlist.id;
	            	// All four resource ids must be supplied: a missing extra defaults to 0, which
	            	// is not a valid resource id, so getStringArray would throw
	            	// Resources.NotFoundException.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	// Only an empty name is excluded here; a null name with the flag set still
	            	// reaches savePlaylist, which rejects it and broadcasts ERROR_SAVING.
	            	final boolean saveExpandedPlaylistToFile = (! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            	
	            	Playlist playlistExpanded = null;
	            	
	            	// A cancel that arrived before expansion started ends here with
	            	// CANCELLED_EXPANDING, before any resources are read.
	            	if (cancelRequested) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlist.id);
	            		return;
	            	} else {
		            	Resources resources = getResources();
		            	if (resources != null) {
			            	// The expander is stored in the field before expand runs, so a CANCEL
			            	// or onDestroy on the main thread can reach it mid-expansion.
			            	playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			            	if (playlistBuilder != null) {
				            	String[] files = resources.getStringArray(filesResId);
				            	String[] titles = resources.getStringArray(titlesResId);
				            	String[] descriptions = resources.getStringArray(descriptionsResId);
				            	String[] trackTypes = resources.getStringArray(trackTypesResId);
				            	playlistBuilder.imageUrl = playlist.imageUrl;
				            	playlistBuilder.description = playlist.description;
				            	playlistBuilder.baseUrl = playlist.baseUrl;
				            	playlistBuilder.trackOrder = playlist.trackOrder;
				            	
				            	playlistExpanded = playlistBuilder.expand(files, titles, descriptions, trackTypes).build(); 
			            	}
		            	}
	            	}
	            	// Checked before the result so a cancelled expansion is reported as
	            	// CANCELLED_EXPANDING even if build still returned a playlist.
	            	if (playlistBuilder != null && playlistBuilder.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            	} else if (playlistExpanded != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService is told before listeners hear of the expansion
	                	AudioService.onPlaylistExpanded(playlist);
		            	Intent theIntent = new Intent();
						theIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
						theIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlistExpanded;
						theIntent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
						broadcastManager.sendBroadcast(theIntent);
	                	// The save runs after the EXPANDED broadcast, so listeners hear SAVED or
	                	// an error later as a separate broadcast.
	                	if (saveExpandedPlaylistToFile) {
	                		savePlaylist(playlistExpanded, filename);
	                	}
	            	} else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	// Saves whatever currentPlaylist holds; a null playlist or a missing filename
            	// makes savePlaylist report ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
	
    /**
     * Returns the stored playlist only when the load neither failed nor was cancelled and its age
     * fits maxAge, otherwise null. Example with the default 86,400,000 ms limit: a file written
     * 3,600,000 ms ago is FRESH, one written 90,000,000 ms ago is STALE. A negative age, from a
     * timestamp later than now, also counts as STALE unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	long now = System.currentTimeMillis();
    	Playlist playlistRead = null;
    	fileLoader = new Playlist.PlaylistStore();
    	if (fileLoader != null) {
	    	try {
	    		fileLoader.load(this, filename); 
	    		// A cancelled or failed load returns null without changing status; onHandleIntent
	    		// tells the cancelled case apart by asking fileLoader.
	    		if (! (fileLoader.isCancelled() || fileLoader.hasFailed())) {
			    	long age = now - fileLoader.timestamp;
			    	if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
			    		playlistRead = fileLoader.getPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
			    		AudioService.onPlaylistLoaded(playlistRead);
			    	} else {
				    	setStatus(PlaylistStatus.STALE);
			    	}
	    		}
			} catch (FileNotFoundException e) {
		    	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
		    	setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	return playlistRead;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
    	boolean saved = false;
    	
    	// A null playlist or a null or empty filename skips the save and falls through to
    	// ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	// SAVING is set before fileLoader is replaced, so onDestroy, which spares stores while
	    	// the status is SAVING, leaves this save running.
	    	setStatus(PlaylistStatus.SAVING);
	    	fileLoader = new Playlist.PlaylistStore(playlist); 
	    	try {
				fileLoader.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
	    		saved = true;
				Intent theIntent = new Intent();
				theIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				theIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    		theIntent.putExtra(EXTRA_FILENAME, filename);
	    		broadcastManager.sendBroadcast(theIntent);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		// Reached with saved still false when the inputs were rejected or save threw IOException;
		// both report ERROR_SAVING with the filename.
		if (! saved) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
		}
	}
	
	/**
	 * Keeps the field and the preferences copy in step; commit writes before returning, so the
	 * status stays readable through getStatus even after this service is gone.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences preferences = getSharedPreferences(ACTIVITY_PREF_FILE_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(ACTIVITY_PREF_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the last status persisted by setStatus, or UNKNOWN if none was stored; setStatus
	 * writes enum names, so valueOf maps them straight back.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus theStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = activity.getSharedPreferences(ACTIVITY_PREF_FILE_PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(ACTIVITY_PREF_STATUS)) {
			theStatus = PlaylistStatus.valueOf(preferences.getString(ACTIVITY_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return theStatus;
	}
	
	static boolean isExpanding(ContextWrapper activity) {
		return getStatus(activity) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		final PlaylistStatus theStatus = getStatus(activity);
		return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		final PlaylistStatus theStatus = getStatus(activity);
		return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every failure and cancellation uses the same ERROR action; receivers tell the cases apart by
	 * the EXTRA_STATUS name, and the filename and playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent theIntent = new Intent();
		theIntent.setAction(BROADCAST_ACTION_ERROR);
		theIntent.addCategory(Intent.CATEGORY_DEFAULT);
		theIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			theIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			theIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(theIntent);
	}
	
	/**
	 * Matches the start of every ACTION_ and BROADCAST_ACTION_ constant, but not the EXTRA_ keys,
	 * which leave out the Audio525525 segment.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app931159.Audio525525.PlaylistManager.";
	}

}
