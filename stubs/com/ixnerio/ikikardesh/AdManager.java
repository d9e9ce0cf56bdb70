/*
 * A null container is skipped; reset clears nothing.
 */
package com.ixnerio.ikikardesh;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad and hides the screen's
 * ad container.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Forgets any loaded ad; there is none.
     */
    public static void reset() {
    }
}
