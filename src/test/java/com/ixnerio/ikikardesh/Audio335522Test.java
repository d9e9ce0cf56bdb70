/*
 * Runs the shared menu screen checks on Audio335522, titled Episodes, and adds one test. The test
 * sets a URL track as the notification sound through the context menu, then checks that a second
 * track answering 404 fails without changing that default.
 */
package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class Audio335522Test extends MenuScreenJobs<Audio335522> {

    @Override
    protected Class<Audio335522> screenClass() {
        return Audio335522.class;
    }

    @Override
    protected String title() {
        return "Episodes";
    }

    @Override
    protected boolean fromManager() {
        return true;
    }

    @Test
    public void aUrlTrackIsFetchedOnceAndSetAsNotificationSound() throws Exception {
        AtomicInteger fetches = new AtomicInteger();
        // Counts requests so the test can prove the track is fetched once and arrives as all 3000
        // bytes.
        server.createContext("/episode1.mp3", exchange -> {
            fetches.incrementAndGet();
            exchange.sendResponseHeaders(200, 3000);
            exchange.getResponseBody().write(new byte[3000]);
            exchange.close();
        });
        // A second track that answers 404, to drive the failure path.
        TestSupport.serve(server, "/gone.mp3", 404, "text/plain", new byte[0]);
        Audio335522 screen = openWith(new String[]{TestSupport.url(server, "/episode1.mp3"), TestSupport.url(server, "/gone.mp3")},
                new String[]{"Episode One", "Gone"}, new String[]{"", ""}, new String[]{"url", "url"});
        canWriteSettings(true);
        shadowOf(context).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // The buffer later checked against the 3000 bytes served.
        ByteArrayOutputStream file = mediaStoreFile();
        screen.onContextItemSelected(entry(screen, 0, "Set as notification sound"));
        ringtones.await(RINGTONE_SET);
        assertEquals(1, fetches.get());
        assertEquals(3000, file.size());
        assertEquals("episode1.mp3", lastInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // The stored default is the inserted row, so dropping its trailing numeric id must leave
        // the external audio content uri.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, Uri.parse(sound.toString().replaceFirst("/\\d+$", "")));

        // Clearing earlier broadcasts ensures the next await sees only the reply to the second
        // request.
        ringtones.intents.clear();
        screen.onContextItemSelected(entry(screen, 1, "Set as notification sound"));
        ringtones.await("com.ixnerio.ikikardesh.SetRingtoneService.ERROR");
        // The failed request must leave the default from the first request unchanged.
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
    }
}
