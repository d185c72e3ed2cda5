package com.mivorio.dev798759.app1026934;

/** The tags of a track that the track-information dialog shows beside its title. */
class TrackInfo {
    String artist;
    String album;
    String year;
}
