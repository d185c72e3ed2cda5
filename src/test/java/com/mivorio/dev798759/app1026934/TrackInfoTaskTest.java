/*
 * Tests, under Robolectric, that the track-info tasks turn a stream's status page or a file's
 * metadata into a DownloadResult. Before each test, a local HTTP server starts and serves the text
 * held in page at /7.html. A task is started with the shared listener, which stores its result in
 * delivered. The finish method then waits for the background work and runs the main looper so that
 * the posted result arrives.
 */
package com.mivorio.dev798759.app1026934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private HttpServer server;
    private String page;
    private DownloadResult delivered;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Like a SHOUTcast v1 server: the status page goes to browsers only.
        server.createContext("/7.html", exchange -> {
            // String.valueOf turns a missing header into "null", so a request without a User-Agent
            // gets a 404 instead of throwing.
            boolean browser = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"))
                .contains("Mozilla");
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(browser ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
    }

    /**
     * delivered stays null until the listener runs, and the cancel test relies on that.
     */
    private final TrackInfoTask.Listener listener = result -> delivered = result;

    /** Waits for the started task's background work and lets its result reach the main thread. */
    private DownloadResult finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The timeout makes a stuck task fail the test with a TimeoutException instead of hanging
        // it.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    @Test
    public void streamStatusPageGivesItsFieldsWithACommaInTheTitle() throws Exception {
        // There are six numeric fields, then a title. Everything after the sixth comma, including
        // its own commas, must come back as the title.
        page = "<html><body>12,1,40,100,30,128,Band, The - Song, Part 2</body></html>";
        finish(new Downloader(listener).execute(streamUrl()));
        assertEquals(12, delivered.currentListeners);
        assertEquals(1, delivered.online);
        assertEquals(40, delivered.peakListeners);
        assertEquals(100, delivered.maxListeners);
        assertEquals(30, delivered.uniqueListeners);
        assertEquals(128, delivered.bitrate);
        assertEquals("Band, The - Song, Part 2", delivered.getSongTitle());
    }

    @Test
    public void malformedOrUnreachableStatusPageGivesEmpty() throws Exception {
        // The first page has only three fields, and the second has "on" where a number belongs.
        for (String bad : new String[] {"<html><body>12,1,40</body></html>",
                "<html><body>12,on,40,100,30,128,Song</body></html>"}) {
            page = bad;
            assertSame(bad, DownloadResult.empty(), finish(new Downloader(listener).execute(streamUrl())));
        }
        String url = streamUrl();
        // Stopping the server first makes the connection fail.
        server.stop(0);
        assertSame(DownloadResult.empty(), finish(new Downloader(listener).execute(url)));
    }

    @Test
    public void cancelledTaskDoesNotCallItsListener() throws Exception {
        page = "<html><body>1,1,1,1,1,64,Song</body></html>";
        Downloader task = new Downloader(listener);
        task.execute(streamUrl()).get(10, TimeUnit.SECONDS);
        // The screen cancels it after the background work, before the result is posted.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(delivered);
    }

    @Test
    public void fileMetadataGivesArtistAndTitle() throws Exception {
        String url = "http://127.0.0.1/song.mp3";
        // The shadow looks metadata up by the data source string, so this key must equal the URL
        // the task is given.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        assertEquals("Band - Song", finish(new FileMetadataTask(listener).execute(url)).getSongTitle());
    }
}
