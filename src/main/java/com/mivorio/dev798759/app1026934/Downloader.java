package com.mivorio.dev798759.app1026934;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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

    /** A stream-status listener that is also told of a failure, with a message and a code. */
    public interface DownloadListener extends TrackInfoTask.Listener {
        void onError(String message, int code);
    }

    // A SHOUTcast v1 server serves its status page only to a browser; to others it sends audio.
    private static final String USER_AGENT = "Mozilla/5.0 (compatible; Android)";
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Reads the status page http://host:port/7.html of the stream at urls[0]; any failure gives
     * DownloadResult.empty().
     */
    @Override
    protected DownloadResult doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    page.append(line);
                }
            } finally {
                reader.close();
            }
            return parseStatus(page.toString());
        } catch (IOException | RuntimeException e) {
            return DownloadResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The page's text is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
     * BITRATE,SONGTITLE; a number that does not parse throws NumberFormatException.
     */
    private static DownloadResult parseStatus(String page) {
        // Split in at most 7: the song title may itself hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return DownloadResult.empty();
        }
        DownloadResult result = new DownloadResult();
        result.currentListeners = Integer.parseInt(fields[0].trim());
        result.online = Integer.parseInt(fields[1].trim());
        result.peakListeners = Integer.parseInt(fields[2].trim());
        result.maxListeners = Integer.parseInt(fields[3].trim());
        result.uniqueListeners = Integer.parseInt(fields[4].trim());
        result.bitrate = Integer.parseInt(fields[5].trim());
        result.songTitle = fields[6].trim();
        return result;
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
