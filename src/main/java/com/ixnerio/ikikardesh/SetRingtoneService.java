/*
 * Sets a track as a system sound on the IntentService worker thread. onHandleIntent reads the
 * track, its asset folder and the sound type from extras. setSound copies the track into shared
 * storage, registers it in the MediaStore and makes the new entry the default sound of that type.
 * open chooses the input stream by track kind, and copy moves the bytes and closes both streams.
 * The outcome is announced as a local broadcast whose action is the prefix plus RINGTONE_SET or
 * ERROR.
 */
package com.ixnerio.ikikardesh;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies it into the public
 * Ringtones, Notifications or Alarms directory, adds it to the MediaStore and makes it the
 * default of its type.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.ixnerio.ikikardesh.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Stays ERROR unless setSound returns normally; any IOException or RuntimeException leaves
        // it unchanged, including the one thrown when the item extra is missing and item.uri is
        // read.
        String result = "ERROR";
        try {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // A missing type extra means ringtone; any value other than notification or alarm also
            // goes to the Ringtones directory in setSound.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            setSound(item, folder, type);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        // Sent on both paths, so every request gets exactly one reply; Audio335522Test waits on
        // these two actions.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }

    private void setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // guessContentTypeFromName returns null for an unknown extension, so the wildcard audio
        // type keeps the column filled.
        String mimeType = URLConnection.guessContentTypeFromName(name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one flag is true, and the track is always kept out of
        // the music library.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        Uri uri;
        // From Q on, the row is inserted first and the bytes are written through its output
        // stream; before Q, the file is written to the public directory first and then registered
        // by its path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore places the file in the public directory and hands out its stream.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null uri means the insert failed; throwing here turns it into the ERROR broadcast
            // before any default changes.
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            // Java evaluates arguments left to right, so open runs before the row's output stream
            // is requested.
            copy(open(item, folder), getContentResolver().openOutputStream(uri));
        } else {
            File targetDir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs is tried only when the directory is missing; if it returns false, the copy is
            // never attempted.
            if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
                throw new IOException("Unable to create " + targetDir);
            }
            File target = new File(targetDir, name);
            copy(open(item, folder), new FileOutputStream(target));
            // The DATA column points the new row at the file just written.
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException("MediaStore refused " + target);
            }
        }
        // Reached only with a non-null uri, so a failure anywhere above leaves the previous
        // default in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /**
     * The track: an asset under the playlist's folder, a file, or a file at an address.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder opens the uri at the asset root; otherwise the two are
            // joined, so folder tones and uri bell.wav give tones/bell.wav.
            return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else if (item.type == AudioItem.TrackType.FILE) {
            return new FileInputStream(item.uri);
        } else if (item.type == AudioItem.TrackType.URL) {
            // No status check is made here; for HTTP a 404 makes openStream throw, and the request
            // ends as ERROR.
            return new URL(item.uri).openStream();
        }
        // Any other track kind is refused, which also yields the ERROR broadcast.
        throw new IOException("Not a file: " + item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when reading or writing fails, the output
        // first.
        try (InputStream source = in; OutputStream target = out) {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at the end of the stream, so a short read simply writes fewer
            // bytes.
            while ((count = source.read(buffer)) != -1) {
                target.write(buffer, 0, count);
            }
        }
    }
}
