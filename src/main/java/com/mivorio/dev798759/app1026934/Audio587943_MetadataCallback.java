/*
 * Fills the activity's track fields and opens dialog 2 once track details for one AudioItem
 * arrive. Title and description come from the item. Artist, album and year come from the result,
 * and all three are blank when it is null. The shoutcast field is always cleared. Dialog 3 is
 * removed and blinking stops first.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587943_MetadataCallback
implements TrackInfoListener {
    final Audio587943 activity;
    final AudioItem item;

    Audio587943_MetadataCallback(Audio587943 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.trackTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackAlbum = trackInfo.album;
            this.activity.trackYear = trackInfo.year;
        } else {
            this.activity.trackArtist = "";
            this.activity.trackAlbum = "";
            this.activity.trackYear = "";
        }
        this.activity.trackShoutcast = "";
        this.activity.trackDescription = this.item.description;
        // The playback state is saved before showingTrackInfo is set and the dialog opens.
        this.activity.savePlaybackState();
        this.activity.showingTrackInfo = true;
        this.activity.startRefreshAnimation();
        this.activity.showDialog(2);
    }
}
