/*
 * Checks the Playlist model on its own: how next and previous move the current index under each
 * repeat mode, that shuffling changes the play order but not the list order, and which resource
 * arrays make a playlist expandable. It also checks how AudioItem instances compare and that they
 * survive a Parcel round trip. Playlists are built through PlaylistExpander from generated asset
 * tracks, and walk records the index after each step.
 */
package com.mivorio.dev794332.app931159;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static Playlist playlist(int size, Playlist.RepeatMode repeat) {
        String[] files = new String[size], types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        expander.repeatMode = repeat;
        // Files are passed as titles and descriptions too, so track i is named t<i>.mp3 in every
        // field.
        return expander.expand(files, files, files, types).build();
    }

    /**
     * Moves steps times and joins the index after each move; three tracks with repeat off walk "0
     * 1 2 2" from a new playlist.
     */
    private static String walk(Playlist p, Playlist.AdvanceType type, int steps) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < steps; i++) {
            p.next(type);
            s.append(p.getCurrentIndex()).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(3, Playlist.RepeatMode.OFF);
        // With repeat off, a manual next stops on the last track.
        assertEquals("0 1 2 2", walk(off, Playlist.AdvanceType.MANUAL, 4));
        // An automatic next past the end gives -1.
        assertEquals("-1", walk(off, Playlist.AdvanceType.AUTOMATIC, 1));
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // One-track repeat replays on automatic advance.
        assertEquals("1 1", walk(one, Playlist.AdvanceType.AUTOMATIC, 2));
        // A manual next still moves on under one-track repeat.
        assertEquals("2", walk(one, Playlist.AdvanceType.MANUAL, 1));

        Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // All-track repeat wraps both ways: forward from 2 to 0, back from 0 to 2.
        assertEquals("0", walk(all, Playlist.AdvanceType.AUTOMATIC, 1));
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheListOrder() {
        Playlist a = playlist(10, Playlist.RepeatMode.ALL_TRACKS), b = playlist(10, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(a.hasSameOrder(b));
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        b.shuffle();
        assertFalse(a.hasSameOrder(b));
        assertTrue(b.hasSameOrder(b));
        // getUri still follows the list order after shuffling, while next follows the shuffled
        // order.
        assertEquals("t3.mp3", b.getUri(3));
        Set<String> played = new HashSet<>();
        // Ten automatic steps over ten tracks must reach ten different uris.
        for (String i : walk(b, Playlist.AdvanceType.AUTOMATIC, 10).split(" "))
            played.add(b.getUri(Integer.parseInt(i)));
        assertEquals(10, played.size());
    }

    @Test
    public void feedTypesMakeAPlaylistExpandable() {
        // The Audio520077 arrays hold a feed track and count as expandable; the Audio496080 arrays
        // do not.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio520077_track_types, R.array.Audio520077_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(), R.array.Audio496080_track_types, R.array.Audio496080_track_files));
    }

    @Test
    public void itemsMatchByTypeAndUriAndSurviveAParcel() {
        AudioItem item = new AudioItem("http://h/a.mp3", "A", "d", AudioItem.TrackType.parse("remote"));
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(AudioItem.areSame(item, copy));
        // areSame is false even for two nulls.
        assertFalse(item.isSameAs(AudioItem.empty()) || AudioItem.areSame(null, null));
        assertTrue(copy.isDownloadable() && copy.isRemote() && !copy.type.isLiveStream());
        AudioItem stream = new AudioItem("http://h/a.mp3", "A", "d", AudioItem.TrackType.STREAM);
        // Items match on type as well as uri, so a STREAM with the same uri is a different item
        // and cannot be downloaded.
        assertFalse(stream.isDownloadable() || stream.isSameAs(item));
    }
}
