/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers start it with an ACTION_* intent and its
 * extras. onHandleIntent then calls loadPlaylist or savePlaylist, or it expands the static
 * currentPlaylist from string-array resources. Each step records its PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static getStatus helpers can read
 * progress from any context. ACTION_CANCEL is handled on the main thread in onStartCommand. It
 * flags the cancelled field and the live store or expander, and the worker thread checks these
 * around its steps.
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

public class Audio520075_PlaylistManager extends IntentService
{
   public Audio520075_PlaylistManager()
   {
      super("Audio520075_PlaylistManager");
   }

   /**
    * Shared prefix of the ACTION_* and BROADCAST_* names. The EXTRA_* keys use a shorter prefix
    * without the Audio520075 segment, so they cannot be built from this value.
    */
   public static String getActionPrefix()
   {
      return "com.mivorio.dev794332.app931159.Audio520075.PlaylistManager.";
   }

   public static final String ACTION_LOAD = "com.mivorio.dev794332.app931159.Audio520075.PlaylistManager." + "action.LOAD";
   public static final String ACTION_EXPAND = "com.mivorio.dev794332.app931159.Audio520075.PlaylistManager." + "action.EXPAND";
   public static final String ACTION_SAVE = "com.mivorio.dev794332.app931159.Audio520075.PlaylistManager." + "action.SAVE";
   public static final String ACTION_CANCEL = "com.mivorio.dev794332.app931159.Audio520075.PlaylistManager." + "action.CANCEL";

   public static final String EXTRA_FILENAME = "com.mivorio.dev794332.app931159.PlaylistManager." + "extra.FILENAME";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app931159.PlaylistManager." + "extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app931159.PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager." + "extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager." + "extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app931159.PlaylistManager." + "extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_STATUS = "com.mivorio.dev794332.app931159.PlaylistManager." + "extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app931159.PlaylistManager." + "extra.PLAYLIST_ID";

   public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev794332.app931159.Audio520075.PlaylistManager." + "broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev794332.app931159.Audio520075.PlaylistManager." + "broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev794332.app931159.Audio520075.PlaylistManager." + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev794332.app931159.Audio520075.PlaylistManager." + "broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = "com.mivorio.dev794332.app931159.Audio520075.PlaylistManager." + "broadcast.ERROR";

