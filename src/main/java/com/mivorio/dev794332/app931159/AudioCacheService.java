package com.mivorio.dev794332.app931159;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads remote tracks into the app's files dir, one at a time on a background thread, and keeps a CacheItem
 * for each track uri. Screens send the DOWNLOAD and DELETE intents, or bind it (onBind gives a ServiceBinder) and
 * call it. The entries are saved as JSON in the index file that selectFile names and in the screen's file that
 * loadIfAvailable reads.
 */
public class AudioCacheService extends Service {
    private static final String TAG = "AudioCacheService";
    public static final String ACTION_DOWNLOAD = "com.mivorio.dev794332.app931159.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.mivorio.dev794332.app931159.AudioCache.action.DELETE";
    public static final String EXTRA_FROM_URI = "com.mivorio.dev794332.app931159.extra.FROM_URI";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev794332.app931159.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev794332.app931159.extra.AUTOPLAY_INTENT";

    /**
     * items and downloads are guarded by the service's monitor.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private final Map<String, Download> downloads = new HashMap<String, Download>();
    /**
     * A single worker runs downloads one at a time, in the order they were queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private String indexFileName = "audio_cache.dat";
    private String screenFileName;

    @Override
    public void onCreate() {
        super.onCreate();
        load(indexFileName, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_DOWNLOAD.equals(intent.getAction())) {
                startDownload(uri, false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                        (PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            } else if (ACTION_DELETE.equals(intent.getAction())) {
                delete(uri);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public void onDestroy() {
        // Each download is cancelled under the lock. shutdownNow then interrupts the worker and
        // drops queued runs.
        synchronized (this) {
            for (Download download : downloads.values()) {
                download.cancel();
            }
        }
        executor.shutdownNow();
        super.onDestroy();
    }

    /** Selects the shared index file and reads its entries in place of the ones held. */
    public synchronized void selectFile(String fileName) {
        indexFileName = fileName;
        // Clearing first drops the entries the new file lacks; when the file does not exist, items
        // stays empty.
        items.clear();
        load(fileName, true);
    }

