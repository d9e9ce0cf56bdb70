/*
 * Runs the shared menu screen checks from MenuScreenJobs against Audio301238, titled Morning Radio
 * and opened from the manager.
 */
package com.ixnerio.ikikardesh;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio301238Test extends MenuScreenJobs<Audio301238> {

    @Override
    protected Class<Audio301238> screenClass() {
        return Audio301238.class;
    }

    @Override
    protected String title() {
        return "Morning Radio";
    }

    @Override
    protected boolean fromManager() {
        return true;
    }
}
