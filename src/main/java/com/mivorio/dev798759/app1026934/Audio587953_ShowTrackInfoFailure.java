/*
 * Opens dialog 2 for an item with no track info: it closes dialog 3 and stops the title blink.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587953_ShowTrackInfoFailure implements Runnable {

    final Audio587953 owner;

    final AudioItem item;

    Audio587953_ShowTrackInfoFailure(final Audio587953 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.showRefreshAnimation();
        // Title and description come from the item; artist, album, year and shoutcast are all
        // blanked.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.savePlaybackState();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
