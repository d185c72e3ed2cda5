package com.mivorio.dev798759.app1026934;

final class Audio587945$18 implements Runnable {
final Audio587945 activity;
final AudioItem item;
Audio587945$18(Audio587945 paramAudio, AudioItem paramAudioItem) {
activity = paramAudio;
item = paramAudioItem;
}
@Override
public final void run() {
// This is the fallback when there is no metadata: it shows only the item's title and description,
// with the other fields empty.
activity.removeDialog(3);
Audio587945.access$5300(activity);
Audio587945.access$5500(activity);
activity.infoTitle = item.title;
activity.infoArtist = "";
activity.infoAlbum = "";
activity.infoYear = "";
activity.infoComment = "";
activity.infoDescription = item.description;
Audio587945.access$5100(activity);
activity.trackInfoLoaded = true;
activity.showDialog(2);
}
}
