/*
 * Tests six PlaylistManager services that differ only in their action and broadcast prefix and in
 * the names of their static playlist accessors. The Manager helper builds each service's LOAD,
 * EXPAND, SAVE and CANCEL intents, starts them on a fresh Robolectric instance and waits on a
 * recorder for the expected broadcast. The static playlist and persisted status are read directly
 * for Audio301238 and through reflection, with call, for the table of managers. All managers use
 * the same file in the app's files directory, so tests delete or overwrite it before they rely on
 * its state.
 */
package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Extra names share one prefix across all managers, unlike actions and broadcasts, whose
     * prefix includes the screen name.
     */
    private static final String EXTRA = "com.ixnerio.ikikardesh.PlaylistManager.extra.";
    private static final String FILE = "test_playlist.json";
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /** Drives one manager through its own intents and broadcasts. */
    private class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final TestSupport.Recorder recorder;

        /**
         * For the screen "Audio301238" the prefix is
         * "com.ixnerio.ikikardesh.Audio301238.PlaylistManager."; the recorder listens for all five
         * outcomes.
         */
        Manager(Class<? extends Service> type, String screen) {
            this.type = type;
            this.prefix = "com.ixnerio.ikikardesh." + screen + ".PlaylistManager.";
            recorder = new TestSupport.Recorder(context, broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                    broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
        }

        String broadcast(String name) {
            // For example, broadcast("ERROR") gives prefix + "broadcast.ERROR".
            return prefix + "broadcast." + name;
        }

        Intent intent(String action) {
            // This is an explicit intent that carries both the action and the component class,
            // with no data Uri.
            return new Intent(prefix + "action." + action, null, context, type);
        }

        void start(Intent intent) {
            // Each call builds and starts a new service instance.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }

        Intent run(Intent intent, String broadcast) {
            // The recorder is cleared first, so the await and any later actions() check cover only
            // this run.
            recorder.intents.clear();
            start(intent);
            return recorder.await(broadcast(broadcast));
        }

        /**
         * Every manager expands the same Audio335515 arrays, so each one yields the same three
         * tracks; the save flag decides whether PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
         */
        Intent expand(boolean save) {
            Intent expand = intent("EXPAND");
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio335515_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio335515_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio335515_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio335515_track_types);
            expand.putExtra(EXTRA + "FILENAME", FILE);
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
            return expand;
        }

        /**
         * In these tests a max age of 0 still loads a just-saved file, while 86400000 rejects one
         * stamped two days back.
         */
        Intent load(long maxAge) {
            Intent load = intent("LOAD");
            load.putExtra(EXTRA + "FILENAME", FILE);
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
            return load;
        }
    }

    /**
     * This playlist has no tracks, only a storage key; after expand and save, the loaded file
     * reports that key as PLAYLIST_ID.
     */
    private static Playlist empty(String id) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.storageKey = id;
        return builder.build();
    }

    /**
     * The first declared method with a matching name and argument count is invoked with a null
     * receiver, so it must be static; parameter types are not compared, and if nothing matches,
     * NoSuchMethodException is thrown.
     */
    private static Object call(Class<?> type, String method, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /**
     * Each row holds the service class, its screen name, and its setter and getter names;
     * Audio335621 is the one that uses setPlaylist and getPlaylist.
     */
    private static final Object[][] MANAGERS = {
            {Audio301214_PlaylistManager.class, "Audio301214", "setCurrentPlaylist", "getCurrentPlaylist"},
            {Audio301238_PlaylistManager.class, "Audio301238", "setCurrentPlaylist", "getCurrentPlaylist"},
            {Audio335515_PlaylistManager.class, "Audio335515", "setCurrentPlaylist", "getCurrentPlaylist"},
            {Audio335522_PlaylistManager.class, "Audio335522", "setCurrentPlaylist", "getCurrentPlaylist"},
            {Audio335567_PlaylistManager.class, "Audio335567", "setCurrentPlaylist", "getCurrentPlaylist"},
            {Audio335621_PlaylistManager.class, "Audio335621", "setPlaylist", "getPlaylist"},
    };

    @Test
    public void everyManagerLoadsExpandsAndSaves() throws Exception {
        for (Object[] row : MANAGERS) {
            @SuppressWarnings("unchecked")
            Manager manager = new Manager((Class<? extends Service>) row[0], (String) row[1]);
            // Deleting the file first means the later load can only find what this manager's
            // expand saved.
            new File(context.getFilesDir(), FILE).delete();
            call(manager.type, (String) row[2], empty("list-" + row[1]));

            // The test waits for PLAYLIST_SAVED and then checks that PLAYLIST_EXPANDED came in the
            // same run.
            manager.run(manager.expand(true), "PLAYLIST_SAVED");
            assertTrue(row[1] + " expanded", manager.recorder.actions().contains(manager.broadcast("PLAYLIST_EXPANDED")));
            // The cast passes one null argument rather than a null array, and clearing the static
            // forces the playlist to come back from the file.
            call(manager.type, (String) row[2], (Object) null);

            Intent loaded = manager.run(manager.load(0), "PLAYLIST_LOADED");
            assertEquals("list-" + row[1], loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = (Playlist) call(manager.type, (String) row[3]);
            // Three tracks, with "High Noon" second, come from the Audio335515 arrays used by
            // expand.
            assertEquals(3, playlist.size());
            assertEquals("High Noon", playlist.getItem(1).title);
            assertEquals(PlaylistStatus.FRESH, call(manager.type, "readStatus", context));
        }
    }

    @Test
    public void everyManagerEndsAnUnreadableFileAsAnErrorAndACancelledExpandWithOneBroadcast() throws Exception {
        for (Object[] row : MANAGERS) {
            @SuppressWarnings("unchecked")
            Manager manager = new Manager((Class<? extends Service>) row[0], (String) row[1]);
            String name = (String) row[1];
            // Text that is not a playlist makes the load end with PLAYLIST_NOT_LOADED and the
            // status ERROR_LOADING.
            try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), FILE))) {
                out.write("not a playlist".getBytes("UTF-8"));
            }
            assertEquals(name, "ERROR_LOADING", manager.run(manager.load(0), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            assertEquals(name, PlaylistStatus.ERROR_LOADING, call(manager.type, "readStatus", context));

            call(manager.type, (String) row[2], empty("list-" + row[1]));
            manager.recorder.intents.clear();
            // CANCEL goes first on a new instance and EXPAND follows on the same one, so the
            // cancel applies to that expand.
            Service service = Robolectric.buildService(manager.type, manager.intent("CANCEL")).create().startCommand(0, 1).get();
            service.onStartCommand(manager.expand(false), 0, 2);
            manager.recorder.await(manager.broadcast("ERROR"));
            // Idling the service's worker looper and then the main looper finishes all queued work
            // before the broadcasts are counted: exactly one, CANCELLED_EXPANDING.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(name, 1, manager.recorder.intents.size());
            assertEquals(name, "CANCELLED_EXPANDING", manager.recorder.intents.get(0).getStringExtra(EXTRA + "STATUS"));
            assertEquals(name, PlaylistStatus.CANCELLED_EXPANDING, call(manager.type, "readStatus", context));
        }
    }

    @Test
    public void loadReportsFreshStaleMissingAndNoFilename() throws Exception {
        Manager manager = new Manager(Audio301238_PlaylistManager.class, "Audio301238");
        // The playlist is built from the Audio301238 arrays, given the id "saved" and current
        // index 1, and written straight to the file without the service.
        Playlist saved = new Playlist.Builder(context).withResources(context, R.array.Audio301238_track_files,
                R.array.Audio301238_track_titles, R.array.Audio301238_track_descriptions, R.array.Audio301238_track_types).build();
        saved.id = "saved";
        saved.setCurrentIndex(1);
        new Playlist.PlaylistFile(saved).save(context, FILE);

        // A one-minute limit accepts the file just saved, and the load restores current index 1
        // and the live-stream type of track 2.
        Intent loaded = manager.run(manager.load(60000), "PLAYLIST_LOADED");
        assertEquals("saved", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio301238_PlaylistManager.getCurrentPlaylist();
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(playlist.getItem(2).type.isLiveStream());

        // A file saved two days ago is stale for a one-day limit.
        File file = new File(context.getFilesDir(), FILE);
        String json = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        // Two days is 2 × 86400000 ms; replaceFirst rewrites only the first "timestamp" number in
        // the JSON, and the one-day limit then reports STALE.
        long old = System.currentTimeMillis() - 2 * 86400000L;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + old).getBytes("UTF-8"));
        }
        assertEquals("STALE", manager.run(manager.load(86400000L), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        file.delete();
        // With the file deleted, the same load reports NOT_FOUND through PLAYLIST_NOT_LOADED.
        assertEquals("NOT_FOUND", manager.run(manager.load(0), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // A LOAD without a FILENAME ends with the ERROR broadcast and status ERROR_LOADING.
        assertEquals("ERROR_LOADING", manager.run(manager.intent("LOAD"), "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandBuildsTheTracksInOrderFromTheArrays() {
        Manager manager = new Manager(Audio301238_PlaylistManager.class, "Audio301238");
        // The existing playlist's id and image must survive the expand; only the tracks are
        // rebuilt.
        Playlist old = empty("Audio301238/list");
        old.image = "cover.png";
        Audio301238_PlaylistManager.setCurrentPlaylist(old);

        Intent expanded = manager.run(manager.expand(false), "PLAYLIST_EXPANDED");
        assertEquals("Audio301238/list", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = Audio301238_PlaylistManager.getCurrentPlaylist();
        assertEquals("First Light", playlist.getItem(0).title);
        assertEquals("tone_659.wav", playlist.getUrl(1));
        assertEquals("cover.png", playlist.image);
        assertEquals(PlaylistStatus.EXPANDED, Audio301238_PlaylistManager.readStatus(context));
        // Without the save flag, expanding writes no file.
        assertFalse(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsAnError() throws Exception {
        Manager manager = new Manager(Audio301238_PlaylistManager.class, "Audio301238");
        Audio301238_PlaylistManager.setCurrentPlaylist(null);
        Intent save = manager.intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        // With no current playlist, SAVE reports ERROR_SAVING through the ERROR broadcast.
        assertEquals("ERROR_SAVING", manager.run(save, "ERROR").getStringExtra(EXTRA + "STATUS"));

        Playlist playlist = empty("to-save");
        Audio301238_PlaylistManager.setCurrentPlaylist(playlist);
        manager.run(save, "PLAYLIST_SAVED");
        // The file is read back on its own, apart from the manager, to check the saved id.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, FILE);
        assertEquals("to-save", file.toPlaylist(context).id);
        // assertSame works here because statuses are compared as enum constants.
        assertSame(PlaylistStatus.SAVED, Audio301238_PlaylistManager.readStatus(context));
    }

    @Test
    public void cancelEndsTheNextRequestAsCancelled() {
        Manager manager = new Manager(Audio301238_PlaylistManager.class, "Audio301238");
        Audio301238_PlaylistManager.setCurrentPlaylist(null);
        // CANCEL is sent first, so the LOAD that follows on the same instance ends as
        // CANCELLED_LOADING and sets no playlist.
        Service service = Robolectric.buildService(Audio301238_PlaylistManager.class, manager.intent("CANCEL"))
                .create().startCommand(0, 1).get();
        service.onStartCommand(manager.load(0), 0, 2);
        assertEquals("CANCELLED_LOADING", manager.recorder.await(manager.broadcast("ERROR")).getStringExtra(EXTRA + "STATUS"));
        assertNull(Audio301238_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusQueriesReadThePersistedStatus() {
        String[] statuses = {"LOADING", "EXPANDING", "SAVING", "FRESH"};
        // Each row is the expected isLoading, isSaving and isExpanding: EXPANDING makes all three
        // true, SAVING only isSaving, and FRESH none.
        boolean[][] expected = {{true, false, false}, {true, true, true}, {false, true, false}, {false, false, false}};
        for (int i = 0; i < statuses.length; i++) {
            // The status is written into the manager's preferences under "STATUS" with commit,
            // which is synchronous, so the static queries read it at once.
            context.getSharedPreferences("com.ixnerio.ikikardesh.Audio301238.PlaylistManager", 0).edit()
                    .putString("STATUS", statuses[i]).commit();
            assertEquals(statuses[i], expected[i][0], Audio301238_PlaylistManager.isLoading(context));
            assertEquals(statuses[i], expected[i][1], Audio301238_PlaylistManager.isSaving(context));
            assertEquals(statuses[i], expected[i][2], Audio301238_PlaylistManager.isExpanding(context));
        }
    }
}
