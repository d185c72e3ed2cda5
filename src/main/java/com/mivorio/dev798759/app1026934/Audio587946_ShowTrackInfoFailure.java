/*
 * Fills the activity's track-info fields from the item alone, with empty artist, album, year and
 * shoutcast, for when no track info could be fetched. It then shows dialog 2 in place of dialog 3.
 * The refresh menu item is updated before the fields are set.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587946_ShowTrackInfoFailure implements Runnable {
final Audio587946 activity;
final AudioItem item;
Audio587946_ShowTrackInfoFailure(Audio587946 activity, AudioItem item) {
this.activity = activity;
this.item = item;
}
@Override
public final void run() {
activity.removeDialog(3);
activity.stopBlinking();
activity.updateRefreshMenuItem();
activity.trackInfoTitle = item.title;
activity.trackInfoArtist = "";
activity.trackInfoAlbum = "";
activity.trackInfoYear = "";
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;
activity.savePlaylistState();
activity.showingTrackInfo = true;
activity.showDialog(2);
}
}
