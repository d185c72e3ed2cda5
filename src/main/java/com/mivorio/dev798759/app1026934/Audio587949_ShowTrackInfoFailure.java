/*
 * Shows the track-info dialog for an item that has no fetched info. It fills the title and
 * description from the item and blanks the artist, album, year and Shoutcast values. Like the
 * metadata callback with null info, it saves playback state before showing dialog 2, but it starts
 * the refresh animation first.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587949_ShowTrackInfoFailure
implements Runnable
{
   final AudioItem item;

   Audio587949_ShowTrackInfoFailure(final Audio587949 audio, final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.stopTitleBlink();
      audio.showRefreshAnimation();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.savePlaybackState();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }

   final Audio587949 audio;
}
