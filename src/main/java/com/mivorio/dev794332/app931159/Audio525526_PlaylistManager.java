package com.mivorio.dev794332.app931159;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handling LOAD, EXPAND and SAVE intents one at a time on a worker thread, while
 * CANCEL is acted on at once in onStartCommand(). Fields are volatile because they are read on the
 * main thread and written on the worker thread.
 */
public class Audio525526_PlaylistManager extends IntentService {
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// NOTE: broadcastManager is only created in onCreate()
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private static final String ACTION_PREFIX = "com.mivorio.dev794332.app931159.Audio525526.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app931159.PlaylistManager.";
	/**
	 * The preferences file name is the action prefix without its final dot, so it ends in
	 * "PlaylistManager".
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);	// Strip trailing dot from action prefix
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static so the current playlist is available via getCurrentPlaylist() without waiting for onHandleIntent() to be run.
	 */
	private static volatile Playlist currentPlaylist;
	
	public Audio525526_PlaylistManager() {
        super("Audio525526_PlaylistManager");
    }
	
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Create the broadcast manager once the service has a context.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, since every broadcast goes through this manager
		// and would hit a null reference otherwise.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}
	
	/**
	 * Stop loading/expanding if still in progress.
	 */
	@Override
	public void onDestroy() {
		// Stop the playlist if it's running and not attempting to save
		if ( ( this.status != PlaylistStatus.SAVING ) && ( this.loader != null ) && ( this.loader.isLoading() || this.loader.isSaving() ) )
			this.loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
		if ( ( this.expander != null ) && ( this.expander.isPending() || this.expander.isRunning() ) )
			this.expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Handles cancel requests straight away, before any queued intents are handled.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// If have a cancel request then stop the playlist from loading
		if ( intent != null ) {
			final String action = intent.getAction();
			// CANCEL is checked here because onHandleIntent() only runs after earlier queued
			// intents finish, which would be too late to stop them.
			final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
			if ( ACTION_CANCEL.equals( action ) ) {
				// The flag stays set for the rest of this instance's life, so later LOAD and
				// EXPAND intents in the same instance also end as cancelled.
				this.cancelled = true;
				// Stop the playlist 
				if ( this.loader != null )
					this.loader.state = Playlist.PlaylistStore.FileState.CANCELLED;
				if ( this.expander != null )
					this.expander.cancel();
				// Stop the service
				stopSelf();
			}
		}
		// Passing through to the superclass still queues the intent, including CANCEL, which
		// onHandleIntent() then ignores.
		return super.onStartCommand( intent, flags, startId );
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		// Do nothing if no intent supplied
		if ( intent != null ) {
			final String action = intent.getAction();
			// If load playlist action, then load it and generate relevant broadcasts
			final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
			if ( ACTION_LOAD.equals( action ) ) {
				setStatus( PlaylistStatus.LOADING );
				// Extract extras from intent or use defaults
				final String filename = intent.getStringExtra( EXTRA_PREFIX + "extra.FILENAME" );
				// Defaults to one day (86400000 ms) when the extra is absent. A value of 0 or less
				// disables the age check in loadPlaylist().
				final long maxAgeMillisecs = intent.getLongExtra( EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L );
				// Load playlist
				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING and never creates a
				// loader.
				if ( ( filename != null ) && ( ! "".equals( filename ) ) )
					playlist = loadPlaylist( filename, maxAgeMillisecs );
				else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				// Do nothing if playlist load was cancelled
				if ( this.cancelled || ( this.loader != null && this.loader.isCancelled() ) || ( this.expander != null && this.expander.isCancelled() ) ) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				// If managed to load playlist, then store it
				if ( playlist != null ) {
		    		// Send broadcast
					final Intent completedIntent = new Intent();
					final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
					completedIntent.setAction( PLAYLIST_LOADED_ACTION );
		    		completedIntent.addCategory( Intent.CATEGORY_DEFAULT );
		    		// The static playlist is replaced before the broadcast, so receivers
		    		// calling getCurrentPlaylist() see the new one.
		    		currentPlaylist = playlist;
		    		completedIntent.putExtra( EXTRA_PREFIX + "extra.FILENAME", filename );
		    		completedIntent.putExtra( EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id );
		    		this.broadcastManager.sendBroadcast( completedIntent );
				}
				// Otherwise not found or got an error so broadcast that data not available
				else {
					final Intent notFoundIntent = new Intent();
					final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
					notFoundIntent.setAction( PLAYLIST_NOT_LOADED_ACTION );
					notFoundIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					notFoundIntent.putExtra( EXTRA_PREFIX + "extra.STATUS", this.status.name() );
					notFoundIntent.putExtra( EXTRA_PREFIX + "extra.FILENAME", filename );
					this.broadcastManager.sendBroadcast( notFoundIntent );
				}
			}

			// If expand playlist action, then expand it and save if requested
			final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
			if ( ACTION_EXPAND.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// Extract playlist resources from intent or use defaults
				final Playlist originalPlaylist = currentPlaylist;
				// Nothing to expand without a current playlist
				if ( originalPlaylist == null ) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				// The id is taken up front so the cancel and error broadcasts below can report it.
				final String playlistId = originalPlaylist.id;
				// A resource id of 0 is the default when an extra is missing. getStringArray()
				// throws Resources.NotFoundException for an id it cannot find.
				final int filesResId = intent.getIntExtra( EXTRA_PREFIX + "extra.FILES_RES_ID", 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_PREFIX + "extra.TITLES_RES_ID", 0 );
				final int descriptionsResId = intent.getIntExtra( EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0 );
				final int trackTypesResId = intent.getIntExtra( EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0 );
				// Only save if have a filename and flag set to do such
				final String filename = intent.getStringExtra( EXTRA_PREFIX + "extra.FILENAME" );
				// A null filename passes this test. savePlaylist() then rejects it and broadcasts
				// ERROR_SAVING.
				final boolean shouldSave = ( ! "".equals( filename ) ) && intent.getBooleanExtra( EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false );
				// Expand playlist
				Playlist playlist = null;
				// A cancel that came before this intent ends it here, with its one error broadcast.
				if ( this.cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, originalPlaylist.id );
					return;
				}
				else {
					final Resources res = getResources();
					if ( res != null ) {
						this.expander = new Playlist.PlaylistExpander( originalPlaylist.id, originalPlaylist.title );
						if ( expander != null ) {
							// Load resources for playlist
							final String[] files = res.getStringArray( filesResId );
							final String[] titles = res.getStringArray( titlesResId );
							final String[] descriptions = res.getStringArray( descriptionsResId );
							final String[] trackTypes = res.getStringArray( trackTypesResId );
							// Copy settings from the original playlist
							this.expander.baseUrl = originalPlaylist.baseUrl;
							this.expander.imageUrl = originalPlaylist.imageUrl;
							this.expander.author = originalPlaylist.author;
							this.expander.genre = originalPlaylist.genre;
							// Expand playlist
							playlist = this.expander.expand( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
				// Do nothing if playlist expand was cancelled
				if ( ( this.expander != null ) && this.expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
					return;
				}
				// If managed to expand playlist then generate relevant broadcast and save if want to
				if ( playlist != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					// The original playlist, not the expanded one, is passed here.
					AudioService.onPlaylistExpanded( originalPlaylist );
		    		// Send broadcast
    				final Intent completedIntent = new Intent();
    				final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		    		completedIntent.setAction( PLAYLIST_EXPANDED_ACTION );
		    		completedIntent.addCategory( Intent.CATEGORY_DEFAULT );
		    		// Replaced before the optional save, so a later SAVE intent writes the
		    		// expanded playlist.
		    		currentPlaylist = playlist;
		    		completedIntent.putExtra( EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id );
		    		this.broadcastManager.sendBroadcast( completedIntent );
    				// Save playlist if requested
		    		if ( shouldSave )
		    			savePlaylist( playlist, filename );
				}
				// If not have a playlist then generate broadcast about it
				else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}

			// If save playlist action, then save it
			final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
			if ( ACTION_SAVE.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				// Get playlist to save and filename to save it to
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra( EXTRA_PREFIX + "extra.FILENAME" );
				// Try and save it
				savePlaylist( playlist, filename );
			}

			// Cancel requests are handled in onStartCommand()
			final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
			if ( ACTION_CANCEL.equals( action ) ) {
			}
			
		}
	}
	
	/**
	 * Load previously saved playlist.
	 * @param filename		Name of file to load from
	 * @param maxAgeMillisecs	Maximum age in milliseconds
	 * @return				Loaded playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Load the playlist to memory
		this.loader = new Playlist.PlaylistStore();
		if ( this.loader != null ) {
			try {
		        // The time is taken before load(), so the load's own duration does not count
		        // toward the age.
		        long now = System.currentTimeMillis();
				this.loader.load( this, filename );
				// If loading wasn't cancelled and didn't fail, check its age
				if ( ( ! this.loader.isCancelled() ) && ( ! this.loader.hasFailed() ) ) {
					long ageMillisecs = now - this.loader.timestamp;
					// A negative age means the saved time is in the future, and that is treated as
					// stale too. Example: with maxAge 86400000, a file saved 90000000 ms ago is
					// STALE.
					if ( ( maxAgeMillisecs > 0 ) && ( ( ageMillisecs < 0 ) || ( ageMillisecs > maxAgeMillisecs ) ) )
						setStatus( PlaylistStatus.STALE );
					else {
						// If it's not too old, then we've got the playlist
						playlist = this.loader.getPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( playlist );
					}
				} 
			}
			// Deal with file not found or got an error loading
			catch (FileNotFoundException fnfe) {
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		// Null unless the playlist was fresh, meaning it was stale, missing, failed or cancelled.
		return playlist;
	}
	
	/**
	 * Save playlist to file.
	 * @param filename		File to save to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ( ( playlist != null ) && ( filename != null ) && ( ! "".equals( filename ) ) ) {
			setStatus( PlaylistStatus.SAVING );
			// Create playlist store attached to the playlist
			this.loader = new Playlist.PlaylistStore( playlist );
			// Save the playlist to the file
			try {
				this.loader.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				// Send broadcast
	    		final Intent completedIntent = new Intent();
	    		final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	    		completedIntent.setAction( PLAYLIST_SAVED_ACTION );
	    		completedIntent.addCategory( Intent.CATEGORY_DEFAULT );
	    		completedIntent.putExtra( EXTRA_PREFIX + "extra.FILENAME", filename );
	    		this.broadcastManager.sendBroadcast( completedIntent );
	    		// Returning here skips the ERROR_SAVING status set below, which covers both
	    		// invalid input and IOException.
	    		return;
			}
			// Deal with IO error saving file
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}
	
	/**
	 * Set current status and store it into shared preferences.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		// The status is stored so other components can read it through getStatus() without binding
		// to the service.
		final SharedPreferences sharedPrefs = getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
		if ( sharedPrefs != null ) {
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if ( editor != null ) {
				editor.putString( STATUS_KEY, newStatus.name() );
				// commit() writes synchronously, so the stored status is current before the next
				// step or broadcast.
				editor.commit();
			}
		}
	}
	
	/**
	 * Read the last stored status from shared preferences.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs = context.getSharedPreferences( SHARED_PREFS_NAME, MODE_PRIVATE );
		if ( ( sharedPrefs != null ) && sharedPrefs.contains( STATUS_KEY ) )
			storedStatus = PlaylistStatus.valueOf( sharedPrefs.getString( STATUS_KEY, PlaylistStatus.UNKNOWN.name() ) );
		return storedStatus;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.LOADING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.SAVING ) || ( status == PlaylistStatus.EXPANDING );
	}
	
	static Intent createLoadIntent(final Context context, final String filename) {
		final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
		final Intent intent = new Intent( ACTION_LOAD, null, context, Audio525526_PlaylistManager.class );
		intent.putExtra( EXTRA_PREFIX + "extra.FILENAME", filename );
		// A max age of 0 turns off the staleness check, so any saved copy is accepted.
		intent.putExtra( EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L );
		return intent;
	}
	
	/**
	 * Broadcast error with the latest status and, if given, the filename and playlist id.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent errorIntent = new Intent();
		final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
		errorIntent.setAction( ERROR_ACTION );
		errorIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// Reads the status field, so callers set the failure status before calling this.
		errorIntent.putExtra( EXTRA_PREFIX + "extra.STATUS", this.status.name() );
		if ( filename != null )
			errorIntent.putExtra( EXTRA_PREFIX + "extra.FILENAME", filename );
		if ( playlistId != null )
			errorIntent.putExtra( EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId );
		this.broadcastManager.sendBroadcast( errorIntent );
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
