/*
 * Loads, expands and saves a playlist on this IntentService's worker thread, and keeps the result
 * in a static volatile field that getCurrentPlaylist exposes. onHandleIntent dispatches on the
 * action: LOAD reads a file through Playlist.PlaylistStore and checks its age, EXPAND builds a new
 * playlist from four string-array resources through Playlist.PlaylistExpander and may save it, and
 * SAVE writes the current playlist. Every status change goes both to a field and to
 * SharedPreferences, so other components can poll it through the static getStatus helpers. Results
 * are sent as local broadcasts. CANCEL is acted on in onStartCommand on the main thread, where it
 * marks the live store and expander cancelled.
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

public class Audio530019_PlaylistManager extends IntentService {

  /**
   * Returns the prefix shared by this service's action and broadcast names; the extras use a
   * different prefix.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.";
  }

  /**
   * Static and volatile so that a playlist set on the worker thread is seen by other threads
   * calling getCurrentPlaylist, and it outlives each service instance.
   */
  private static volatile Playlist currentPlaylist = null;

  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio530019_PlaylistManager.currentPlaylist = currentPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

    /**
     * In-memory copy of the last status. broadcastError and the PLAYLIST_NOT_LOADED broadcast read
     * it, so setStatus must run before they do.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     * Nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The store and expander of the operation in progress are kept in fields so that CANCEL and
     * onDestroy can reach them from the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

  public Audio530019_PlaylistManager() {
    super("Audio530019_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because onHandleIntent only runs after onCreate, so every broadcast below finds
    // it set.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
      // An in-flight load or save is cancelled unless the status is SAVING, so a save that is
      // writing is left to finish.
      if ((status != PlaylistStatus.SAVING)
              && (playlistStore != null)
              && (playlistStore.isLoading() || playlistStore.isSaving())) {
          playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
      }

      if ((playlistExpander != null) && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        playlistExpander.cancel();
      }

    super.onDestroy();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // at once instead of waiting behind the current job. The intent is still passed to super, so
    // it is also queued and reaches onHandleIntent, where it does nothing.
    if ((intent != null)
            && ("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      cancelled = true;

        if (playlistStore != null) {
            playlistStore.state = Playlist.PlaylistStore.FileState.CANCELLED;
        }

        if (playlistExpander != null) {
            playlistExpander.cancel();
        }

        stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME");
        // The default maximum age is 24*60*60*1000 = 86,400,000 ms, one day. createLoadIntent
        // passes 0, which turns the age check in loadPlaylist off.
        final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
        Playlist playlist = null;
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
            playlist = loadPlaylist(filename, maxAgeMillisecs);
            // Checked after loading: if any cancel flag is set, the result is dropped even when a
            // playlist was loaded, and the current playlist is not replaced.
            if ((cancelled)
                    || ((playlistStore != null) && (playlistStore.isCancelled()))
                    || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // Set before the broadcast goes out, so receivers that call getCurrentPlaylist get
                // the new playlist.
                setCurrentPlaylist(playlist);

              broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
                broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
          }
          else {

              // The status extra tells why no playlist came back: STALE, NOT_FOUND or
              // ERROR_LOADING. It is still LOADING when the store reported failure without
              // throwing.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
              broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      }
      else if ("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.action.EXPAND".equals(action)) {
          Playlist playlist = null;
          Playlist playlistToExpand = null;

          setStatus(PlaylistStatus.EXPANDING);
          // EXPAND works only on the current playlist, so a LOAD or setCurrentPlaylist must come
          // first; otherwise it ends in ERROR_EXPANDING with no ids in the error broadcast.
          playlistToExpand = getCurrentPlaylist();
          if (playlistToExpand != null) {

              String playlistId = playlistToExpand.id;

              int filesResId = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILES_RES_ID", 0);
              int titlesResId = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TITLES_RES_ID", 0);
              int descriptionsResId = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
              int trackTypesResId = intent.getIntExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
              String filename = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME");

              // An empty filename turns saving off here. A null filename passes this test but is
              // then rejected by savePlaylist with ERROR_SAVING.
              boolean saveAfterExpanding = (!"".equals(filename))
                      && intent.getBooleanExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

              if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistToExpand.id);
                  return;
              } else {
                  Resources res = getResources();
                  if (res != null) {
                      // Stored in the field before expanding, so a CANCEL that arrives during
                      // expand can reach it.
                      playlistExpander = new Playlist.PlaylistExpander(
                              playlistToExpand.id,
                              playlistToExpand.title);

                      if (playlistExpander != null) {
                          String[] files = res.getStringArray(filesResId);
                          String[] titles = res.getStringArray(titlesResId);
                          String[] descriptions = res.getStringArray(descriptionsResId);
                          String[] trackTypes = res.getStringArray(trackTypesResId);

                          // Copies the album-level details so the expanded playlist keeps them.
                          playlistExpander.artist = playlistToExpand.artist;
                          playlistExpander.imageUrl = playlistToExpand.imageUrl;
                          playlistExpander.album = playlistToExpand.album;
                          playlistExpander.genre = playlistToExpand.genre;

                          playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                      }
                  }
              }

              // Cancellation is checked before the result, so a cancelled expansion discards
              // whatever expand built.
              if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
              } else if (playlist != null) {
                  setStatus(PlaylistStatus.EXPANDED);

                  // AudioService is told about the playlist that existed before expansion, before
                  // the current playlist is replaced.
                  AudioService.onPlaylistExpanded(playlistToExpand);

                  Intent broadcastIntent = new Intent();
                  broadcastIntent.setAction("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                  setCurrentPlaylist(playlist);

                  broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcaster.sendBroadcast(broadcastIntent);

                  // Saving runs on the same worker thread after the EXPANDED broadcast, so
                  // receivers may see PLAYLIST_SAVED or ERROR afterwards.
                  if (saveAfterExpanding) {
                      savePlaylist(playlist, filename);
                  }
              } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
              }
          } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, null);
          }
      }
      else if ("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME");
        // savePlaylist handles a null current playlist by reporting ERROR_SAVING.
        final Playlist playlistToSave = getCurrentPlaylist();
        savePlaylist(playlistToSave, filename);
      }
        else if ("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.action.CANCEL".equals(action)) {
         //Nothing to do
        }
    }
  }

  /**
   * Returns a playlist only when the load was neither cancelled nor failed and the file is fresh
   * enough. Otherwise it returns null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    playlistStore = new Playlist.PlaylistStore();
    if (playlistStore != null) {
      try {
        // The time is taken before loading, so the age is measured from when the request started.
        long currentTime = System.currentTimeMillis();
        playlistStore.load(this, filename);

          // On cancel or failure the status stays LOADING; the caller's cancel check then reports
          // the cancellation.
          if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
          }
          else {
          // Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before now give fileAge
          // 90,000,000 > maxAge, so the file is STALE. A timestamp in the future gives a negative
          // age and is also STALE. A maxAge of 0 or less skips the test.
          long fileAge = currentTime - playlistStore.timestamp;
          if (maxAgeMillisecs > 0l && (fileAge < 0l || fileAge > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = playlistStore.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
        catch (FileNotFoundException ex) {
          setStatus(PlaylistStatus.NOT_FOUND);
        }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // A null or empty filename, or a null playlist, is reported through an ERROR broadcast with
    // the status ERROR_SAVING.
    if ((playlist == null) || (filename == null) || ("".equals(filename))) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);

    // Stored in the field so that onDestroy can see isSaving; it leaves the save alone because the
    // status is SAVING.
    playlistStore = new Playlist.PlaylistStore(playlist);
    if (playlistStore == null) {
      return;
    }
    else {
      try {
        playlistStore.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);

      }
      catch (IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * commit writes synchronously, so a getStatus call from another component right afterwards reads
   * the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the name that setStatus wrote, and returns UNKNOWN when none has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * These helpers use the stored status, so callers can check progress without binding to the
   * service.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * The maximum age is set to 0, so a load started through this intent accepts a file of any age.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent serviceIntent = new Intent(
            "com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.action.LOAD",
            null,
            context,
            Audio530019_PlaylistManager.class);
    serviceIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
    serviceIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return serviceIntent;
  }

    /**
     * The error broadcast always carries the current status name. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.mivorio.dev794332.app931159.Audio530019.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra("com.mivorio.dev794332.app931159.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }
}
