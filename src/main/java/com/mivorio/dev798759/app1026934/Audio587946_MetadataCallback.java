package com.mivorio.dev798759.app1026934;

final class Audio587946_MetadataCallback implements TrackInfoListener {
final Audio587946 activity;
final AudioItem item;
Audio587946_MetadataCallback(Audio587946 paramAudio, AudioItem paramAudioItem) {
activity = paramAudio;
item = paramAudioItem;
}
@Override
public final void onTrackInfo(TrackInfo paramTrackInfo) {
// Closes dialog 3 first, then fills the info fields, and only after showingTrackInfo is set does it
// open dialog 2.
activity.removeDialog(3);
activity.stopBlinking();
activity.trackInfoTitle = item.title;
if (paramTrackInfo != null) {
activity.trackInfoArtist = paramTrackInfo.artist;
activity.trackInfoAlbum = paramTrackInfo.album;
activity.trackInfoYear = paramTrackInfo.year;
} else {
activity.trackInfoArtist = "";
activity.trackInfoAlbum = "";
activity.trackInfoYear = "";
}
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;
activity.savePlaylistState();
activity.showingTrackInfo = true;
activity.updateRefreshMenuItem();
activity.showDialog(2);
}
}
