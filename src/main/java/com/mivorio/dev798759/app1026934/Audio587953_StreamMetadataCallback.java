/*
 * Listens to a download for one item: a result is handed with that item to the owner's
 * showTrackInfo, and some errors store their message in the owner's lastBadHtml.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587953_StreamMetadataCallback implements Downloader.DownloadListener {

    final Audio587953 owner;

    final AudioItem item;

    Audio587953_StreamMetadataCallback(final Audio587953 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only codes -3 and -1 keep the message as lastBadHtml; every other code is ignored.
        switch (code) {
        case -3:
            break;
        case -1:
            break;
        default:
            return;
        }
        // Each -3 or -1 error overwrites any message stored by an earlier one.
        owner.lastBadHtml = message;
    }
}
