/*
 * Keeps the audio cache's per-track state in a concurrent map from track uri to a private Entry,
 * and moves it to and from a private app file as one JSON object. Setters create entries on demand
 * through entry(), while getters fall back to defaults for unknown keys. The static directory is
 * shared by all maps and used by generateFilepath for new downloads. merge folds another map into
 * this one and reports each duplicate download it deletes to fileDeletedListener; setStatus is the
 * one method that reports to statusListener.
 */
package com.ixnerio.ikikardesh;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by track uri: the file each track is downloaded to, whether it is
 * available, its status and the saved resume position.
 */
public class AudioCacheMap {

    public interface FileDeletedListener {
        /**
         * success is the result of File.delete, false when the file could not be removed.
         */
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * Placeholder for no map, compared by identity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Directory of the downloaded files, set by AudioCacheService from the app's storage.
     */
    static volatile String directory;

    public FileDeletedListener fileDeletedListener;
    public ServiceLink.CacheStatusListener statusListener;

    /**
     * A concurrent map, so save and merge can iterate while other threads add or change entries
     * without a ConcurrentModificationException.
     */
    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /**
     * Mutable record shared by reference: setters write its fields in place. Defaults are not
     * available, no path, status NONE and progress 0.
     */
    private static final class Entry {
        boolean available;
        String filepath;
        CacheItem.Status status = CacheItem.Status.NONE;
        /**
         * Saved resume position in ms, written by setProgress and carried through save and load.
         */
        int progress;
    }

    public AudioCacheMap(FileDeletedListener fileDeletedListener) {
        this.fileDeletedListener = fileDeletedListener;
    }

    /**
     * Returns the entry for key, creating and storing an empty one first, so each setter can write
     * one field on a key never seen before.
     */
    private Entry entry(String key) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
        }
        return entry;
    }

    /**
     * Copies the other map's entries into this one. Where both hold a downloaded file for a key,
     * this map's file is kept and the other one is deleted.
     */
    public void merge(AudioCacheMap other) {
        // Example: if this map holds key K unavailable and the other holds K available at /a.mp3,
        // the other's entry object itself is stored for K; if both are available at different
        // paths, the other's file is deleted and this entry stays.
        for (Map.Entry<String, Entry> theirs : other.entries.entrySet()) {
            Entry mine = entries.get(theirs.getKey());
            Entry entry = theirs.getValue();
            if (mine == null || (!mine.available && entry.available)) {
                entries.put(theirs.getKey(), entry);
            } else if (entry.available && entry.filepath != null && !entry.filepath.equals(mine.filepath)) {
                boolean deleted = new File(entry.filepath).delete();
                if (fileDeletedListener != null) {
                    fileDeletedListener.onFileDeleted(theirs.getKey(), entry.filepath, deleted);
                }
            }
        }
    }

    public boolean has(String key) {
        // Null-safe, unlike getStatus and getFilepath, whose ConcurrentHashMap lookups throw on a
        // null key.
        return key != null && entries.containsKey(key);
    }

    public CacheItem getItem(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        if (entry == null) {
            // An unknown or null key yields CacheItem.empty() rather than null.
            return CacheItem.empty();
        }
        CacheItem item = new CacheItem();
        item.cached = entry.available;
        // Only the file's name is exposed, not the cache directory.
        item.filename = entry.filepath != null ? new File(entry.filepath).getName() : null;
        item.status = entry.status;
        return item;
    }

    public void setStatus(String key, CacheItem.Status status) {
        entry(key).status = status;
        if (statusListener != null) {
            // The listener fires after the entry is updated, also when the status did not change.
            statusListener.onStatusChanged(key, status);
        }
    }

    public CacheItem.Status getStatus(String key) {
        Entry entry = entries.get(key);
        return entry != null ? entry.status : CacheItem.Status.NONE;
    }

    public void setAvailable(String key, boolean available) {
        entry(key).available = available;
    }

    public boolean isAvailable(String key) {
        Entry entry = key != null ? entries.get(key) : null;
        return entry != null && entry.available;
    }

    public void setFilepath(String key, String path) {
        entry(key).filepath = path;
    }

    public String getFilepath(String key) {
        Entry entry = entries.get(key);
        // Returns an empty string, not null, for an unknown key or an entry with no path.
        return entry != null && entry.filepath != null ? entry.filepath : "";
    }

    /**
     * A new path in the cache directory, keeping the extension of the track's address.
     */
    public String generateFilepath(String key) {
        // Takes the last path segment; lastIndexOf gives -1 without a slash, so the whole key is
        // used. Example: ".../song.mp3" gives name "song.mp3", dot 4, and 8 - 4 = 4 keeps ".mp3";
        // "notes.backup" gives 12 - 5 = 7, over the limit of 5, so no extension.
        String name = key.substring(key.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        // A random UUID names the file, so repeated downloads of one track get distinct files.
        return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    public void setProgress(String key, int ms) {
        entry(key).progress = ms;
    }

    public void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file, so each save writes the whole
        // map.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                Entry entry = e.getValue();
                // Each key maps to an object with available, filepath, status by enum name, and
                // progress; load reads the same four fields.
                json.put(e.getKey(), new JSONObject().put("available", entry.available).put("filepath", entry.filepath)
                        .put("status", entry.status.name()).put("progress", entry.progress));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            // Wrapped so callers handle a single IOException type.
            throw new IOException(e);
        }
    }

    /**
     * @throws java.io.FileNotFoundException when the file does not exist
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        // A missing file throws FileNotFoundException here; the multi-catch below does not catch
        // it, so it reaches the caller unchanged.
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // A loaded map starts with no listeners; the caller attaches them if needed.
            AudioCacheMap map = new AudioCacheMap(null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = json.getJSONObject(key);
                Entry entry = map.entry(key);
                entry.available = value.getBoolean("available");
                // A null path is not stored by save, so the null fallback restores it as null
                // rather than as an empty string.
                entry.filepath = value.optString("filepath", null);
                // An unknown status name makes valueOf throw IllegalArgumentException, which, like
                // a missing field, leaves as an IOException.
                entry.status = CacheItem.Status.valueOf(value.getString("status"));
                entry.progress = value.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
