package com.mivorio.dev798759.app1026934;

final class Audio587946_StreamMetadataCallback implements Downloader.DownloadListener {
final Audio587946 activity;
final AudioItem item;
Audio587946_StreamMetadataCallback(Audio587946 paramAudio, AudioItem paramAudioItem) {
activity = paramAudio;
item = paramAudioItem;
}
@Override
public final void onResult(DownloadResult paramResultItem) {
activity.showTrackInfo(item, paramResultItem);
}
@Override
public final void onError(String paramString, int paramInt) {
// Only error codes -3 and -1 keep the text as lastBadHtml; every other code is dropped.
if ((paramInt != -3) && (paramInt != -1)) {
return;
}
activity.lastBadHtml = paramString;
}
}
