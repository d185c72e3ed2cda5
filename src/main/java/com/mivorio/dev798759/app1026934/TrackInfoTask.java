package com.mivorio.dev798759.app1026934;

import android.os.AsyncTask;

/**
 * Fetches information about a track in the background and hands it to its listener on the main
 * thread. A cancelled task does not call its listener, so a result never reaches a screen that has
 * gone.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, DownloadResult> {

    public interface Listener {
        void onResult(DownloadResult result);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (!isCancelled() && listener != null) {
            listener.onResult(result);
        }
    }
}
