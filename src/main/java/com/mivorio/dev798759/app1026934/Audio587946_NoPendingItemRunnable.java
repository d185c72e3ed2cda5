package com.mivorio.dev798759.app1026934;

import android.widget.Toast;

final class Audio587946_NoPendingItemRunnable implements Runnable {
final Audio587946 activity;
Audio587946_NoPendingItemRunnable(Audio587946 activity) {
this.activity = activity;
}
@Override
public final void run() {
// The toast is shown once dialog 3 has been closed.
activity.removeDialog(3);
Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
