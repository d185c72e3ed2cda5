/*
 * Drives AudioService directly under Robolectric. Each test hands it a three-track Playlist, sends
 * start intents through onStartCommand, and idles the main looper so the simulated MediaPlayer's
 * preparation and completion callbacks run before anything is checked. setUp registers every track
 * URL with ShadowMediaPlayer and attaches a local receiver that appends each reported state name
 * to states. tearDown destroys the service and resets the cache map that one test registers, so
 * that map does not reach later tests.
 */
package com.mivorio.dev798759.app1026934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's intent extras and its broadcast action names.
     */
    private static final String P = "com.mivorio.dev798759.app1026934.";
    /**
     * Indices 0 to 2 here line up with the titles Zero, One and Two that list gives the tracks.
     */
    private static final String[] URLS = {"http://localhost/0.mp3", "http://localhost/1.mp3", "http://localhost/2.mp3"};

    private ServiceController<AudioService> controller;
    private AudioService service;
    /**
     * Filled in arrival order and compared as one whole sequence, so a missing or extra state
     * fails the first test.
     */
    private final List<String> states = new ArrayList<>();

    @Before
    public void setUp() {
        for (String url : URLS) {
            // MediaInfo(1000, 0) gives each track a 1000 ms duration and no preparation delay,
            // which the end-of-track case relies on when it idles for 1100 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // create() runs only onCreate, so the tests deliver every command themselves through send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getStringExtra gives null when a broadcast lacks the state extra, and that null
                // is recorded too.
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }, filter(P + "broadcast.STATE_CHANGED"));
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Sets the entry for the cache file name back to null after
        // playsADownloadedTrackFromItsCachedFile registers a map there.
        AudioCacheService.registerMap("audio_cache.dat", null);
    }

    /**
     * Shared with PlaylistManagerTest. An intent matches a filter only if the filter holds every
     * category the intent carries, so adding CATEGORY_DEFAULT lets broadcasts that carry it still
     * arrive.
     */
    static IntentFilter filter(String action) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    /**
     * The id becomes the playlist id; the first test passes a screen's full class name because the
     * notification opens the class the id names.
     */
    private static Playlist list(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "List");
        return builder.addTracks(URLS, new String[] {"Zero", "One", "Two"}, new String[] {"", "", ""},
            new String[] {"file", "file", "file"}).build();
    }

    /**
     * Index -1 is passed for actions that take no track. Idling afterwards runs whatever the
     * command posted, such as preparation finishing.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsATappedTrackAndReportsEachState() {
        Playlist playlist = list(P + "Audio587943");
        service.setPlaylist(playlist);
        // Playing index 1 selects the second track, titled One, and streams it from its URL.
        send(service.getPlayAction(), 1);

        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals("One", service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("One", shadowOf(notification).getContentTitle().toString());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's content intent targets the class whose name is the playlist id and
        // marks that it came from the notification.
        assertEquals(P + "Audio587943", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        // Resuming the same index after a pause reports Playing without a second Preparing, which
        // gives the five-state sequence below.
        send(service.getPlayAction(), 1);
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
        // After a stop the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    /** Next, previous and the end of a track at either end of the order, under each repeat mode. */
    @Test
    public void nextPreviousAndEndOfTrackFollowTheRepeatMode() {
        // {mode, next from 2, previous from 0, after the end of 2 (-1: stopped)}
        Object[][] cases = {
            {Playlist.RepeatMode.OFF, 2, 0, -1},
            {Playlist.RepeatMode.ONE_TRACK, 0, 2, 2},
            {Playlist.RepeatMode.ALL_TRACKS, 0, 2, 0},
        };
        // One service serves all three modes, and each mode gets a fresh list. For ALL_TRACKS,
        // next from 2 wraps to 0, previous from 0 wraps to 2, and the end of 2 moves on to 0; for
        // OFF, next stays at 2 and the end stops playback.
        for (Object[] c : cases) {
            Playlist playlist = list("id");
            playlist.repeatMode = (Playlist.RepeatMode) c[0];
            service.setPlaylist(playlist);
            send(service.getPlayAction(), 2);
            send(service.getNextAction(), -1);
            // The mode's name is the failure message, so a failing row names itself.
            assertEquals(c[0].toString(), c[1], playlist.getCurrentIndex());
            // The service's current item must follow the playlist's index, not keep a copy of its
            // own.
            assertSame(playlist.getCurrentItem(), service.getCurrentItem());
            send(service.getPlayAction(), 0);
            send(service.getPreviousAction(), -1);
            assertEquals(c[0].toString(), c[2], playlist.getCurrentIndex());

            send(service.getPlayAction(), 2);
            // 1100 ms passes the 1000 ms duration set in setUp, so track 2 completes during this
            // idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            // A stopped service is mapped to -1 so it can be compared with the table's last
            // column.
            assertEquals(c[0].toString(), c[3], service.isStopped() ? -1 : playlist.getCurrentIndex());
        }
    }

    /** Under shuffle, next walks a permutation of the list and previous walks it back. */
    @Test
    public void shuffleNextVisitsEveryTrackOnceAndPreviousReturns() {
        Playlist playlist = list("id");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The shuffled order is fixed here, before the service gets the list, so the walk below
        // follows that one order.
        playlist.shuffle();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        List<Integer> path = new ArrayList<>();
        // Three nexts starting from index 0, each recording the index before it moves. Under
        // ALL_TRACKS the third next wraps back to the start.
        for (int i = 0; i < URLS.length; i++) {
            path.add(playlist.getCurrentIndex());
            send(service.getNextAction(), -1);
        }
        // Three distinct indices means next visited each track once.
        assertEquals(3, new HashSet<>(path).size());
        assertEquals(0, playlist.getCurrentIndex());
        // After the walk the list is at path[0]. The first previous wraps to path[2] and the
        // second reaches path[1], matching i = 2 and then i = 1.
        for (int i = URLS.length - 1; i > 0; i--) {
            send(service.getPreviousAction(), -1);
            assertEquals((int) path.get(i), playlist.getCurrentIndex());
        }
    }

    @Test
    public void playsADownloadedTrackFromItsCachedFile() throws Exception {
        // An empty file under the service's files directory is enough, because the shadow player
        // is told its media info just below.
        File file = new File(service.getFilesDir(), "0.mp3");
        file.createNewFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The pinned cache entry maps the first URL to the local file. It is registered under the
        // cache file name, which tearDown resets.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilePath(URLS[0], file.getPath());
        cache.setPinned(URLS[0], true);
        AudioCacheService.registerMap("audio_cache.dat", cache);

        service.setPlaylist(list("id"));
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // Not streaming means the service played the cached file instead of the URL.
        assertFalse(service.isStreaming());
    }

    @Test
    public void playAfterDownloadLoadsTheListAndThenPlays() {
        // An intent that makes the playlist manager load the saved list file.
        Intent load = Audio587943_PlaylistManager.createLoadIntent(service, "Audio587943_playlist.json");
        // Asks for track 2 of a playlist with id saved, which the service does not hold yet, and
        // carries a PendingIntent that loads it.
        Intent play = new Intent(service.getPlayAction())
            .putExtra(P + "extra.TRACK_INDEX", 2)
            .putExtra(P + "extra.PLAYLIST_ID", "saved")
            .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", P + "Audio587943.PlaylistManager.")
            .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, 0));
        service.onStartCommand(play, 0, 1);
        // filterEquals compares action, data, type, component and categories but not extras, so
        // this checks that the load intent itself was started.
        assertTrue(load.filterEquals(shadowOf(service.getApplication()).getNextStartedService()));

        // A list with a different id arrives first; the asserts below check that the list the
        // service ends up with is the one whose id was requested.
        AudioService.onPlaylistLoaded(list("other"));
        Playlist saved = list("saved");
        AudioService.onPlaylistLoaded(saved);
        // Idling lets the pending play of index 2 run on the loaded list.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(saved, service.getPlaylist());
        assertSame(saved.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }
}
