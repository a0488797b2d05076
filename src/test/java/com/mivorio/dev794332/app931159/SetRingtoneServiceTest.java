/*
 * Checks that the service copies an audio track and makes it the default sound for each ringtone
 * type, and that it broadcasts an error when the track cannot be copied. setUp registers a local
 * receiver that records each broadcast action in order of arrival. run passes the item, folder and
 * type as extras, calls onHandleIntent directly so the work happens on the test thread, then
 * drains the main looper so queued broadcasts reach the receiver before any assertion reads
 * results.
 */
package com.mivorio.dev794332.app931159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra key and action name is built from this prefix, so the test only passes if the
     * service uses the same names.
     */
    private static final String PREFIX = "com.mivorio.dev794332.app931159.SetRingtoneService.";
    /**
     * Results build up across run calls within one test, and the loop reads results.get(i), so it
     * expects exactly one action per run.
     */
    private final List<String> results = new ArrayList<String>();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registered as the screens do.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    private void run(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers broadcasts through a main-looper handler, so without
        // idling results would still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachTypeIsCopiedAndSetAsDefault() throws Exception {
        File track = new File(app.getCacheDir(), "tone.mp3");
        try (FileOutputStream out = new FileOutputStream(track)) {
            out.write("ID3 tone".getBytes());
        }
        AudioItem item = new AudioItem(track.getPath(), "Tone", null, AudioItem.TrackType.FILE);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < types.length; i++) {
            run(item, "", types[i]);
            assertEquals(PREFIX + "RINGTONE_SET", results.get(i));
            // Reading the bytes back through the default URI shows that the file content was
            // copied, not just that a URI was set.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                assertEquals("ID3 tone", new String(in.readAllBytes()));
            }
        }
    }

    @Test
    public void trackThatCannotBeCopiedBroadcastsError() {
        // The asset name does not exist in that folder, so the copy fails and the alarm default
        // must stay unset (null).
        run(new AudioItem("missing.mp3", "Missing", null, AudioItem.TrackType.ASSET), "tones",
                RingtoneManager.TYPE_ALARM);
        assertEquals(1, results.size());
        assertEquals(PREFIX + "ERROR", results.get(0));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
