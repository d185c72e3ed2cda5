/*
 * Fills the owner's track-info fields for one item once its track info arrives: it closes dialog
 * 3, stops the title blink, takes title and description from the item and artist, album and year
 * from the result, saves playback state, starts the refresh animation and opens dialog 2.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587953_MetadataCallback implements TrackInfoListener {

    final Audio587953 owner;

    final AudioItem item;

    Audio587953_MetadataCallback(final Audio587953 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of reading them; title and
        // description still come from the item.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.savePlaybackState();
        owner.showingTrackInfo = true;
        owner.showRefreshAnimation();
        owner.showDialog(2);
    }
}
