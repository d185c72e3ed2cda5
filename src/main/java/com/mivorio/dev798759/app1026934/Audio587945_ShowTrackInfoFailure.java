/*
 * Fills the activity's track-info fields from the item alone, with empty artist, album, year and
 * shoutcast, for when no track info could be fetched. It then shows dialog 2 in place of dialog 3.
 * The refresh action is shown before the fields are set.
 */
package com.mivorio.dev798759.app1026934;

final class Audio587945_ShowTrackInfoFailure implements Runnable {
final Audio587945 activity;
final AudioItem item;
Audio587945_ShowTrackInfoFailure(Audio587945 activity, AudioItem item) {
this.activity = activity;
this.item = item;
}
@Override
public final void run() {
activity.removeDialog(3);
activity.stopTitleBlink();
activity.showRefreshAction();
activity.trackInfoTitle = item.title;
activity.trackInfoArtist = "";
activity.trackInfoAlbum = "";
activity.trackInfoYear = "";
activity.trackInfoShoutcast = "";
activity.trackInfoDescription = item.description;
activity.savePlaybackState();
activity.showingTrackInfo = true;
activity.showDialog(2);
}
}
