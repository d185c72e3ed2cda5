/*
 * Sends track-info results for one AudioItem back to the Audio587947 screen. onResult passes a
 * DownloadResult to showTrackInfo. onTrackInfo fills the screen's trackInfo fields, using empty
 * strings when no TrackInfo arrived, then closes dialog 3 and opens dialog 2.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587947_MetadataCallback implements TrackInfoListener, TrackInfoTask.Listener {
    final Audio587947 activity;
    final AudioItem item;

    Audio587947_MetadataCallback(Audio587947 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    // The screen's file and asset tasks report here; the result goes to its dialog.
    @Override
    public final void onResult(DownloadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        // Title and description always come from the item. Only artist, album and year come from
        // trackInfo.
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // The playback position is saved and the flag set before dialog 2 opens.
        this.activity.savePlaybackPosition();
        this.activity.showingTrackInfo = true;
        this.activity.showRefreshAction();
        this.activity.showDialog(2);
    }
}
