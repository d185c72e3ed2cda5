package com.mivorio.dev798759.app1026934;

final class Audio587947_StreamMetadataCallback implements Downloader.DownloadListener {
    final Audio587947 this$0;
    final AudioItem val$item;

    Audio587947_StreamMetadataCallback(Audio587947 audio, AudioItem audioItem) {
        this.this$0 = audio;
        this.val$item = audioItem;
    }

    @Override // com.mivorio.dev798759.app1026934.Downloader.DownloadListener
    public final void onResult(DownloadResult result) {
        // A stream with no usable status is not queried again.
        if (result == null || result == DownloadResult.empty()) {
            this.this$0.lastBadHtml = this.val$item.uri;
        }
        this.this$0.showTrackInfo(this.val$item, result);
    }

    @Override // com.mivorio.dev798759.app1026934.Downloader.DownloadListener
    public final void onError(String msgOrHtml, int errCode) {
        // Only error codes -3 and -1 keep the message as the last bad HTML; other errors are
        // ignored.
        if (errCode == -3 || errCode == -1) {
            this.this$0.lastBadHtml = msgOrHtml;
        }
    }
}
