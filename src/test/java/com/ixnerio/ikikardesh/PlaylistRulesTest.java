/*
 * Checks the ordering, identity and file-loading rules of Playlist, the status-line parsing of
 * AudioData and TimeFormat's clock text, each against a playlist built in memory or a file written
 * into the Robolectric app's private storage. Each test builds its own playlists, so no state
 * passes between tests.
 */
package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The rules the screens and the playback service rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds count bundled tracks named t0.wav, t1.wav and so on; each name serves as file, title
     * and description at once, so two calls with the same count give lists with equal contents.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistExpander("list", null).addTracks(files, files, files, types).build();
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = tracks(6);
        playlist.setCurrentIndex(3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        List<Integer> visited = new ArrayList<>();
        // Six steps from index 3 should visit every track once; only the sixth current track is
        // the last of the shuffled order, and the sixth next wraps back to index 3.
        for (int i = 0; i < 6; i++) {
            visited.add(playlist.getCurrentIndex());
            assertEquals(i == 5, playlist.isLastInOrder());
            playlist.next(Playlist.AdvanceType.MANUAL);
        }
        assertEquals(3, (int) visited.get(0));
        assertEquals(6, visited.stream().distinct().count());
        assertEquals(3, playlist.getCurrentIndex());

        // Back to sequential, the list's own order counts again.
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        // In sequential order, next from the last index 5 wraps to 0 and previous from 0 wraps
        // back to 5, whatever the shuffled order was.
        playlist.setCurrentIndex(5);
        playlist.next(Playlist.AdvanceType.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void sameListAndSameOrderAreToldApart() {
        Playlist one = tracks(4);
        Playlist other = tracks(4);
        // Same id and tracks make two lists the same list in the same order, yet isEqualTo is
        // expected false for the two instances; a new id alone breaks isSameAs, and a shorter list
        // breaks hasSameOrder.
        assertTrue(one.isSameAs(other));
        assertTrue(one.hasSameOrder(other));
        assertFalse(one.isEqualTo(other));
        other.id = "another";
        assertFalse(one.isSameAs(other));
        assertFalse(one.hasSameOrder(tracks(3)));
    }

    @Test
    public void remoteTracksMakeAListExpandable() {
        // Whether a list holds a remote track comes from the app's array resources; the first two
        // lists are expected to, the third not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio301238_track_types, R.array.Audio301238_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio335522_track_types, R.array.Audio335522_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Audio335515_track_types, R.array.Audio335515_track_files));
    }

    @Test
    public void aDamagedPlaylistFileFailsToLoad() throws IOException {
        // The JSON is cut off after its first key, so parsing it cannot succeed.
        try (FileOutputStream out = context.openFileOutput("damaged.json", Context.MODE_PRIVATE)) {
            out.write("{\"tracks\":".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "damaged.json");
        assertTrue(file.isFailed());
        assertFalse(file.isRunning());
    }

    @Test
    public void statusLinesAndTimesAreRead() {
        // Seven fields, the last empty: the second reads as online (0), the fifth as unique
        // listeners (9), and the empty seventh gives an empty stream title.
        AudioData data = AudioData.parse("12,0,30,50,9,64,");
        assertEquals(0, data.online);
        assertEquals(9, data.uniqueListeners);
        assertEquals("", data.getStreamTitle());
        try {
            // A non-numeric third field is expected to throw NumberFormatException, and a line of
            // only three fields IllegalArgumentException.
            AudioData.parse("1,1,x,4,5,6,t");
            throw new AssertionError("a malformed number is refused");
        } catch (NumberFormatException expected) {
        }
        try {
            AudioData.parse("1,1,3");
            throw new AssertionError("missing fields are refused");
        } catch (IllegalArgumentException expected) {
        }
        // Input is milliseconds: -5 reads as 0:00, 65000 as 1:05, and 3661000 gains an hour field,
        // 1:01:01.
        assertEquals("0:00", TimeFormat.format(-5));
        assertEquals("1:05", TimeFormat.format(65000));
        assertEquals("1:01:01", TimeFormat.format(3661000));
    }
}
