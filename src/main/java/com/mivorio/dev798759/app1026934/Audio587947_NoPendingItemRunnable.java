/*
 * A Runnable that closes the Audio587947 screen's dialog 3 and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev798759.app1026934;

import android.widget.Toast;

final class Audio587947_NoPendingItemRunnable implements Runnable {
    final Audio587947 activity;

    Audio587947_NoPendingItemRunnable(Audio587947 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is closed first so the message is visible.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
