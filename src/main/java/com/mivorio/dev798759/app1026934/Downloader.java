package com.mivorio.dev798759.app1026934;

/**
 * Two network jobs: as a task, it reads a live stream's status for the track information; its
 * static download() fetches a file for the download cache.
 */
public class Downloader extends TrackInfoTask<String> {

    public Downloader(TrackInfoTask.Listener listener) {
        super(listener);
    }

    // ---- Stream status (track information) ----

    @Override
    protected DownloadResult doInBackground(String... urls) {
        return DownloadResult.empty();
    }

    // ---- File download (download cache) ----

}
