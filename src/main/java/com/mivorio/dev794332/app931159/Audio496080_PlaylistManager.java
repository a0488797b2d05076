/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a stored playlist and, if it is not
 * too old, makes it the shared current playlist. An expand builds a fuller playlist from four
 * string-array resources and replaces the current one, optionally saving it; a save writes the
 * current playlist to a file. Each step records its status both in a field and in shared
 * preferences, so the static helpers can read progress from any context. Cancel requests act at
 * once in onStartCommand by flagging the store and expander that the worker checks.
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

public class Audio496080_PlaylistManager extends IntentService {
	/**
	 * Static so other components can read or replace it through getCurrentPlaylist and
	 * setCurrentPlaylist; volatile because the worker thread writes it.
	 */
	private static volatile Playlist currentPlaylist;
	
    /**
     * Replaced by each load or save; onDestroy and a cancel request mark it CANCELLED from the
     * main thread while the worker may still be using it.
     */
    private volatile Playlist.PlaylistStore playlistStore;

    /**
     * Last value passed to setStatus; onDestroy reads it, and error and not-loaded broadcasts send
     * its name as the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Created per expand request and kept afterwards, so a later cancel or destroy can still reach
     * it.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a cancel request and never cleared in this class, so every later load or expand
     * on this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio496080_PlaylistManager() {
        super("Audio496080_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store is marked cancelled only when the last status is not SAVING, so a save under way
        // is left to finish while an unfinished load is stopped.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isLoading() || playlistStore.isSaving()) {
                playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread before the intent is queued, so the cancel reaches the store
            // and expander while the worker may still be busy with an earlier request.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
				if (playlistStore != null)
					playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
                if (expander != null)
                	expander.cancel();
                stopSelf();
            }
        }
		// The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent,flags,startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // An absent or empty filename fails at once with ERROR_LOADING, before any store
                // is created.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation from any of the three sources wins over a loaded result, so a
                // playlist loaded after a cancel is dropped and currentPlaylist keeps its old
                // value.
                if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                	return;
                }
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Published before the broadcast so a receiver calling getCurrentPlaylist
                    // already sees the new playlist.
                    currentPlaylist = playlist;
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(localIntent);
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status says why: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
                    // the store reports failure without throwing.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(localIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
                String playlistId = null;
                int filesArrayId = 0;
                int titlesArrayId = 0;
                int descriptionsArrayId = 0;
                int trackTypesArrayId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                
                // With no current playlist there is nothing to expand, and the error carries
                // neither filename nor id.
                if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                } else {
                	playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is absent; the playlist's own
                    // metadata comes from the current playlist, not from the request.
                    filesArrayId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    titlesArrayId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    descriptionsArrayId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesArrayId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	filename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename passes this test, and savePlaylist then rejects it with
                	// ERROR_SAVING.
                	if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                		saveAfterExpanding = true;
                	if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlist.id);
                    	return;
                	} else {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                            	final String[] files = resources.getStringArray(filesArrayId);
                            	final String[] titles = resources.getStringArray(titlesArrayId);
                            	final String[] descriptions = resources.getStringArray(descriptionsArrayId);
                            	final String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                            	// Id and title go through the constructor; author, base URL,
                            	// description and image URL are copied from the playlist being
                            	// expanded.
                            	expander.author = playlist.author;
                            	expander.baseUrl = playlist.baseUrl;
                            	expander.description = playlist.description;
                            	expander.imageUrl = playlist.imageUrl;
                                // expand and build run synchronously on the worker, so a cancel
                                // arriving meanwhile is seen by the isCancelled check below.
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                	}
                    // An expander left over from an earlier run may still report its cancellation here
                    if ((expander != null) && (expander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    } else {
                    	// A null result without cancellation is reported as ERROR_EXPANDING.
                    	if (expandedPlaylist != null) {
                    		setStatus(PlaylistStatus.EXPANDED);
                    		AudioService.onPlaylistExpanded(playlist);
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			// Replaced before broadcasting, as in the load path, so receivers read
                			// the expanded playlist.
                			currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                            // Saving comes after the expanded broadcast, so listeners get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            if (saveAfterExpanding) {
                            	savePlaylist(expandedPlaylist, filename);
                            }
                    	} else {
                    		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    		broadcastError(null, playlistId);
                    	}
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
            	// Setting SAVING first keeps onDestroy from cancelling the store; a null
            	// currentPlaylist or filename ends in ERROR_SAVING inside savePlaylist.
            	setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }


    /**
     * Returns the stored playlist only when loading succeeds, is not cancelled and passes the age
     * test; otherwise returns null with status STALE, NOT_FOUND or ERROR_LOADING, or with status
     * unchanged when the store reports cancellation or failure without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        if (playlistStore != null) {
            try {
                // Taken before loading, so the age is measured against when the request started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (( ! playlistStore.isCancelled()) && ( ! playlistStore.hasFailed())) {
                    long age = now - playlistStore.timestamp;
                    // A max age of 0 or less disables the check. With the one-day default, a file
                    // stamped 25 hours earlier has age 90,000,000 ms, above 86,400,000, so it is
                    // STALE; a timestamp in the future gives a negative age and is STALE too.
                    if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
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
     * Wraps the playlist in a new store that replaces playlistStore, writes it and broadcasts
     * PLAYLIST_SAVED on success; a null playlist, a null or empty filename, or an IOException all
     * fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && ! "".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		playlistStore = new Playlist.PlaylistStore(playlist);
    		try {
				playlistStore.save(this, filename);
	    		setStatus(PlaylistStatus.SAVED);
	            Intent localIntent = new Intent();
	            localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
	            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            localIntent.putExtra(EXTRA_FILENAME, filename);
	            broadcaster.sendBroadcast(localIntent);
	            return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * commit writes synchronously, so getStatus called from other components sees the new value as
     * soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever written; the stored value outlives the service, so
     * it shows the last status set even after the service has stopped.
     */
    static PlaylistStatus getStatus(final ContextWrapper ctx) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                retVal = PlaylistStatus.valueOf(prefs
                        .getString(PREF_STATUS, PlaylistStatus.UNKNOWN
                                .name()));
            }
        }
        return retVal;
    }
    
    static boolean isExpanding(final ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
    	final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
    	final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static Intent createLoadIntent(Context context, String filename) {
    	final Intent intent = new Intent(ACTION_LOAD, null, context, Audio496080_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero max age so that the playlist is loaded regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    static void setCurrentPlaylist(Playlist value) {
    	currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(localIntent);
    }

    private static final String PREFS_NAME = "com.mivorio.dev794332.app931159.Audio496080.PlaylistManager";
    // Messages to and from the Service
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    // Messages broadcast from the Service
    private static final String NOTIFICATION_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = NOTIFICATION_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = NOTIFICATION_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_SAVED = NOTIFICATION_PREFIX + "PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_EXPANDED = NOTIFICATION_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = NOTIFICATION_PREFIX + "ERROR";
    // Parameters of request and notification intents
    private static final String EXTRA_PREFIX = "com.mivorio.dev" + "794332" + ".app" + "931159" + ".PlaylistManager" + ".extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PREF_STATUS = "STATUS";

    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used when a load request has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app931159.Audio496080.PlaylistManager.";
	}
}
