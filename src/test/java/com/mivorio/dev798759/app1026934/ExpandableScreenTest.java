/*
 * Runs once for each screen class returned by screens(). Each test opens the screen through an
 * ActivityController and uses Host to run started services and the main looper until a condition
 * holds. Every feed request blocks on a semaphore, which lets a test watch the spinner before it
 * lets the response go out. The expected list comes from the screen's own resource arrays, with
 * each podcast entry replaced by the current number of episodes. setUp installs a proxy selector
 * and tearDown restores the system one.
 */
package com.mivorio.dev798759.app1026934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The expansion of an expandable screen's list: the playlist manager fetches its podcast feed (from
 * a server on loopback that the feed's example.com address reaches as through a web proxy) on the
 * first open and on Refresh, with a spinner on the refresh item meanwhile; a reopen within the day
 * loads the saved list instead.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ExpandableScreenTest {

    /**
     * name "{0}" labels each run with the screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {Audio587945.class},
            {Audio587949.class},
        });
    }

    private final Class<? extends MivorioActivity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tearDown can restore the selector in use before the test.
     */
    private final ProxySelector systemProxies = ProxySelector.getDefault();
    /** Each feed request waits for a permit, so the test sees the list while it is expanding. */
    private final Semaphore feedGoOn = new Semaphore(0);
    /**
     * Counts requests that reach the server: the refresh test expects 2, and the reopen test
     * expects 1.
     */
    private final AtomicInteger feedRequests = new AtomicInteger();
    /**
     * Volatile because server threads read it while the test thread raises it to 3 before a
     * refresh.
     */
    private volatile int episodes = 2;
    private Host host;
    private HttpServer server;
    private ActivityController<? extends MivorioActivity> controller;

    public ExpandableScreenTest(Class<? extends MivorioActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 takes any free port; getAddress gives the real one to the proxy.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            feedRequests.incrementAndGet();
            try {
                // If no permit arrives within 10 s, tryAcquire returns false and the response goes
                // out anyway.
                feedGoOn.tryAcquire(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers the request.
                Thread.currentThread().interrupt();
            }
            // The feed is built per request from the current episodes value, so a refresh after
            // raising it serves three items.
            StringBuilder feed = new StringBuilder("<rss><channel><title>Feed</title>");
            for (int i = 1; i <= episodes; i++) {
                feed.append("<item><title>Episode ").append(i).append("</title><description>Part ").append(i)
                    .append("</description><enclosure url=\"http://example.com/episode").append(i)
                    .append(".mp3\" type=\"audio/mpeg\"/></item>");
            }
            byte[] body = feed.append("</channel></rss>").toString().getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/rss+xml");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool keeps one request blocked on the semaphore from holding up any other.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // The feed's example.com address reaches this server as a web proxy; nothing leaves the machine.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Hosts other than example.com are connected without a proxy.
                return Collections.singletonList("example.com".equals(uri.getHost())
                    ? new Proxy(Proxy.Type.HTTP, server.getAddress()) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // A new Host per test; its constructor creates the player and cache services, so binds
        // work before any screen opens.
        host = new Host();
    }

    @After
    public void tearDown() {
        // Frees any request still waiting, so stopping the server does not wait out the 10 s
        // timeout.
        feedGoOn.release(100);
        if (controller != null) {
            // Ends the screen in lifecycle order before the services it uses are destroyed.
            controller.pause().stop().destroy();
        }
        host.destroy();
        server.stop(0);
        ProxySelector.setDefault(systemProxies);
    }

    private void open() {
        // setup() takes the screen through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(screenClass).setup();
    }

    private MenuItem refreshItem() {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private boolean spinning() {
        // The spinner is an action view set on the refresh item; a missing item counts as not
        // spinning.
        return refreshItem() != null && refreshItem().getActionView() != null;
    }

    private List<String> shownTitles() {
        // The adapter may be null before the list arrives; the loop's null check then gives an
        // empty list.
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    /** The arrays' titles, each podcast feed's in place of its own. */
    private List<String> expandedTitles() {
        // For Audio587945 this reads Audio587945_track_types and Audio587945_track_titles.
        String prefix = screenClass.getSimpleName() + "_track_";
        String[] types = app.getResources().getStringArray(app.getResources().getIdentifier(prefix + "types", "array", app.getPackageName()));
        String[] titles = app.getResources().getStringArray(app.getResources().getIdentifier(prefix + "titles", "array", app.getPackageName()));
        List<String> expanded = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            // With types asset then podcast and episodes at 2, the result is the first title
            // followed by Episode 1 and Episode 2.
            if ("podcast".equals(types[i])) {
                for (int e = 1; e <= episodes; e++) {
                    expanded.add("Episode " + e);
                }
            } else {
                expanded.add(titles[i]);
            }
        }
        return expanded;
    }

    /** Lets the feed go out and waits until its episodes show and the spinner is gone. */
    private void expandAndShow() {
        // Waiting for the spinner first makes sure the request is in flight before a single permit
        // lets exactly one response through.
        host.settle(this::spinning);
        feedGoOn.release();
        host.settle(() -> shownTitles().equals(expandedTitles()) && !spinning());
    }

    @Test
    public void firstOpenExpandsTheFeedWithTheSpinnerOnTheRefreshItem() {
        open();
        host.settle(this::spinning);
        // Before the feed answers, the list shows nothing.
        assertEquals(Collections.emptyList(), shownTitles());
        expandAndShow();
    }

    @Test
    public void refreshExpandsAgain() {
        open();
        expandAndShow();
        // Raised before the refresh, so both the second response and expandedTitles count three
        // episodes.
        episodes = 3;
        shadowOf(controller.get()).clickMenuItem(R.id.refresh);
        expandAndShow();
        // One fetch for the first open and one for the refresh.
        assertEquals(2, feedRequests.get());
    }

    @Test
    public void aReopenWithinADayLoadsTheSavedList() {
        open();
        expandAndShow();
        host.settle(() -> app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").exists());
        // Saved by the screen's own playlist manager, which keeps its status under its own name.
        host.settle(() -> PlaylistStatus.SAVED.name().equals(app.getSharedPreferences(app.getPackageName() + "."
            + screenClass.getSimpleName() + ".PlaylistManager", 0).getString("STATUS", null)));
        // The first screen is closed before the second one opens.
        controller.pause().stop().destroy();
        open();
        host.settle(() -> shownTitles().equals(expandedTitles()));
        // Still one request: the reopen took its list from the saved file.
        assertEquals(1, feedRequests.get());
    }
}
