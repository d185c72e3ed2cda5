package com.mivorio.dev798759.app1026934;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Two network jobs: as a task, it reads a live stream's status for the track information; its
 * static download() fetches a file for the download cache.
 */
public class Downloader extends TrackInfoTask<String> {

    public Downloader(TrackInfoTask.Listener listener) {
        super(listener);
    }

    // ---- Stream status (track information) ----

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

}
