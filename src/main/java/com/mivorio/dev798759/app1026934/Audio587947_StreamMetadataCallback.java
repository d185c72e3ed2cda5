/*
 * Listens for a stream item's metadata download. Results go to the screen's showTrackInfo, and
 * failed lookups are recorded in lastBadHtml.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587947_StreamMetadataCallback implements Downloader.DownloadListener {
    final Audio587947 activity;
    final AudioItem item;

    Audio587947_StreamMetadataCallback(Audio587947 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // A stream with no usable status is not queried again.
        if (result == null || result == DownloadResult.empty()) {
            this.activity.lastBadHtml = this.item.uri;
        }
        this.activity.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String msgOrHtml, int errCode) {
        // Only codes -3 and -1 record the message. Any other code is ignored.
        if (errCode == -3 || errCode == -1) {
            this.activity.lastBadHtml = msgOrHtml;
        }
    }
}
