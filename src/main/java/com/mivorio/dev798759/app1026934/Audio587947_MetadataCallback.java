package com.mivorio.dev798759.app1026934;

final class Audio587947_MetadataCallback implements TrackInfoListener, TrackInfoTask.Listener {
    final Audio587947 this$0;
    final AudioItem val$item;

    Audio587947_MetadataCallback(Audio587947 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    // The screen's file and asset tasks report here; the result goes to its dialog.
    @Override // com.mivorio.dev798759.app1026934.TrackInfoTask.Listener
    public final void onResult(DownloadResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override // com.mivorio.dev798759.app1026934.TrackInfoListener
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 before dialog 2 shows the track info.
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result still opens the dialog, with blank artist, album and year.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared here because this path has no Shoutcast data.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.savePlaybackPosition();
        this.this$0.showingTrackInfo = true;
        this.this$0.showRefreshAction();
        this.this$0.showDialog(2);
    }
}
