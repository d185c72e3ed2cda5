/*
 * Stand-in for the ad service: this build has no ad network, so the ad slot is hidden and nothing
 * is loaded.
 */
package com.mivorio.dev798759.app1026934;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    /** Hides the ad container, since no ad is ever loaded. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Resets the ad state; the stand-in holds none. */
    public static void refresh() {
    }
}
