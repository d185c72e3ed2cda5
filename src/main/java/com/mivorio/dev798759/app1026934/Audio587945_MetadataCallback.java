/*
 * Copies the track info returned for one item into the activity's track-info fields, with title
 * and description always taken from the item. A null result leaves artist, album and year as empty
 * strings. Playback state is saved before the info dialog appears.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587945_MetadataCallback implements TrackInfoListener {
final Audio587945 activity;
final AudioItem item;
Audio587945_MetadataCallback(Audio587945 activity, AudioItem item) {
this.activity = activity;
this.item = item;
}
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
// Closes dialog 3 first, then fills the info fields, and only after showingTrackInfo is set does it
// open dialog 2.
activity.removeDialog(3);
activity.stopTitleBlink();
activity.trackInfoTitle = item.title;
if (trackInfo != null) {
activity.trackInfoArtist = trackInfo.artist;
activity.trackInfoAlbum = trackInfo.album;
activity.trackInfoYear = trackInfo.year;
} else {
activity.trackInfoArtist = "";
activity.trackInfoAlbum = "";
activity.trackInfoYear = "";
}
// The shoutcast field is cleared on every call, whether or not track info arrived.
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;
activity.savePlaybackState();
activity.showingTrackInfo = true;
activity.showRefreshAction();
activity.showDialog(2);
}
}
