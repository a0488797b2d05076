/*
 * Loads a playlist from a file, expands the current playlist from string-array resources, and
 * saves it, running each request in order on the service's worker thread in onHandleIntent. The
 * static currentPlaylist is the shared state: a successful load or expand replaces it, and expand
 * and save read it, so one of those must come before a save. Each step records a PlaylistStatus
 * both in a field and in private shared preferences, which the static getStatus helpers read from
 * any ContextWrapper. Results go out as local broadcasts carrying the file name, playlist id or
 * status name. A cancel intent is handled on the main thread in onStartCommand, where it flags the
 * loader and expander that the worker is using.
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

/**
 * Background processing of Playlists.
 * 
 * Loading, expanding and saving run in the background; results are reported
 * through local broadcasts and the last status is kept in shared preferences.
 */
public class Audio496067_PlaylistManager extends IntentService {

	/**
	 * Replaced by every load and save; the main thread sets its state to CANCELLED from
	 * onStartCommand or onDestroy while the worker uses it, hence volatile.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status;
	/**
	 * Set by a cancel intent; load checks it after its work and expand checks it before starting.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcaster;	
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance, which
	 * IntentService stops once its queue is empty.
	 */
	private static volatile Playlist	currentPlaylist;
	
	
	public Audio496067_PlaylistManager() {
		super("Audio496067_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the preferences keep the last persisted
		// value until setStatus runs.
		status = PlaylistStatus.UNKNOWN;
	}
    
    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While a save is running, the loader is left alone so the file write is not marked
		// cancelled on destroy.
		if ( status != PlaylistStatus.SAVING ) {
			if ( loader != null ) {
				if ( loader.isLoading() || loader.isSaving() ) {
					loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
			}
		} 
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			final String action = intent.getAction();
			// Cancel is acted on here because onHandleIntent takes intents one at a time, so it
			// would only see a cancel after the running job had finished.
			if ( ACTION_CANCEL.equals(action) ) {
				cancelRequested = true;
				if ( loader != null ) {
					loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
				}
				if ( expander != null ) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		// The super call still queues every intent, cancel included, for onHandleIntent, which
		// ignores cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if ( intent != null ) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus( PlaylistStatus.LOADING );
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is 24 h, which is 86,400,000 ms; createLoadIntent
				// passes 0, which turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
				playlist = null;
				if ( fileName != null && !"".equals(fileName) ) {
					playlist = loadPlaylist(fileName, maxAge);
					// A cancel reports CANCELLED_LOADING through the error broadcast and never
					// sends LOADED or NOT_LOADED.
					if ( cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError(fileName, null);
						return;
					} 
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError(fileName,null);
					return;
				}
				// A null playlist leaves whatever status loadPlaylist set (STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING if the loader failed without throwing), and the
				// NOT_LOADED broadcast carries that status name.
				if ( playlist != null ) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static is set before sending, so receivers that call getCurrentPlaylist
					// see the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);	
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					return;	              
				}




			} else if (ACTION_EXPAND.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING );
				playlist = null;
				// Expansion builds on the current playlist; with none, it reports ERROR_EXPANDING
				// with neither file name nor id.
				Playlist base = Audio496067_PlaylistManager.getCurrentPlaylist();
				String id = null;
				if ( base != null ) {
					id = base.id;
					// Missing ids default to 0, so callers must supply all four array resource ids
					// for getStringArray to find them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Example: a file name of "" disables saving whatever the flag says, while a
					// missing name with the flag set still reaches savePlaylist, which then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if ( cancelRequested ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError(null,base.id);
						return;
					} else {
						Resources res = this.getResources();
						if ( res !=  null ) {
							expander = new Playlist.PlaylistExpander(base.id, base.title);
							if ( expander != null ) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expander starts with only id and title, so the remaining
								// metadata is copied from the base playlist before expanding.
								expander.description = base.description; 
								expander.genre = base.genre; 
								expander.author = base.author; 
								expander.imageUrl = base.imageUrl; 
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result so a cancel during expand wins over a built
					// playlist.
					if ( expander != null && expander.isCancelled() )  {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError(null,id);
						return;
					} else if ( playlist != null ) {
						setStatus( PlaylistStatus.EXPANDED );
						// AudioService is told about the base playlist before currentPlaylist is
						// replaced with the expanded one.
						AudioService.onPlaylistExpanded( base );
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						// Saving runs after the EXPANDED broadcast, so receivers see it before
						// SAVED or the save error.
						if ( saveAfterExpanding ) {
							savePlaylist(playlist, fileName);
						}                        
					} else { 
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError(null,id);		
					}     			
				} else { 
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null,null);		
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus( PlaylistStatus.SAVING );
				// Saves whatever playlist is current; with none, or with no file name,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Audio496067_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if  (ACTION_CANCEL.equals(action) ) {
				// Handled in onStartCommand()
			}
		}
		return;
	}   
	
	/**
	 * commit writes synchronously, so another component calling getStatus right afterwards reads
	 * the new value.
	 */
	private void setStatus( PlaylistStatus newStatus ) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev794332.app931159.Audio496067.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if ( editor != null ) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the persisted status, so it works from any component even when this service is not
	 * running; with no stored value it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus( ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev794332.app931159.Audio496067.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null ) {
			if ( prefs.contains(PREF_STATUS) ) {
				status = PlaylistStatus.valueOf(prefs.getString( PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	static boolean isExpanding( ContextWrapper context ) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context ) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The clock is read before load so the age covers the file as it was when loading began.
	 * Example: with a maxAge of 86,400,000 and a timestamp 25 h old, the age is 90,000,000, which
	 * exceeds the limit, so the status becomes STALE and null is returned; a timestamp in the
	 * future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge ) {
		Playlist playlist=null;
		loader = new Playlist.PlaylistStore();
		if ( loader != null ) {
			try {
				long now = System.currentTimeMillis();
				loader.load( this, fileName );
				if ( !loader.isCancelled() && !loader.hasFailed() ) {
					long age = now - loader.timestamp;
					if ( maxAge > 0L && ( age < 0L || age > maxAge ) ) {
						setStatus( PlaylistStatus.STALE );
					} else {
						playlist = loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}
	
	/**
	 * Replaces the loader with a store that wraps the playlist; any rejected argument or
	 * IOException falls through to ERROR_SAVING together with the file name.
	 */
	private void savePlaylist( Playlist playlist, String fileName ) {
		if ( playlist != null && fileName != null && !"".equals(fileName) ) {
			setStatus( PlaylistStatus.SAVING ); 
			loader = new Playlist.PlaylistStore(playlist); 
			try {
				loader.save(this, fileName);
				setStatus( PlaylistStatus.SAVED );
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcaster.sendBroadcast(broadcastIntent);

				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError(fileName, null );
	}
	
	/**
	 * A max age of 0 accepts a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName ) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio496067_PlaylistManager.class);
		intent.putExtra(Audio496067_PlaylistManager.EXTRA_FILENAME, fileName );
		intent.putExtra(Audio496067_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );	
		return intent;
	}
	
	/**
	 * Always carries the current status name; the file name and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError( String fileName, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction(Audio496067_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);	
		intent.putExtra(Audio496067_PlaylistManager.EXTRA_STATUS, status.name());
		if ( fileName != null ) {
			intent.putExtra(Audio496067_PlaylistManager.EXTRA_FILENAME, fileName);
		}
		if ( playlistId != null ) {
			intent.putExtra(Audio496067_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);	
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public static final String ACTION_PREFIX = "com.mivorio.dev794332.app931159.Audio496067.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";


	public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PREF_STATUS = "STATUS";
}
