package com.ixnerio.ikikardesh;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
