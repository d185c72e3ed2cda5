package com.mivorio.dev798759.app1026934;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the embedded title of an audio file, given by its path or URL, for the track information.
 */
public class FileMetadataTask extends TrackInfoTask<String> {

    public FileMetadataTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // setDataSource(String) opens a local file only; a URL needs the variant with headers.
            if (paths[0].contains("://")) {
                retriever.setDataSource(paths[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(paths[0]);
            }
            return readTitle(retriever);
        } catch (RuntimeException e) {
            return DownloadResult.empty();
        } finally {
            release(retriever);
        }
    }

    /**
     * The embedded title, as "artist - title" when both are there; DownloadResult.empty() without
     * a title.
     */
    static DownloadResult readTitle(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if ((title == null)  ||  (title.trim().length() == 0)) {
            return DownloadResult.empty();
        }
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        DownloadResult result = new DownloadResult();
        result.songTitle = ((artist == null)  ||  (artist.trim().length() == 0))
            ? title.trim() : artist.trim() + " - " + title.trim();
        return result;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to read from it.
        }
    }
}
