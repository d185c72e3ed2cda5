package com.mivorio.dev798759.app1026934;

final class Audio587945$17 implements Callback {
final Audio587945 activity;
final AudioItem item;
Audio587945$17(Audio587945 paramAudio, AudioItem paramAudioItem) {
activity = paramAudio;
item = paramAudioItem;
}
@Override
public final void onTrackInfo(TrackInfo paramTrackInfo) {
// Closes dialog 3 first, then fills the info fields, and only after trackInfoLoaded is set does it
// open dialog 2.
activity.removeDialog(3);
Audio587945.access$5300(activity);
activity.infoTitle = item.title;
if (paramTrackInfo != null) {
activity.infoArtist = paramTrackInfo.artist;
activity.infoAlbum = paramTrackInfo.album;
activity.infoYear = paramTrackInfo.year;
} else {
activity.infoArtist = "";
activity.infoAlbum = "";
activity.infoYear = "";
}
activity.infoComment = "";
activity.infoDescription = item.description;
Audio587945.access$5100(activity);
activity.trackInfoLoaded = true;
Audio587945.access$5500(activity);
activity.showDialog(2);
}
}
