package com.mivorio.dev798759.app1026934;

final class Audio587943_StreamMetadataCallback
implements Downloader.DownloadListener {
    final Audio587943 activity;
    final AudioItem item;

    Audio587943_StreamMetadataCallback(Audio587943 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 store the message in lastBadHtml; any other code is
        // ignored without a trace.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
