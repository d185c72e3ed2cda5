/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's extras plus FROM_URI. onHandleIntent reads the
 * URI, target path, accept header, refused MIME types and overwrite flag. downloadFile then
 * resolves the target, holds a Wi-Fi lock, sends DOWNLOADING and hands the transfer to Downloader
 * with a ProgressListener that sends PROGRESS. onStartCommand runs on the main thread and handles
 * CANCEL intents at once by setting the shared volatile flags and the current listener's flag.
 * After the transfer the worker sends CANCELLED or DOWNLOADED, or nothing more if ERROR was
 * already sent.
 */
package com.mivorio.dev798759.app1026934;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * Written by onStartCommand or onDestroy on the main thread and read by the worker after the
     * transfer, hence volatile; it is reset at the start of each request.
     */
    private volatile boolean cancelled;
    /**
     * True when onStartCommand has already broadcast CANCELLED for the current request, so
     * onHandleIntent does not send it a second time.
     */
    private volatile boolean cancelBroadcast;
    /**
     * Timestamp of the request being processed; a CANCEL with an older nonzero timestamp counts as
     * stale, and zero on either side turns the check off.
     */
    private volatile long timestamp;
    /**
     * URI of the download in progress, or null between requests; a CANCEL that names a URI must
     * equal it.
     */
    private volatile String fromUri;
    /**
     * Listener of the most recent transfer; onStartCommand and onDestroy set its flag, which
     * onProgress hands back to Downloader.
     */
    ProgressListener listener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Returning here keeps a queued CANCEL from resetting the flags or starting a download.
        if ("com.mivorio.dev798759.app1026934.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Flags left over from an earlier cancelled request are cleared so they do not abort this
        // one.
        cancelled = false;
        cancelBroadcast = false;
        fromUri = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev798759.app1026934.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev798759.app1026934.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the OVERWRITE extra, an existing target file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev798759.app1026934.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            File result = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // A cancel is reported even when download returned a file, since the flag may have
            // been set mid-transfer; one that onStartCommand already broadcast is not sent again.
            if (cancelled) {
                if (!cancelBroadcast)
                    broadcastCancelled(fromUri, intent);
            } else if (result != null) {
                broadcastDownloaded(fromUri, result.getAbsolutePath(), intent);
            }
            // Nothing is downloading now, so a later cancel matches no download.
            fromUri = null;
            return;
        }
        // Reached when the URI or target path extra is missing, so fromUri in this broadcast may
        // be null.
        broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent sourceIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File toFile;
        toFile = new File(toPath);
        // For a directory target, the file name is guessed from the URL alone, with no content
        // disposition or MIME type passed, and placed inside that directory.
        if (toFile.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // With overwrite off, an existing file counts as the result: no lock is taken, no
        // DOWNLOADING is sent, and onHandleIntent reports the file as DOWNLOADED.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock;
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // A failed acquire is only logged, and the download goes ahead without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            toPath = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, toPath, sourceIntent);

            // The listener gets a copy of the request intent and is stored in the field before the
            // transfer starts, so a CANCEL that arrives during the transfer can set its flag.
            listener = new ProgressListener(fromUri, new Intent(sourceIntent));
            Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
            // Returned even if the listener was cancelled mid-transfer; onHandleIntent checks the
            // cancelled flag before reporting the file as downloaded.
            return toFile;
        } catch (IOException e) {
            e.printStackTrace();
            // ERROR carries the exception message; the null return then stops onHandleIntent from
            // sending anything more unless the request was cancelled.
            broadcastError(fromUri, e.getMessage(), sourceIntent);
            return null;
        } finally {
            // The isHeld check keeps a lock whose acquire failed from being released.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    /**
     * Called from onStartCommand with the CANCEL intent's extras, or from the worker with the
     * original request's extras.
     */
    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            // Original extras are copied first so that the FROM_URI put afterwards overrides any
            // value among them; a request may have none.
            localIntent.putExtras(sourceIntent);
        }
        localIntent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String fromUri, String message, Intent sourceIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            localIntent.putExtras(sourceIntent);
        }
        localIntent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev798759.app1026934.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            localIntent.putExtras(sourceIntent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            localIntent.putExtras(sourceIntent.getExtras());
        }
        localIntent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev798759.app1026934.FileDownloader.action.CANCEL")) {
                    String uri = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI");
                    long ts = intent.getLongExtra("com.mivorio.dev798759.app1026934.extra.TIMESTAMP", 0);
                    boolean valid = true;
                    // Example: a cancel stamped 100 while the running request is stamped 200 is
                    // stale and is ignored if it names a URI; a stamp of 0 on either side always
                    // passes.
                    if (ts != 0 && timestamp != 0 && ts < timestamp)
                        valid = false;
                    // a cancel request without a URI cancels whatever is downloading
                    boolean matches = true;
                    if (uri != null) {
                        // An empty URI never matches, and a non-null URI must equal the running
                        // download's URI, so when nothing is downloading (fromUri is null) it
                        // matches nothing.
                        if ((uri.length() <= 0) || !uri.equals(fromUri) || !valid)
                            matches = false;
                    }
                    if (matches) {
                        // Both flags are set because the worker checks this one after download
                        // returns, while the listener's flag is what stops the transfer
                        // mid-stream. This cancel is broadcast here, so the worker does not send
                        // it again.
                        cancelBroadcast = true;
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        // Reports the running download's fromUri, which is null if the cancel
                        // named no URI and nothing was downloading.
                        broadcastCancelled(fromUri, intent);
                        // Asks the service to stop; if it is destroyed, onDestroy sets the same
                        // flags again.
                        stopSelf();
                    }
                }
            }
        }
        // Cancel intents still reach the IntentService queue, so it stops at the right start id;
        // onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method and the listener send through this manager, so it is created
        // before any request is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A transfer still running is marked cancelled; cancelBroadcast stays false, so the worker
        // sends CANCELLED itself when the transfer returns.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    /**
     * Callback given to Downloader that turns each progress report into a PROGRESS broadcast and
     * answers with its cancelled flag.
     */
    private final class ProgressListener implements Downloader.Callback {
        private Intent intent;
        private String uri;
        /**
         * Zero until setTotalBytes is called, so early PROGRESS broadcasts and the buffer size are
         * based on 0.
         */
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String uri, Intent sourceIntent) {
            this.uri = uri;
            this.intent = sourceIntent;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel, no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                Intent localIntent = new Intent();
                localIntent.setAction("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.PROGRESS");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    localIntent.putExtras(intent.getExtras());
                }
                localIntent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", uri);
                localIntent.putExtra("com.mivorio.dev798759.app1026934.extra.PROGRESS_BYTES", progressBytes);
                localIntent.putExtra("com.mivorio.dev798759.app1026934.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(localIntent);
            }
            // The cancelled flag is the return value, so Downloader receives a cancel at its next
            // progress report.
            return cancelled;
        }

        @Override
        public final int getBufferSize() {
            // Example: for 10,485,760 bytes, 5% is 524,288, so 2,097,152 is used; for 100,000,000
            // bytes, 5,000,000 is used; with a total of 0, the buffer is 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2097152); /* the larger of 2 MB and 5% of file size */
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
