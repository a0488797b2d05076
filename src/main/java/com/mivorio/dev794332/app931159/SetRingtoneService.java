/*
 * Handles each start intent on the IntentService worker thread: it reads the track, folder and
 * sound type, builds the MediaStore row, opens the source stream, writes the copy by the branch
 * the Android version picks, then sets the new entry as the default. Any IOException or
 * RuntimeException along the way turns the result into ACTION_ERROR, so each intent ends in
 * exactly one local broadcast. copy closes the output stream it is given, and the caller closes
 * the input.
 */
package com.mivorio.dev794332.app931159;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it (an asset under the playlist's
 * folder, or a local file) to the matching public folder of external storage (through MediaStore from Android 10),
 * adds it to MediaStore and sets it as the default. Broadcasts RINGTONE_SET or ERROR locally. The screens check
 * storage, permissions and the track type before they start it.
 */
public class SetRingtoneService extends IntentService {
    private static final String TAG = "SetRingtoneService";
    public static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev794332.app931159.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.mivorio.dev794332.app931159.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.mivorio.dev794332.app931159.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means ringtone; a value other than alarm or notification also lands
        // in the ringtones folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = ACTION_RINGTONE_SET;
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Only the last path segment is kept, so "sounds/bell.mp3" becomes "bell.mp3" for both
            // the copy and the display name.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // MediaStore wants a real type; it is taken from the file's extension.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
            // The extension after the last dot is looked up lower-cased: "bell.MP3" gives "mp3".
            // With no dot, lastIndexOf returns -1, so the whole name is tried, and an unknown
            // extension falls back to audio/mpeg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one of the three flags is true; IS_MUSIC stays
            // false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // An asset path is joined under the folder unless the folder is null or empty:
            // "bell.mp3" in "tones" opens "tones/bell.mp3".
            InputStream in = item.isAsset()
                    ? getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri)
                    : new FileInputStream(item.uri);
            Uri uri;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Scoped storage: MediaStore makes the file in the public folder and gives its stream.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // When insert returns null nothing is copied, and the null check after the
                    // finally block reports the error.
                    if (uri != null) {
                        copy(in, getContentResolver().openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The mkdirs result is ignored; a folder that cannot be made makes the
                    // FileOutputStream throw.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    copy(in, new FileOutputStream(file));
                    // The path is recorded after the copy, so the row points at a file that is
                    // already written.
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(
                            MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                // The input is closed on every path, including a failed copy or insert.
                in.close();
            }
            if (uri == null) {
                throw new IOException("Not added to MediaStore: " + name);
            }
            // The type is passed on unchanged, so the default for that same sound type is
            // replaced.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Ringtone not set: " + item.uri, e);
            action = ACTION_ERROR;
        }
        // The broadcast carries no extras; receivers tell success from failure by the action
        // alone.
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies in 8 KB chunks until read returns -1. The output is closed even when a read or write
     * fails, but the input is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }
}