   /**
    * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness check
    * in loadPlaylist, so any readable file comes back as FRESH; leaving the extra out gives the
    * one-day default instead.
    */
   static Intent createLoadIntent(final Context context, final String filename)
   {
      final Intent intent = new Intent(ACTION_LOAD, null, context, Audio520075_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
      return intent;
   }

   /**
    * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
    * broadcastError copies it into EXTRA_STATUS, so setStatus must run before each error
    * broadcast.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * The store for the load or save under way, kept so that cancel and onDestroy on the main
    * thread can set its state to CANCELLED.
    */
   private volatile Playlist.PlaylistStore playlistStore;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Set by ACTION_CANCEL. Load and expand check it to report a CANCELLED_* status instead of a
    * result.
    */
   private volatile boolean cancelled;
   /**
    * Static, so the playlist outlives each service instance. LOAD and EXPAND store their result
    * here, EXPAND reads it as the template, and SAVE writes it out.
    */
   private static volatile Playlist currentPlaylist;
   private LocalBroadcastManager localBroadcastManager;

   /**
    * Lets other classes supply the playlist that a later EXPAND or SAVE will use.
    */
   static void setCurrentPlaylist(final Playlist playlist)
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

      // Obtained here because broadcasts are sent from onHandleIntent, which runs only after
      // onCreate.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A save that is running is left to finish, because playlistStore then holds the store being
      // written.
      if (status != PlaylistStatus.SAVING
         && playlistStore != null
         && (playlistStore.isLoading() || playlistStore.isSaving()))
      {
         playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
      }

      // Only a pending or running expansion is cancelled; a finished one is left as it is.
      if (expander != null
         && (expander.isPending()
            || expander.isRunning()))
      {
         expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // Runs on the main thread as soon as the intent arrives. onHandleIntent would see the cancel
      // only after the queued work ahead of it, so the volatile flags are how the worker thread
      // notices it.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;

         if (playlistStore != null)
         {
            playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
         }

         if (expander != null)
         {
            expander.cancel();
         }

         stopSelf();
      }

      // The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            Playlist playlist = null;

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of 86,400,000 ms applies only when the extra is missing;
            // createLoadIntent always sets 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l * 3600l * 1000l);    // one day

            if (filename != null && !"".equals(filename))
            {
               playlist = loadPlaylist(filename, maxAgeMillisecs);

               // Cancellation is checked first, whichever of the three sources set it, so a
               // playlist read before the cancel arrived is dropped rather than published.
               if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else if (playlist != null)
               {
                  final Intent completeIntent = new Intent();
                  completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                  completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // currentPlaylist is set before the broadcast goes out, so a receiver calling
                  // getCurrentPlaylist finds the new playlist.
                  currentPlaylist = playlist;
                  completeIntent.putExtra(EXTRA_FILENAME, filename);
                  completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  localBroadcastManager.sendBroadcast(completeIntent);
               }
               else
               {
                  final Intent completeIntent = new Intent();
                  completeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                  // ERROR_LOADING, so receivers learn why no playlist came back.
                  completeIntent.putExtra(EXTRA_STATUS, status.name());
                  completeIntent.putExtra(EXTRA_FILENAME, filename);
                  localBroadcastManager.sendBroadcast(completeIntent);
               }
            }
            else
            {
               // A null or empty filename never reaches the store.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Read once into a local, because this method replaces the static field on success and
            // setCurrentPlaylist can also change it.
            final Playlist template = currentPlaylist;
            String templateId = null;

            if (template != null)
            {
               templateId = template.id;

               // Each resource ID defaults to 0 when its extra is missing. All four arrays are
               // read before expand runs.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // A null filename passes this test, since only "" is ruled out; savePlaylist then
               // turns it into ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // A cancel that arrived before expansion starts ends the request at once, without
               // building an expander.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, template.id);
                  return;
               }
               else
               {
                  final Resources resources = getResources();
                  if (resources != null)
                  {
                     expander = new Playlist.PlaylistExpander(template.id, template.title);

                     if (expander != null)
                     {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // The template's artist, image URL, album and genre are copied onto the
                        // expander; only the track lists come from resources.
                        expander.artist = template.artist;
                        expander.imageUrl = template.imageUrl;
                        expander.album = template.album;
                        expander.genre = template.genre;

                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Checked after expand returns, because a cancel can arrive midway. A cancelled
               // expansion is not published even if build returned a playlist.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, templateId);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is given the template, not the expanded playlist, and it is
                  // called before currentPlaylist is replaced.
                  AudioService.onPlaylistExpanded(template);

                  final Intent completeIntent = new Intent();
                  completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  localBroadcastManager.sendBroadcast(completeIntent);

                  // Saving runs in the same worker call after the EXPANDED broadcast, so status
                  // then moves on to SAVING and ends at SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, templateId);
               }
            }
            else
            {
               // With no template, templateId is still null, so the error broadcast carries only
               // the status.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, templateId);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);

            // SAVE writes whatever currentPlaylist holds when the request reaches the worker;
            // savePlaylist turns null into ERROR_SAVING.
            final Playlist playlist = currentPlaylist;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Returns the stored playlist only when it loads and is fresh enough; otherwise it returns
    * null, and status gives the reason. If the store ends cancelled or failed without throwing,
    * status stays LOADING and the caller's cancellation check decides the outcome.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
   {
      Playlist playlist = null;

      // Stored in the field before load starts, so a cancel that arrives during the read can reach
      // it.
      playlistStore = new Playlist.PlaylistStore();

      if (playlistStore != null)
      {
         try
         {
            // Taken before the read, so time spent loading does not add to the file's age.
            final long nowMillisecs = System.currentTimeMillis();

            playlistStore.load(this, filename);

            if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
            {
               final long ageMillisecs = nowMillisecs - playlistStore.timestamp;

               // A max age of 0 or less skips the check. Example: a max of 86,400,000 and a
               // timestamp two days old give an age of 172,800,000, which is over the limit, so
               // STALE. A timestamp in the future gives a negative age and is also STALE.
               if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = playlistStore.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the playlist here, before the caller stores it in
                  // currentPlaylist.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         }
         catch (final FileNotFoundException e)
         {
            // FileNotFoundException has to be caught before IOException, its superclass; in the
            // other order this handler would be unreachable and fail to compile.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (final IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Moves status to SAVING, then to SAVED with BROADCAST_PLAYLIST_SAVED or to ERROR_SAVING with
    * an error broadcast. A null playlist, or a null or empty filename, fails without touching
    * storage.
    */
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         // Set again because EXPAND calls this directly while status is EXPANDED.
         setStatus(PlaylistStatus.SAVING);

         // Kept in playlistStore so that cancel and onDestroy can reach the store while it saves.
         playlistStore = new Playlist.PlaylistStore(playlist);
         if (playlistStore != null)
         {
            try
            {
               playlistStore.save(this, filename);
               // Reached only if save returned without throwing.
               setStatus(PlaylistStatus.SAVED);

               final Intent completeIntent = new Intent();
               completeIntent.setAction(BROADCAST_PLAYLIST_SAVED);
               completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
               completeIntent.putExtra(EXTRA_FILENAME, filename);
               localBroadcastManager.sendBroadcast(completeIntent);
            }
            catch (final IOException e)
            {
               e.printStackTrace();

               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   private void setStatus(final PlaylistStatus newStatus)
   {
      // The field is set first, so a broadcastError right after sees the new value.
      status = newStatus;

      final SharedPreferences managerPrefs = getSharedPreferences("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager", Context.MODE_PRIVATE);
      if (managerPrefs != null)
      {
         final SharedPreferences.Editor managerPrefsEditor = managerPrefs.edit();
         if (managerPrefsEditor != null)
         {
            managerPrefsEditor.putString("STATUS", newStatus.name());
            // commit writes synchronously, so getStatus called from another component after this
            // returns reads the new value.
            managerPrefsEditor.commit();
         }
      }
   }

   /**
    * Every failure and cancellation goes out as BROADCAST_ERROR, with EXTRA_STATUS holding the
    * status just set. Filename and playlist ID are added only when not null, so receivers must
    * allow for either to be absent.
    */
   private void broadcastError(final String filename, final String playlistId)
   {
      final Intent errorIntent = new Intent();
      errorIntent.setAction(BROADCAST_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }

      localBroadcastManager.sendBroadcast(errorIntent);
   }

   /**
    * Reads the stored status rather than the field, so it works without a service instance;
    * returns UNKNOWN if no status was ever stored.
    */
   static PlaylistStatus getStatus(final ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      final SharedPreferences managerPrefs = context.getSharedPreferences("com.mivorio.dev794332.app931159.Audio520075.PlaylistManager", Context.MODE_PRIVATE);
      if (managerPrefs != null)
      {
         final String key = "STATUS";

         if (managerPrefs.contains(key))
         {
            status = PlaylistStatus.valueOf(managerPrefs.getString(key, PlaylistStatus.UNKNOWN.name()));
         }
      }

      return status;
   }

   static boolean isExpanding(final ContextWrapper context)
   {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }

   /**
    * True only while a step is in progress. A finished status such as FRESH, EXPANDED or SAVED
    * gives false.
    */
   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   /**
    * After an EXPAND with save, this stays true through EXPANDING and SAVING, but is false for the
    * EXPANDED status in between.
    */
   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }
}
