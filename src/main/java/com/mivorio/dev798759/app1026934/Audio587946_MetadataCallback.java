/*
 * Copies the track info returned for one item into the activity's track-info fields, with title
 * and description always taken from the item. A null result leaves artist, album and year as empty
 * strings. Playlist state is saved before the info dialog appears.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587946_MetadataCallback implements TrackInfoListener {
final Audio587946 activity;
final AudioItem item;
Audio587946_MetadataCallback(Audio587946 activity, AudioItem item) {
this.activity = activity;
this.item = item;
}
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
// Closes dialog 3 first, then fills the info fields, and only after showingTrackInfo is set does it
// open dialog 2.
activity.removeDialog(3);
activity.stopBlinking();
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
activity.savePlaylistState();
activity.showingTrackInfo = true;
activity.updateRefreshMenuItem();
activity.showDialog(2);
}
}
