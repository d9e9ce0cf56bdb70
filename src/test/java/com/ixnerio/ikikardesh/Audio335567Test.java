/*
 * Runs the shared menu screen checks from MenuScreenJobs against Audio335567, titled Bells and not
 * opened from the manager.
 */
package com.ixnerio.ikikardesh;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio335567Test extends MenuScreenJobs<Audio335567> {

    @Override
    protected Class<Audio335567> screenClass() {
        return Audio335567.class;
    }

    @Override
    protected String title() {
        return "Bells";
    }

    @Override
    protected boolean fromManager() {
        return false;
    }
}
