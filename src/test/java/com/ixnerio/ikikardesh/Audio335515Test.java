/*
 * Runs the shared menu screen checks from MenuScreenJobs against Audio335515, titled Day Tones and
 * not opened from the manager.
 */
package com.ixnerio.ikikardesh;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio335515Test extends MenuScreenJobs<Audio335515> {

    @Override
    protected Class<Audio335515> screenClass() {
        return Audio335515.class;
    }

    @Override
    protected String title() {
        return "Day Tones";
    }

    @Override
    protected boolean fromManager() {
        return false;
    }
}
