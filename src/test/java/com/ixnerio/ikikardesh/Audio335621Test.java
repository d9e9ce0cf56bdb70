/*
 * Runs the common screen checks from ScreenJobs on Audio335621, titled Night Radio, and adds two
 * tests. One shows the basic track info sheet for an asset that cannot be read. The other checks
 * that the chosen track and paused position are shown again after the screen is destroyed and
 * reopened.
 */
package com.ixnerio.ikikardesh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
        // With nothing readable, no tag rows appear, only the title and description.
        assertFalse(shown(sheet, R.id.artist_text));
    }

    @Test
    public void comingBackShowsTheHeldTrackAndNoShuffleOrRepeat() {
        ActivityController<Audio335621> controller = openController(array("files").length);
        Audio335621 screen = controller.get();
        // Neither the shuffle nor the repeat indicator is shown at any point on this screen.
        assertFalse(shown(screen, R.id.indicator_shuffle) || shown(screen, R.id.indicator_repeat));
        TestSupport.row(list(screen), 1).performClick();
        settle();
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Simulates a user drag to 6000 ms; the true flag marks the change as coming from the
        // user.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
        screen.findViewById(R.id.pause).performClick();
        settle();
        // Tearing the activity down fully means the next open must rebuild its state from what was
        // held elsewhere.
        controller.pause().stop().destroy();

        Audio335621 again = open();
        assertEquals(array("titles")[1], text(again, R.id.track_title));
        assertEquals(6000, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
        // 6000 ms in m:ss form is 0:06.
        assertEquals("0:06", text(again, R.id.time_current));
        assertEquals("0:10", text(again, R.id.time_total));
    }
}
