package com.mivorio.dev798759.app1026934;

import android.widget.Toast;

final class Audio587947_NoPendingItemRunnable implements Runnable {
    final Audio587947 this$0;

    Audio587947_NoPendingItemRunnable(Audio587947 audio) {
        this.this$0 = audio;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        // The 1 is Toast.LENGTH_LONG; dialog 3 is closed first so the message is visible.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
