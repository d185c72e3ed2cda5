package com.mivorio.dev798759.app1026934;

final class Audio587943_StreamMetadataCallback
implements Downloader.DownloadListener {
    final Audio587943 activity;
    final AudioItem item;

    Audio587943_StreamMetadataCallback(Audio587943 audio587943, AudioItem audioItem) {
        this.activity = audio587943;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult resultItem) {
        this.activity.showTrackInfo(this.item, resultItem);
    }

    @Override
    public final void onError(String string, int n) {
        // Only error codes -3 and -1 store the message for later display; any other code is
        // ignored without a trace.
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = string;
        }
    }
}
