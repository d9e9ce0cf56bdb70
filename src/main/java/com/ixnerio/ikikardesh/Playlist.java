/*
 * Holds a playlist's metadata and its tracks in list order, plus a separate order list of indexes
 * that decides play order when shuffling. currentIndex always names a list index, never a play
 * position. next() and previous() map the current index to its play position, step with
 * wraparound, and map back. Builder makes a list from resource arrays. PlaylistExpander builds one
 * from arrays while another thread may cancel it. PlaylistFile saves and restores the whole state,
 * order and current index included, as JSON in the app's files directory.
 */
package com.ixnerio.ikikardesh;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current track and its repeat and shuffle modes. The tracks keep the
 * order in which they are listed; shuffling changes only the order in which they are played.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum AdvanceType {MANUAL}

    public enum ExpandType {AUTOMATIC}

    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String image;
    /**
     * Asset sub-folder of the tracks; null or empty for the asset root.
     */
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Saved and restored by PlaylistFile along with the tracks.
     */
    public AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Tracks in list order. Only add() grows it, and add() grows order by one at the same time, so
     * the two lists always have the same length.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Play order: list indexes in the order they are played.
     */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private void add(AudioItem item) {
        // The new list index goes at the end of order, so a new track plays last even in a
        // shuffled list. For example, a third track appends index 2.
        order.add(items.size());
        items.add(item);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, setCurrentIndex(5) leaves no current track (-1).
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means "no current track" never matches, even when index is -1 too.
        return index != -1 && index == currentIndex;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameAs decides the match, and the first matching track wins when a track appears
            // twice.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact, case-sensitive comparison of the stored uri; the first matching track wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of a list index in play order: the shuffled order, or the list's own.
     */
    private int positionOf(int index) {
        // When there is no current track, order.indexOf(-1) gives -1, and sequential mode passes
        // -1 through, so callers see position -1 in both modes.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        // position must be in 0..size-1; in shuffle mode order.get throws outside that range.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Whether the current track is the last one to play.
     */
    boolean isLastInOrder() {
        // Example: 4 tracks shuffled to order [2,0,3,1] with current track 1: positionOf(1) is 3,
        // which equals 4 - 1, so the result is true. With no current track, position -1 never
        // matches.
        return !items.isEmpty() && positionOf(currentIndex) == items.size() - 1;
    }

    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track the position is -1, which wraps like position 0 to the last play
        // slot. Example: with order [2,0,3,1] and current track 2 at position 0, previous() moves
        // to indexAt(3) = 1.
        int position = positionOf(currentIndex);
        currentIndex = indexAt(position <= 0 ? items.size() - 1 : position - 1);
    }

    /**
     * Moves to the next track in play order, wrapping to the first after the last.
     */
    public void next(AdvanceType type) {
        if (items.isEmpty()) {
            return;
        }
        int position = positionOf(currentIndex);
        // With no current track, position -1 becomes 0, so next() starts at the first track in
        // play order. Example: with order [2,0,3,1] and current track 1 at position 3, next()
        // wraps to indexAt(0) = 2. The AdvanceType argument isn't read.
        currentIndex = indexAt(position + 1 >= items.size() ? 0 : position + 1);
    }

    /**
     * Draws a new play order that starts with the current track.
     */
    public void shuffle() {
        // All indexes are shuffled, then the current one is moved to the front, so the track now
        // playing keeps play position 0 and the rest follow in random order.
        Collections.shuffle(order);
        if (currentIndex != -1) {
            // Integer.valueOf selects remove(Object). remove(int) would instead drop whatever
            // element sits at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * The same list: the same id.
     */
    public boolean isSameAs(Playlist other) {
        // Two lists with null ids never count as the same.
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isEqualTo(Object other) {
        // Reference identity only, unlike isSameAs, which compares ids.
        return this == other;
    }

    /**
     * The other list plays the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Walks both lists position by position through each one's own indexAt. Two lists that
            // list the same tracks in different orders still match if they play them in the same
            // order.
            if (!items.get(indexAt(i)).isSameAs(other.items.get(other.indexAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A list whose tracks include remote ones comes through its playlist manager, which keeps it
     * in a file and expands it again; a list of local tracks is built straight from the arrays.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // Only the types and files arrays are read. A single URL or STREAM entry anywhere in types
        // makes the list expandable, as long as files isn't empty.
        String[] files = context.getResources().getStringArray(filesRes);
        for (String type : context.getResources().getStringArray(typesRes)) {
            AudioItem.TrackType trackType = AudioItem.TrackType.parse(type);
            if ((trackType == AudioItem.TrackType.URL || trackType == AudioItem.TrackType.STREAM) && files.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before lists are compared. Lists need no preparation, so it does nothing.
     */
    public static void checkState() {
    }

    private static List<AudioItem> tracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> tracks = new ArrayList<>();
        // All four arrays are indexed by position in files, so the other three must be at least as
        // long; a shorter one throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < files.length; i++) {
            tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
        }
        return tracks;
    }

    /**
     * Builds a screen's list, empty or from its four resource arrays.
     */
    public static class Builder {
        /**
         * Becomes the built list's id.
         */
        public String storageKey;
        public ExpandType expandType = ExpandType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> tracks = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Tracks are appended, so several calls concatenate their tracks in call order.
            tracks.addAll(tracks(context.getResources().getStringArray(filesRes), context.getResources().getStringArray(titlesRes),
                    context.getResources().getStringArray(descriptionsRes), context.getResources().getStringArray(typesRes)));
            return this;
        }

        public Playlist build() {
            // The name and the description, author, category and image fields stay null; only the
            // id and the two modes are copied.
            Playlist playlist = new Playlist(storageKey, null);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            // The shuffle runs after all tracks are added. currentIndex is still -1 at this point,
            // so no track is pinned to the front.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist manager's expansion of a list into its tracks. It may be cancelled from another
     * thread.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String category;
        public String image;
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These flags are volatile so that a cancel() from another thread is seen by the thread
         * running addTracks and build, and the state getters read fresh values.
         */
        private volatile boolean cancelled;
        /**
         * pending stays true until addTracks first runs; running lasts from addTracks until build.
         */
        private volatile boolean pending = true;
        private volatile boolean running;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            List<AudioItem> added = tracks(files, titles, descriptions, trackTypes);
            for (AudioItem track : added) {
                // Cancellation is checked between tracks. A cancel during the call keeps the
                // tracks added so far, and build() then returns null anyway.
                if (cancelled) {
                    break;
                }
                tracks.add(track);
            }
            return this;
        }

        /**
         * @return the expanded list, or null when cancelled
         */
        public Playlist build() {
            // running is cleared before the cancel check, so a cancelled build also ends the
            // running state.
            running = false;
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.image = image;
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // A cancelled expander stops reporting pending, even if addTracks never ran.
            return pending && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistFile {

        public enum CancelMode {NONE, CANCELLED}

        /**
         * Volatile so that another thread can cancel a load in progress; load() checks it between
         * reads.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the file was saved, in ms.
         */
        public long timestamp;
        /**
         * Set only by the one-argument constructor; save() reads it.
         */
        private Playlist playlist;
        /**
         * Set only by a load() that completes, and toPlaylist() reads it, so a load must finish
         * without failure or cancellation before toPlaylist is called.
         */
        private JSONObject json;
        private volatile boolean pending = true;
        private volatile boolean running;
        /**
         * Set when the text isn't valid JSON or has no numeric timestamp. I/O errors are thrown to
         * the caller instead.
         */
        private boolean failed;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // start() marks the file no longer pending and now running; the finally clears running
            // whatever the outcome.
            start();
            try (InputStream in = new FileInputStream(new File(context.getFilesDir(), filename))) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each read of up to 8 KB. Decoding all bytes
                // together at the end keeps a multibyte UTF-8 character whole even when a read
                // splits it.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                String text = bytes.toString("UTF-8");
                // A cancelled load returns without parsing, so json and timestamp keep their
                // previous values and failed stays false.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text);
                // getLong throws JSONException when the key is missing or isn't a number, which
                // also sets failed.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        public void save(Context context, String filename) throws IOException {
            start();
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                // One clock reading goes both into the field and into the file, so the two always
                // agree.
                timestamp = System.currentTimeMillis();
                out.write(toJson(playlist, timestamp).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        public Playlist toPlaylist(Context context) throws IOException {
            try {
                Playlist result = new Playlist(json.optString("id", null), json.optString("name", null));
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.image = json.optString("image", null);
                result.folder = json.optString("folder", null);
                // getString throws when a key is missing, and valueOf throws
                // IllegalArgumentException for an unknown name. Both end up as an IOException.
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.playerState = AudioService.State.valueOf(json.getString("playerState"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title", null),
                            track.optString("description", null), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.album = track.optString("album", null);
                    item.artist = track.optString("artist", null);
                    item.year = track.optString("year", null);
                    // add() builds order as 0..n-1, which the saved order then overwrites.
                    result.add(item);
                }
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    // Overwrites the identity order built by add(). A saved array longer than the
                    // track list makes set() throw, and that becomes an IOException.
                    result.order.set(i, order.getInt(i));
                }
                // Restored as stored; a saved -1 comes back as no current track.
                result.currentIndex = json.getInt("currentIndex");
                return result;
            } catch (JSONException | RuntimeException e) {
                throw new IOException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("timestamp", timestamp);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            // put() with a null value leaves the key out. toPlaylist reads a missing key back as
            // null through optString(key, null), so null fields come back as they were.
            json.put("description", playlist.description);
            json.put("author", playlist.author);
            json.put("category", playlist.category);
            json.put("image", playlist.image);
            json.put("folder", playlist.folder);
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("playerState", playlist.playerState.name());
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject track = new JSONObject();
                track.put("uri", item.uri);
                track.put("title", item.title);
                track.put("description", item.description);
                track.put("album", item.album);
                track.put("artist", item.artist);
                track.put("year", item.year);
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("tracks", tracks);
            // The index list is written as it stands, so a shuffled play order is restored on
            // reload.
            json.put("order", new JSONArray(playlist.order));
            json.put("currentIndex", playlist.currentIndex);
            return json;
        }

        private void start() {
            pending = false;
            running = true;
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }
    }
}
