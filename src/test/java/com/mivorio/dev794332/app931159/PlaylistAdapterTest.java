/*
 * Tests PlaylistAdapter by laying out a RecyclerView of three tracks: a live stream, a remote file
 * and an asset. Playlist.PlaylistExpander builds them from parallel arrays of uris, titles,
 * descriptions and kinds. Track 1 is made current before the adapter is created. The tests read
 * the row views, tap a row, and build each row's context menu to see which menu groups the adapter
 * offers for each kind of track.
 */
package com.mivorio.dev794332.app931159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Positions passed to the adapter's click listener.
     */
    private final List<Integer> clicks = new ArrayList<>();
    private Activity activity;
    private RecyclerView list;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Entry i of each array describes track i; the asset's title is empty.
        Playlist playlist = new Playlist.PlaylistExpander("id", "Tracks").expand(
                new String[] { "http://127.0.0.1/live", "http://127.0.0.1/a.mp3", "Audio496080/tone.wav" },
                new String[] { "Live", "Remote", "" },
                new String[] { "a stream", "a file", "an asset" },
                new String[] { "stream", "remote", "asset" }).build();
        // Set before the adapter is attached, so the rows are bound with track 1 marked.
        playlist.setCurrentIndex(1);
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The screen adds its own entries, here track info (group 6).
        list.setAdapter(new PlaylistAdapter(activity, clicks::add, (menu, position) -> menu.add(6, position, 0, "Track info"),
                playlist, R.layout.audio_list_row_audio496080));
        // Measuring and laying out by hand at 480 by 800 creates all three rows without a window.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    private String text(int row, int id) {
        // The child index equals the adapter position because all rows fit with no scrolling.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportTaps() {
        assertEquals(3, list.getChildCount());
        assertEquals("Live", text(0, R.id.row_title));
        assertEquals("a stream", text(0, R.id.row_description));
        // Without a title the row shows the uri.
        assertEquals("Audio496080/tone.wav", text(2, R.id.row_title));
        assertFalse(list.getChildAt(0).isActivated());
        // Only the current track's row is activated.
        assertTrue(list.getChildAt(1).isActivated());

        list.getChildAt(2).performClick();
        // The listener receives the tapped row's position.
        assertEquals("[2]", clicks.toString());
    }

    /** Groups of the row's context menu; every entry carries the row position as its id. */
    private String menuGroups(int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // Asks the row to fill the menu, which runs the adapter's menu code together with the
        // screen's callback.
        list.getChildAt(row).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Every item's id must equal the row position.
            assertEquals(row, item.getItemId());
            groups.add(item.getGroupId());
        }
        return groups.toString();
    }

    @Test
    public void contextMenuOffersWhatTheTrackAllows() {
        // A live stream is only streamed.
        assertEquals("[6, 14]", menuGroups(0));
        // A remote file is downloaded, streamed, rewound, deleted; pause and stop only as the current track.
        assertEquals("[6, 11, 12, 13, 14, 16, 17, 18, 19]", menuGroups(1));
        // An asset is played and rewound.
        assertEquals("[6, 15, 18]", menuGroups(2));
    }
}
