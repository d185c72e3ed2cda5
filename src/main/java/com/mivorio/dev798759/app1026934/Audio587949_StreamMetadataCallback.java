/*
 * A download listener for one item: a successful result is passed to audio.showTrackInfo together
 * with that item.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587949_StreamMetadataCallback
implements Downloader.DownloadListener
{
   final AudioItem item;

   Audio587949_StreamMetadataCallback(final Audio587949 audio, final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(DownloadResult result)
   {
      audio.showTrackInfo(item, result);
   }

   @Override
   public final void onError(final String message, final int code)
   {
      // Only codes -3 and -1 keep the message in lastBadHtml. Any other code is ignored, and no
      // dialog or toast is shown here.
      if (code == -3
            || code == -1)
      {
         audio.lastBadHtml = message;
      }
   }

   final Audio587949 audio;
}
