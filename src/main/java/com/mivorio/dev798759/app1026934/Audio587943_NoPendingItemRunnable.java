package com.mivorio.dev798759.app1026934;

import android.widget.Toast;

final class Audio587943_NoPendingItemRunnable
implements Runnable {
    final Audio587943 activity;

    Audio587943_NoPendingItemRunnable(Audio587943 audio587943) {
        this.activity = audio587943;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
