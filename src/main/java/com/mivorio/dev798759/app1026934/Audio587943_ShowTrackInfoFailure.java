/*
 * Opens dialog 2 with only the item's title and description after removing dialog 3 and stopping
 * the blinking. The artist, album, year and shoutcast fields are blanked. The refresh animation
 * starts before the fields are filled. Playback state is saved before showingTrackInfo is set.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587943_ShowTrackInfoFailure
implements Runnable {
    final Audio587943 activity;
    final AudioItem item;

    Audio587943_ShowTrackInfoFailure(Audio587943 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.startRefreshAnimation();
        this.activity.trackTitle = this.item.title;
        this.activity.trackArtist = "";
        this.activity.trackAlbum = "";
        this.activity.trackYear = "";
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        this.activity.savePlaybackState();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
