package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio301238Test {

    private TestSupport.Host host;
    private AudioService service;

    @Before
    public void setUp() {
        TestSupport.resetLocalBroadcasts();
        host = new TestSupport.Host();
        service = host.startAudioService();
    }

    private ActivityController<Audio301238> open() {
        ActivityController<Audio301238> controller = Robolectric.buildActivity(Audio301238.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static String row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.getChildAt(position).findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void openingShowsTitleAndTracks() {
        Audio301238 screen = open().get();
        assertEquals("Morning Radio", screen.getTitle().toString());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals("Morning Tone", row(list, 0));
        assertEquals("Live Radio", row(list, 2));
        assertTrue(screen.getFileStreamPath("Audio301238_playlist.json").exists());
    }
}
