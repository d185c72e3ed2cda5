package com.mivorio.dev798759.app1026934;

/**
 * Information about a track: a live stream's server status (the fields of its SHOUTcast status
 * page) and the title of what is playing, or the embedded title of a file.
 */
public class DownloadResult {

    private static final DownloadResult EMPTY = new DownloadResult();

    /** 1 when the stream is on the air. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String songTitle = "";

    /** The one shared result that stands for "no information"; compared by identity. */
    public static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null. */
    public String getSongTitle() {
        return songTitle;
    }
}
