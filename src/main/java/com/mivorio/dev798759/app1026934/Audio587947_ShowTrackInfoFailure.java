package com.mivorio.dev798759.app1026934;

final class Audio587947_ShowTrackInfoFailure implements Runnable {
    final Audio587947 this$0;
    final AudioItem val$item;

    Audio587947_ShowTrackInfoFailure(Audio587947 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.showRefreshAction();
        this.this$0.trackInfoTitle = this.val$item.title;
        // Only the item's own title and description are shown, with the rest left blank.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.savePlaybackPosition();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
