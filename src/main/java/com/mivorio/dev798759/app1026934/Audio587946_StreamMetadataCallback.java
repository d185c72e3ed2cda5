/*
 * Forwards a finished download for the item to the activity's showTrackInfo. On error it keeps the
 * message in lastBadHtml only for codes -3 and -1 and ignores all other codes.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587946_StreamMetadataCallback implements Downloader.DownloadListener {
final Audio587946 activity;
final AudioItem item;
Audio587946_StreamMetadataCallback(Audio587946 activity, AudioItem item) {
this.activity = activity;
this.item = item;
}
@Override
public final void onResult(DownloadResult result) {
activity.showTrackInfo(item, result);
}
@Override
public final void onError(String message, int code) {
if ((code != -3) && (code != -1)) {
return;
}
activity.lastBadHtml = message;
}
}