    /** Reads the screen's file, when it exists, for the tracks the index does not hold; later saves write it too. */
    public synchronized void loadIfAvailable(String fileName) {
        screenFileName = fileName;
        load(fileName, false);
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getCacheItem(String uri) {
        return items.get(uri);
    }

    public synchronized void setAutoplay(String uri, boolean autoplay) {
        item(uri).autoplay = autoplay;
        save();
    }

    public synchronized void setStatus(String uri, CacheItem.CacheStatus status) {
        item(uri).status = status;
        save();
    }

    /** Sets the saved play position (ms) of the track; the screens reset it with 0. */
    public synchronized void setProgress(String uri, int position) {
        item(uri).position = position;
        save();
    }

    /** Maps a CacheItem's fileName to its absolute path. */
    public String getPath(String fileName) {
        // This method uses only getFilesDir, so it needs no lock.
        return new File(getFilesDir(), fileName).getPath();
    }

    public void download(String uri) {
        startDownload(uri, false, false, null);
    }

    /**
     * Queues the download of uri; with autoplay, autoplayIntent is sent once the file is in place. A request for
     * a track already queued or downloading only takes over the autoplay part. The callers always pass false as
     * the second flag and say nothing of it, so it is not used.
     */
    public synchronized void startDownload(String uri, boolean unused, boolean autoplay, PendingIntent autoplayIntent) {
        CacheItem item = item(uri);
        item.autoplay = autoplay;
        Download download = downloads.get(uri);
        if (download == null) {
            download = new Download(uri);
            downloads.put(uri, download);
            // Status and fileName are set only for a new download, so a repeated request does not
            // reset a running one.
            item.status = CacheItem.CacheStatus.QUEUED;
            item.fileName = fileNameFor(uri);
            executor.execute(download);
        }
        // A later request replaces the autoplay intent of a running download; without autoplay,
        // none is sent.
        download.autoplayIntent = autoplay ? autoplayIntent : null;
        save();
    }

    public synchronized void cancelDownload(String uri) {
        Download download = downloads.remove(uri);
        if (download != null) {
            download.cancel();
            // The entry stays with its fileName; only the status returns to NONE.
            item(uri).status = CacheItem.CacheStatus.NONE;
            save();
        }
    }

    /** Cancels a download of the track, deletes its file and drops its entry. */
    public synchronized void delete(String uri) {
        cancelDownload(uri);
        CacheItem item = items.remove(uri);
        if (item != null && item.fileName != null) {
            new File(getPath(item.fileName)).delete();
        }
        save();
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    private static String fileNameFor(String uri) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
        // The name is the hex uri hashCode plus any extension. A hashCode of 0x1a2b with extension
        // "mp3" gives "audio_1a2b.mp3"; with no extension the dot is left out.
        return "audio_" + Integer.toHexString(uri.hashCode()) + (extension.isEmpty() ? "" : "." + extension);
    }

    private void load(String fileName, boolean replace) {
        if (!getFileStreamPath(fileName).exists()) {
            return;
        }
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(fileName), "UTF-8"));
            JSONObject json;
            try {
                json = new JSONObject(reader.readLine());
            } finally {
                reader.close();
            }
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String uri = keys.next();
                JSONObject entry = json.getJSONObject(uri);
                // With replace, file entries overwrite held ones. Without it, entries the index
                // already holds win.
                if (replace || !items.containsKey(uri)) {
                    CacheItem item = new CacheItem();
                    // An unknown status name throws IllegalArgumentException, caught below.
                    // Entries already put before that entry stay in items.
                    item.status = CacheItem.CacheStatus.valueOf(entry.optString("status", "NONE"));
                    item.autoplay = entry.optBoolean("autoplay");
                    item.fileName = entry.optString("fileName", null);
                    item.position = entry.optInt("position");
                    items.put(uri, item);
                }
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.w(TAG, "Unreadable cache file " + fileName, e);
        }
    }

    private void save() {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem item = e.getValue();
                json.put(e.getKey(), new JSONObject().put("status", item.status.name()).put("autoplay", item.autoplay)
                        .put("fileName", item.fileName).put("position", item.position));
            }
            byte[] data = json.toString().getBytes("UTF-8");
            // The same JSON goes to the index file and, once loadIfAvailable has named one, to the
            // screen's file.
            for (String fileName : new String[] { indexFileName, screenFileName }) {
                if (fileName != null) {
                    OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                }
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Cache index not saved", e);
        }
    }

    private class Download implements Runnable {
        final String uri;
        /**
         * autoplayIntent is read and written only under the service lock.
         */
        PendingIntent autoplayIntent;
        /**
         * These fields are volatile because cancel() is called on another thread than run().
         */
        volatile boolean cancelled;
        volatile HttpURLConnection connection;

        Download(String uri) {
            this.uri = uri;
        }

        /** Stops the loop and closes the connection, so a stalled read ends too. */
        void cancel() {
            cancelled = true;
            // Reading the volatile once avoids a null between the check and the disconnect.
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            File file;
            // The cancelled check, the DOWNLOADING status and the read of item.fileName happen
            // under the service lock, so a delete or cancel cannot slip in between them.
            synchronized (AudioCacheService.this) {
                if (cancelled) {
                    return;
                }
                CacheItem item = item(uri);
                item.status = CacheItem.CacheStatus.DOWNLOADING;
                file = new File(getPath(item.fileName));
                save();
            }
            // The file gets its name only when complete, so a part file never counts as cached.
            File part = new File(file.getPath() + ".part");
            boolean done = false;
            try {
                connection = (HttpURLConnection) new URL(uri).openConnection();
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(part);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // Cancellation is checked before each read of up to 8192 bytes; a read blocked
                    // inside in.read ends only when cancel() disconnects.
                    while (!cancelled && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The rename happens only after a complete, uncancelled read, so a cancelled
                // download never leaves a file under the final name.
                done = !cancelled && part.renameTo(file);
            } catch (IOException | RuntimeException e) {
                // A connection that cancel() closes may fail either way.
                if (!cancelled) {
                    Log.w(TAG, "Download failed: " + uri, e);
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                // This always runs; after a successful rename the part file no longer exists under
                // that name.
                part.delete();
            }
            PendingIntent send = null;
            synchronized (AudioCacheService.this) {
                // Only the run that was not cancelled may finish the entry. cancelDownload has
                // already removed this Download and set NONE, and a new startDownload for the same
                // uri may have put another Download in the map, which this one must not remove or
                // overwrite.
                if (!cancelled) {
                    downloads.remove(uri);
                    item(uri).status = done ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.NONE;
                    save();
                    send = done ? autoplayIntent : null;
                }
            }
            // The intent is sent outside the lock, so the service lock is not held while it is
            // delivered.
            if (send != null) {
                try {
                    send.send();
                } catch (PendingIntent.CanceledException e) {
                    Log.w(TAG, "Autoplay intent cancelled: " + uri, e);
                }
            }
        }
    }
}
