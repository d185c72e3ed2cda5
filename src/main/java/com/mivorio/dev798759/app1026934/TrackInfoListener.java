package com.mivorio.dev798759.app1026934;

/** Hears the tags read for a track; null when none could be read. */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
