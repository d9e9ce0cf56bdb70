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
        Playlist list = new Playlist.PlaylistExpander("Audio335621/playlist_784751_702461_335621", null)
                .addTracks(new String[]{"missing.wav"}, new String[]{"Lost Tone"}, new String[]{"Gone."}, new String[]{"asset"}).build();
        new Playlist.PlaylistFile(list).save(context, "Audio335621_playlist.json");

        Dialog sheet = trackInfo(open(1), 0);
        assertEquals("Lost Tone", text(sheet, R.id.title_text));
        assertEquals("Gone.", text(sheet, R.id.description_text));
        assertFalse(shown(sheet, R.id.artist_text));
    }
}
