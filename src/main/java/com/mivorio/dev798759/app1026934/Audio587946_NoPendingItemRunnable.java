package com.mivorio.dev798759.app1026934;

import android.widget.Toast;

final class Audio587946_NoPendingItemRunnable implements Runnable {
final Audio587946 activity;
Audio587946_NoPendingItemRunnable(Audio587946 paramAudio) {
activity = paramAudio;
}
@Override
public final void run() {
// Shows a long toast, since the duration argument is 1, once dialog 3 has been closed.
activity.removeDialog(3);
Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
}
}
