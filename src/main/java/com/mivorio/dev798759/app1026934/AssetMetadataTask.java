package com.mivorio.dev798759.app1026934;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the embedded title of a bundled audio asset for the track information. The task closes the
 * descriptor it is given.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected DownloadResult doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(),
                assets[0].getLength());
            return FileMetadataTask.readTitle(retriever);
        } catch (RuntimeException e) {
            return DownloadResult.empty();
        } finally {
            FileMetadataTask.release(retriever);
            try {
                assets[0].close();
            } catch (IOException e) {
                // The title has been read or has failed already.
            }
        }
    }
}
