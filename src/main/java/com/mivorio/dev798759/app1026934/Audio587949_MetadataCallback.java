/*
 * Fills the track-info fields of Audio587949 for one item once the track info arrives, then saves
 * playback state and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587949_MetadataCallback
implements TrackInfoListener
{
   final AudioItem item;

   Audio587949_MetadataCallback(final Audio587949 audio, final AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(3);
      audio.stopTitleBlink();
      audio.trackInfoTitle = item.title;
      // Title and description always come from the item. Artist, album and year are blanked when
      // trackInfo is null, and the Shoutcast field is always cleared.
      if (trackInfo != null) {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      }
      else {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.savePlaybackState();
      audio.showingTrackInfo = true;
      audio.showRefreshAnimation();
      audio.showDialog(2);
   }

   final Audio587949 audio;
}
