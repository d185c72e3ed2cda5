package com.mivorio.dev798759.app1026934;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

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

    /** Hears how a download goes, and may stop it. */
    public interface Callback {
        /** Told the bytes read so far after each buffer; returning true aborts the download. */
        boolean onProgress(long progressBytes);

        /** How many bytes to read before each onProgress. */
        int getBufferSize();

        /** Told the file's length before the first read; 0 when the server gives none. */
        void setTotalBytes(long totalBytes);
    }

    /**
     * GETs fromUri with the given Accept header into toFile. An answer whose Content-Type is one
     * of unacceptableMimeTypes (say, an HTML error page) is refused with an IOException. When the
     * callback aborts, or the transfer fails, the partial file is removed.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, Callback callback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            InputStream in = connection.getInputStream();
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(type)) {
                    throw new IOException(fromUri + " answered with " + type + " instead of a file");
                }
            }
            callback.setTotalBytes(Math.max(connection.getContentLength(), 0));
            boolean complete = false;
            OutputStream out = new FileOutputStream(toFile);
            try {
                byte[] buffer = new byte[callback.getBufferSize()];
                long total = 0;
                boolean aborted = false;
                int filled;
                do {
                    // Fill the buffer before reporting, so progress comes once per buffer.
                    filled = 0;
                    int read;
                    while (filled < buffer.length
                            && (read = in.read(buffer, filled, buffer.length - filled)) > 0) {
                        filled += read;
                    }
                    out.write(buffer, 0, filled);
                    total += filled;
                    aborted = callback.onProgress(total);
                } while (filled == buffer.length && !aborted);
                complete = !aborted;
            } finally {
                out.close();
                if (!complete) {
                    toFile.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
