package com.mivorio.dev798759.app1026934;

final class Audio587949_StreamMetadataCallback
implements Downloader.DownloadListener
{
   final AudioItem item;

   Audio587949_StreamMetadataCallback(final Audio587949 _audio, final AudioItem _item)
   {
      audio = _audio;
      item = _item;
   }

   @Override
   public final void onResult(DownloadResult response)
   {
      audio.showTrackInfo(item, response);
   }

   @Override
   public final void onError(final String msg, final int errorCode)
   {
      // Only error codes -3 and -1 record the message; other download errors are ignored.
      if (errorCode == -3
            || errorCode == -1)
      {
         // Stores the error text on the activity for later use.
         audio.lastBadHtml = msg;
      }
   }

   final Audio587949 audio;
}
