/*
 * Removes dialog 3 from Audio587949 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev798759.app1026934;

import android.widget.Toast;

final class Audio587949_NoPendingItemRunnable
implements Runnable
{
   Audio587949_NoPendingItemRunnable(final Audio587949 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      Toast
         .makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
         .show();
   }

   final Audio587949 audio;
}
