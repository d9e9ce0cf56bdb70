package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio335621Test extends ScreenJobs<Audio335621> {

    @Override
    protected Class<Audio335621> screenClass() {
        return Audio335621.class;
    }

    @Override
    protected String title() {
        return "Night Radio";
    }

    @Override
    protected boolean fromManager() {
        return true;
    }

    @Test
    public void trackInfoOfAnUnreadableAssetShowsTheBasicSheet() throws Exception {
        Dialog sheet = trackInfo(openWith(new String[]{"missing.wav"}, new String[]{"Lost Tone"}, new String[]{"Gone."}, new String[]{"asset"}), 0);
        assertEquals("Lost Tone", text(sheet, R.id.title_text));
        assertEquals("Gone.", text(sheet, R.id.description_text));
        assertFalse(shown(sheet, R.id.artist_text));
    }
}
