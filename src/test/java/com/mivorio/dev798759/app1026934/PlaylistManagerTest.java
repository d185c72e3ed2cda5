/*
 * A loopback HttpServer serves one fixed RSS feed, and a Resources whose getStringArray answers
 * ids 1 to 4 stands in for the arrays. Each manager is an anonymous subclass that returns those
 * Resources, so a test reaches the real class through getSuperclass. handle calls onHandleIntent
 * by reflection on the test thread, idles the main looper, and turns the broadcasts that arrive
 * into a string such as "PLAYLIST_NOT_LOADED(NOT_FOUND)". The tests share the received list and
 * the onFeedRequest hook, which runs on a server thread before each response.
 */
package com.mivorio.dev798759.app1026934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Runs each of the six playlist managers through load, expand, save and cancel. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev798759.app1026934.";
    /**
     * Prefix of the extras that every manager reads and writes.
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * The middle item has no enclosure, and the expected expanded list holds only First and Second
     * after the asset. The entity &amp; is expected to come back as a plain ampersand.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
        + "<item><title>First</title><description>One &amp; only</description>"
        + "<enclosure url=\"http://localhost/1.mp3\" type=\"audio/mpeg\"/></item>"
        + "<item><title>No audio</title></item>"
        + "<item><title>Second</title><description>Two</description>"
        + "<enclosure url=\"http://localhost/2.mp3\" type=\"audio/mpeg\"/></item></channel></rss>";

    private HttpServer server;
    /**
     * Volatile because the server thread reads it; the cancel test sets it so that a CANCEL
     * arrives while the feed is being fetched.
     */
    private volatile Runnable onFeedRequest = () -> { };
    private Resources arrays;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Bound to loopback on any free port; the feed URL below is built from the real port.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/feed", exchange -> {
            onFeedRequest.run();
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String feed = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
            + server.getAddress().getPort() + "/feed";
        // The managers read the four arrays by resource id: ids 1 to 4 here.
        final String[][] values = {
            {"a.mp3", feed}, {"Bundled", "Feed"}, {"A tone", "A podcast"}, {"asset", "podcast"}};
        Resources base = RuntimeEnvironment.getApplication().getResources();
        // Built on the app's assets and configuration, with only getStringArray replaced. Id 1
        // gives index 0, the files array, which holds an asset name and the feed URL.
        arrays = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return values[id - 1];
            }
        };
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * New instances on each call, so no state carries from one test to the next.
     */
    private IntentService[] managers() {
        return new IntentService[] {
            new Audio587943_PlaylistManager() { @Override public Resources getResources() { return arrays; } },
            new Audio587945_PlaylistManager() { @Override public Resources getResources() { return arrays; } },
            new Audio587946_PlaylistManager() { @Override public Resources getResources() { return arrays; } },
            new Audio587947_PlaylistManager() { @Override public Resources getResources() { return arrays; } },
            new Audio587949_PlaylistManager() { @Override public Resources getResources() { return arrays; } },
            new Audio587953_PlaylistManager() { @Override public Resources getResources() { return arrays; } },
        };
    }

    /** "com.mivorio.dev798759.app1026934.Audio5879NN.PlaylistManager." for a manager. */
    private static String prefix(IntentService manager) {
        // Audio587943_PlaylistManager becomes the prefix ending in Audio587943.PlaylistManager.;
        // the superclass is used because each manager is an anonymous subclass.
        return P + manager.getClass().getSuperclass().getSimpleName().replace('_', '.') + ".";
    }

    private IntentService start(IntentService manager) {
        // of(manager, null) attaches a base context and runs onCreate without starting a worker.
        ServiceController.of(manager, null).create();
        // Listens for ERROR plus the four playlist broadcasts, all under this manager's prefix.
        IntentFilter filter = AudioServiceTest.filter(prefix(manager) + "broadcast.ERROR");
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
            filter.addAction(prefix(manager) + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return manager;
    }

    /** Handles one intent as the worker thread would, and gives the broadcasts it sent. */
    private String handle(IntentService manager, String action, Intent extras) throws Exception {
        received.clear();
        // onHandleIntent is declared on the real manager class and is protected, hence the lookup
        // on the superclass and setAccessible.
        Method onHandleIntent = manager.getClass().getSuperclass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // The call runs on the test thread and returns after the whole action finishes.
        onHandleIntent.invoke(manager, new Intent(extras).setAction(prefix(manager) + "action." + action));
        // Idling lets broadcasts posted to the main looper reach received before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder broadcasts = new StringBuilder();
        for (Intent intent : received) {
            String status = intent.getStringExtra(X + "STATUS");
            // Each broadcast becomes the last segment of its action plus its status in
            // parentheses, separated by spaces; for example, an expansion gives "PLAYLIST_EXPANDED
            // PLAYLIST_SAVED".
            broadcasts.append(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1))
                .append(status != null ? "(" + status + ")" : "").append(' ');
        }
        return broadcasts.toString().trim();
    }

    /** Saves an empty template, as a screen hands one over, and loads it so the manager holds it. */
    private void holdTemplate(IntentService manager, String file) throws Exception {
        // A template with no tracks, whose folder, id and repeat mode are checked again once the
        // expanded list is saved and reloaded.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(manager);
        builder.path = "music";
        builder.id = P + "Screen";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        new Playlist.PlaylistFileLoader(builder.build()).save(manager, file);
        // After this LOAD the manager holds the template that a later EXPAND fills in.
        assertEquals("PLAYLIST_LOADED", handle(manager, "LOAD", new Intent().putExtra(X + "FILENAME", file)));
    }

    private static Intent expand(String file) {
        // Ids 1 to 4 pick the files, titles, descriptions and types arrays set up in setUp.
        return new Intent().putExtra(X + "FILES_RES_ID", 1).putExtra(X + "TITLES_RES_ID", 2)
            .putExtra(X + "DESCRIPTIONS_RES_ID", 3).putExtra(X + "TRACK_TYPES_RES_ID", 4)
            .putExtra(X + "FILENAME", file).putExtra(X + "SAVE_AFTER_EXPANDING", true);
    }

    /** A screen's own list comes from its arrays; a podcast entry makes the arrays expandable. */
    @Test
    public void aScreenBuildsItsListFromItsArrays() {
        Context screen = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return arrays;
            }
        };
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screen);
        builder.path = "music";
        // Arguments in order: files, titles, descriptions and types.
        Playlist playlist = builder.fromResources(screen, 1, 2, 3, 4).build();
        assertEquals("music", playlist.folder);
        assertItem(playlist.getItem(0), "a.mp3", "Bundled", "A tone", AudioItem.TrackType.ASSET);
        assertEquals(AudioItem.TrackType.PODCAST, playlist.getItem(1).type);
        // With the types array (id 4) the arrays report expandable; with the titles array (id 2)
        // in that place they do not.
        assertTrue(Playlist.isExpandable(screen, 4, 1));
        assertFalse(Playlist.isExpandable(screen, 2, 1));
    }

    @Test
    public void loadOfAMissingFileIsNotLoaded() throws Exception {
        for (IntentService manager : managers()) {
            start(manager);
            assertEquals(prefix(manager), "PLAYLIST_NOT_LOADED(NOT_FOUND)",
                handle(manager, "LOAD", new Intent().putExtra(X + "FILENAME", "missing.json")));
        }
    }

    @Test
    public void expandsAPodcastSavesItAndLoadsItBackUntilItIsStale() throws Exception {
        // Only the second episode is registered, because that is the track the player is asked to
        // play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost/2.mp3"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        AudioService player = controller.get();
        for (IntentService manager : managers()) {
            start(manager);
            // One file per manager, named after its class, so the runs do not overwrite each
            // other.
            String file = manager.getClass().getSuperclass().getSimpleName() + ".json";
            holdTemplate(manager, file);
            // A play-after-download request for this list, waiting for it, gets the expanded list.
            player.onStartCommand(new Intent(player.getStopAction()), 0, 1);
            player.setPlaylist(null);
            player.onStartCommand(new Intent(player.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Screen").putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(manager, 0, new Intent(manager, manager.getClass().getSuperclass()), 0)), 0, 1);
            // Index 2 of the expanded list is the second episode: the asset is 0, First is 1 and
            // Second is 2.
            assertEquals(prefix(manager), "PLAYLIST_EXPANDED PLAYLIST_SAVED", handle(manager, "EXPAND", expand(file)));
            assertEquals("http://localhost/2.mp3", player.getCurrentItem().uri);
            assertSame(player.getPlaylist().getItem(2), player.getCurrentItem());

            // Within a day the saved list comes back, with every field it was saved with.
            assertEquals("PLAYLIST_LOADED", handle(manager, "LOAD", new Intent().putExtra(X + "FILENAME", file)));
            // Reads the file directly so the checks below look at the saved fields rather than at
            // broadcasts.
            Playlist.PlaylistFileLoader loader = new Playlist.PlaylistFileLoader();
            loader.load(manager, file);
            Playlist loaded = loader.createPlaylist(manager);
            assertEquals(P + "Screen", loaded.id);
            assertEquals("music", loaded.folder);
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(3, loaded.size());
            assertItem(loaded.getItem(0), "a.mp3", "Bundled", "A tone", AudioItem.TrackType.ASSET);
            assertItem(loaded.getItem(1), "http://localhost/1.mp3", "First", "One & only", AudioItem.TrackType.FILE);
            assertItem(loaded.getItem(2), "http://localhost/2.mp3", "Second", "Two", AudioItem.TrackType.FILE);

            // A list re-saved later keeps the time of its expansion, so it still goes stale.
            loaded.getItem(2).artist = "Artist";
            loaded.getItem(2).album = "Album";
            loaded.getItem(2).year = "2001";
            loaded.setCurrentIndex(2);
            loaded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            // 20 ms is longer than the 10 ms maximum age passed below.
            Thread.sleep(20);
            new Playlist.PlaylistFileLoader(loaded).save(manager, file);
            assertEquals("PLAYLIST_NOT_LOADED(STALE)", handle(manager, "LOAD",
                new Intent().putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", 10L)));

            // The stale file is still readable and keeps the fields re-saved above.
            loader.load(manager, file);
            Playlist again = loader.createPlaylist(manager);
            assertEquals(2, again.getCurrentIndex());
            assertEquals(Playlist.ShuffleMode.SHUFFLE, again.shuffleMode);
            AudioItem item = again.getItem(2);
            assertEquals("Artist Album 2001", item.artist + " " + item.album + " " + item.year);
        }
        controller.destroy();
    }

    /**
     * Every item checked with this helper must have no artist, so fields set on one item cannot
     * leak into the others.
     */
    private static void assertItem(AudioItem item, String uri, String title, String description, AudioItem.TrackType type) {
        assertEquals(uri, item.uri);
        assertEquals(title, item.title);
        assertEquals(description, item.description);
        assertEquals(type, item.type);
        assertNull(item.artist);
    }

    /** A cancel while the feed is fetched, and an expansion queued behind a cancel, each end as cancelled. */
    @Test
    public void aCancelledExpansionReportsCancelledExpanding() throws Exception {
        for (final IntentService manager : managers()) {
            start(manager);
            String file = manager.getClass().getSuperclass().getSimpleName() + ".json";
            holdTemplate(manager, file);
            final Intent cancel = new Intent(prefix(manager) + "action.CANCEL");
            // Runs on the server thread while EXPAND waits for the feed, sending CANCEL with start
            // id 2.
            onFeedRequest = () -> manager.onStartCommand(cancel, 0, 2);
            assertEquals(prefix(manager), "ERROR(CANCELLED_EXPANDING)", handle(manager, "EXPAND", expand(file)));
            // A second EXPAND with the hook still set must report the same error.
            assertEquals(prefix(manager), "ERROR(CANCELLED_EXPANDING)", handle(manager, "EXPAND", expand(file)));
            // Clears the hook before the loop moves on to the next manager.
            onFeedRequest = () -> { };
        }
    }
}
