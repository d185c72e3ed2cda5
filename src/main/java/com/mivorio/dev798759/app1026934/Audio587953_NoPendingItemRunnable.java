/*
 * Closes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as the toast's context.
 */
package com.mivorio.dev798759.app1026934;

import android.widget.Toast;

final class Audio587953_NoPendingItemRunnable implements Runnable {

    final Audio587953 owner;

    Audio587953_NoPendingItemRunnable(final Audio587953 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
