/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, leaving every
 * track field unchanged.
 */
package com.mivorio.dev798759.app1026934;

import android.widget.Toast;

final class Audio587943_NoPendingItemRunnable
implements Runnable {
    final Audio587943 activity;

    Audio587943_NoPendingItemRunnable(Audio587943 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
