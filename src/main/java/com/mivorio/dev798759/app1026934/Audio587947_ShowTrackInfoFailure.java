/*
 * A Runnable that opens the track-info dialog when no metadata was obtained. It closes dialog 3,
 * stops blinking, fills title and description from the item with empty artist, album, year and
 * shoutcast fields, saves the playback position and opens dialog 2.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587947_ShowTrackInfoFailure implements Runnable {
    final Audio587947 activity;
    final AudioItem item;

    Audio587947_ShowTrackInfoFailure(Audio587947 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.showRefreshAction();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.savePlaybackPosition();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
