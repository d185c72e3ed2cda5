/*
 * Runs the same scenarios against each of six playlist screen classes. Every run starts its own
 * loopback HttpServer, registers a null cache map and creates a fresh Host, which binds the
 * screen's player and cache services. open() then waits until the list has rows and at least two
 * service connections exist. Helpers find rows by laying out the RecyclerView, reach the services
 * through host.service, and pick context menu entries by group id. tearDown opens the latch before
 * destroying the activity, the Host and the server, so a held download response can finish.
 */
package com.mivorio.dev798759.app1026934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

/**
 * Every job of a playlist screen, run on each screen as the app runs it: opened from its class,
 * with the player and cache services bound by the host, and remote tracks pointed at a loopback
 * server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class ScreenTest {
    /**
     * The stream-info test expects this page to yield the listener counts 12 and 9, and "Band -
     * Song, Part 2", comma included, after the stream's title.
     */
    private static final String STATUS_PAGE = "<html><body>12,1,30,100,9,128,Band - Song, Part 2</body></html>";
    /**
     * Served as /song.mp3 with its full 20000-byte length declared, so while a held request waits
     * after its first 1000 bytes the client sees an unfinished body.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * The name pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row holds the single constructor argument for one run.
        return Arrays.asList(new Object[][] {
            {Audio587943.class},
            {Audio587945.class},
            {Audio587946.class},
            {Audio587947.class},
            {Audio587949.class},
            {Audio587953.class},
        });
    }

    private final Class<? extends MivorioActivity> screenClass;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One countDown releases every handler that is waiting on it; tearDown also counts down, in
     * case a test fails before releasing it.
     */
    private final CountDownLatch slowGoOn = new CountDownLatch(1);
    private Host host;
    /**
     * Bound to port 0, so url() reads the real port from getAddress().
     */
    private HttpServer server;
    /**
     * Stays null in a test that never builds the screen before failing, and tearDown checks for
     * that.
     */
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;

    public ScreenTest(Class<? extends MivorioActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 picks a free port; a backlog of 0 leaves the queue length to the system.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The stream-info test points its stream at /live, so the expected status can only come
        // from this path on the same host.
        server.createContext("/7.html", exchange -> {
            byte[] page = STATUS_PAGE.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // A fixed length is declared, so the body is not sent chunked.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream body = exchange.getResponseBody();
            body.write(AUDIO, 0, 1000);
            body.flush();
            // Any query holds the response, not only "?slow".
            if (exchange.getRequestURI().getQuery() != null) {
                // ?slow: the rest comes only once the test lets it go on.
                try {
                    // If nothing opens the latch within 10 seconds, the handler sends the rest
                    // anyway.
                    slowGoOn.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the remaining bytes are still written.
                    Thread.currentThread().interrupt();
                }
            }
            body.write(AUDIO, 1000, AUDIO.length - 1000);
            exchange.close();
        });
        // With a pooled executor, a held /song.mp3 handler does not stop other requests from being
        // served, as the default single dispatch thread would.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Every source reports 60000 ms, so the seeks to 20000 and 30000 in the tests fall inside
        // the track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The cache test registers a filled map before it opens the screen; every other run opens
        // with null registered here.
        AudioCacheService.registerMap("audio_cache.dat", null);
        // A new Host for each run; tearDown destroys it after the activity.
        host = new Host();
    }

    @After
    public void tearDown() {
        // Released first, so a held handler can finish before the server stops.
        slowGoOn.countDown();
        if (controller != null) {
            // The activity goes through pause, stop and destroy before the Host it bound through
            // is destroyed.
            controller.pause().stop().destroy();
        }
        host.destroy();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Resource names have the form "<screen simple name>_track_<name>", e.g.
     * "Audio587943_track_types". getIdentifier returns 0 when no such array exists.
     */
    private int arrayId(String name) {
        return app.getResources().getIdentifier(screenClass.getSimpleName() + "_track_" + name, "array",
            app.getPackageName());
    }

    /** An array's entries for the tracks that the list holds unexpanded: all but the podcast feeds. */
    private String[] array(String name) {
        // The types array and each other array are read by the same index, so they must have equal
        // lengths.
        String[] types = app.getResources().getStringArray(arrayId("types"));
        String[] entries = app.getResources().getStringArray(arrayId(name));
        // Example: types {asset, podcast, file} with titles {A, P, F} gives {A, F}. Positions in
        // the result are then the list's row positions.
        return IntStream.range(0, entries.length).filter(i -> !"podcast".equals(types[i]))
            .mapToObj(i -> entries[i]).toArray(String[]::new);
    }

    private int indexOfType(String type) {
        // Returns -1 when the screen has no unexpanded track of that type.
        return Arrays.asList(array("types")).indexOf(type);
    }

    /**
     * Opens the screen and waits until its list shows and both services are bound. An expandable
     * screen finds its list saved within the day, as on a user's second open: the arrays' tracks.
     */
    private void open() {
        // The path has the form "<name>/playlist_1026934_798759_<digits after Audio>", e.g.
        // "Audio587943/playlist_1026934_798759_587943". The file is saved as
        // "<name>_playlist.json" before the activity is built, so the screen can find it on
        // creation.
        if (Playlist.isExpandable(app, arrayId("types"), arrayId("files"))) {
            String name = screenClass.getSimpleName();
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(screenClass.getName(), null);
            builder.path = name + "/playlist_1026934_798759_" + name.substring("Audio".length());
            builder.addTracks(array("files"), array("titles"), array("descriptions"), array("types"));
            try {
                new Playlist.PlaylistFileLoader(builder.build()).save(app, name + "_playlist.json");
            } catch (IOException e) {
                // Rethrown unchecked, so open() and its callers need no throws clause.
                throw new AssertionError(e);
            }
        }
        // setup() runs create, start, post-create, resume and visible in order.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        // Two connections are expected, one for the player and one for the cache service.
        host.settle(() -> adapter() != null && adapter().getItemCount() > 0 && shadowOf(app).getBoundServiceConnections().size() >= 2);
    }

    private RecyclerView recycler() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private PlaylistAdapter adapter() {
        return (PlaylistAdapter) recycler().getAdapter();
    }

    private View row(int position) {
        RecyclerView recycler = recycler();
        // Laying out on every call makes sure that view holders exist for the rows. The width
        // matches the w400dp qualifier.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 400, 2000);
        // A row outside the 2000-pixel height has no holder, so this would throw a
        // NullPointerException for it.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioService player() {
        return (AudioService) host.service(AudioService.class.getName()).get();
    }

    private AudioCacheService cache() {
        return (AudioCacheService) host.service(AudioCacheService.class.getName()).get();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private void tapAndPlay(int position) {
        row(position).performClick();
        // Compares the player's item with the adapter's item by identity, not by equals.
        host.settle(() -> player().isPlaying() && player().getCurrentItem() == adapter().getItem(position));
    }

    /** Long-presses a row and picks the context menu entry of that group. */
    private void longPress(int position, int group) {
        // Built by hand and filled from the row, as a real long press would do; the group ids are
        // the screen's own.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        // Picks the first entry of the group. The entry is passed straight to
        // onContextItemSelected, without going through any menu dispatch.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        throw new AssertionError("no menu entry of group " + group + " at " + position);
    }

    /**
     * Presses the positive button of the latest dialog, which must be the info AlertDialog.
     * Removing dialog 2 makes the next showDialog create it again and so prepare it, as a device
     * would.
     */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Android prepares a managed dialog on every show; Robolectric only when it creates one.
        screen.removeDialog(2);
    }

    private void managerIsLoading() {
        // The preferences file is "<package>.<screen>.PlaylistManager". commit() writes
        // synchronously, so the LOADING status is stored before the screen is built or recreated.
        app.getSharedPreferences(app.getPackageName() + "." + screenClass.getSimpleName() + ".PlaylistManager", 0)
            .edit().putString("STATUS", PlaylistStatus.LOADING.name()).commit();
    }

    private TextView infoText(int id) {
        // Returns null while the latest dialog has no view with that id, so callers check for null
        // before reading the text.
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void showsItsTracksAndPlaysATappedOne() {
        open();
        String[] titles = array("titles");
        // The podcast entries are not counted, so the row count equals the number of filtered
        // titles.
        assertEquals(titles.length, adapter().getItemCount());
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());

        tapAndPlay(1);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // The row of the current track is the one marked activated.
        assertTrue(row(1).isActivated());
    }

    @Test
    public void playerBarPausesPlaysSkipsSeeksAndStops() {
        open();
        String[] titles = array("titles");
        tapAndPlay(0);

        click(R.id.pause);
        host.settle(() -> player().isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        host.settle(() -> player().isPlaying());

        click(R.id.next);
        // next moves from row 0 to row 1, and prev then moves back to row 0.
        host.settle(() -> player().isPlaying() && player().getCurrentItem() == adapter().getItem(1));
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        host.settle(() -> player().isPlaying() && player().getCurrentItem() == adapter().getItem(0));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true and 30000 ms, half of the 60000 ms
        // that the media info provider reports.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle(() -> player().getCurrentPosition() >= 30000);

        // Stop is an options menu item, not a button.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle(() -> player().isStopped());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    /** The visibilities that the current time takes over a second of main-looper time. */
    private Set<Integer> currentTimeOverASecond() {
        // Collects the visibility values seen at each step, not a sequence, so only which states
        // occur is compared.
        Set<Integer> seen = new HashSet<>();
        // Twelve steps of 100 ms give 1.2 s of looper time, so a blink within one second shows
        // both VISIBLE and INVISIBLE.
        for (int i = 0; i < 12; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void currentTimeBlinksWhilePausedAndStaysWhilePlaying() {
        open();
        tapAndPlay(0);
        assertEquals(Collections.singleton(View.VISIBLE), currentTimeOverASecond());

        click(R.id.pause);
        host.settle(() -> player().isPaused());
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), currentTimeOverASecond());

        click(R.id.play);
        host.settle(() -> player().isPlaying());
        assertEquals(Collections.singleton(View.VISIBLE), currentTimeOverASecond());
    }

    @Test
    public void shuffleAndRepeatModesAreKeptAfterARestart() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Turning shuffle off and then on again through the menu leaves it on, as the restart
        // check expects.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        click(R.id.indicator_repeat);
        // Per the toasts, repeat steps from current song to all songs, and after the restart on to
        // off.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

        // The activity is destroyed, and open() builds a new one, so the modes must come back from
        // what the screen stored.
        controller.pause().stop().destroy();
        open();
        // The options menu is built and prepared by hand, to read the checked states of its items.
        MenuBuilder menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAnAssetAndAFilesTitle() {
        open();
        int stream = indexOfType("stream");
        // The adapter item is changed in place; no adapter notification is needed for the info
        // dialog to read it.
        adapter().getItem(stream).uri = url("/live");
        longPress(stream, 6);
        // Waits for a showing AlertDialog and not for any dialog, since a different dialog may be
        // the latest one before the info dialog appears.
        host.settle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
            && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(array("titles")[stream] + "\n\nBand - Song, Part 2", infoText(R.id.title_text).getText().toString());
        String status = infoText(R.id.shoutcast_text).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        // The listener line is the formatted string with 12 and 9 as its arguments.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        closeInfo();

        // A bundled asset without tags shows its own title and description.
        longPress(0, 6);
        // The dialog's texts may be filled after it appears, so this waits for the expected title.
        host.settle(() -> infoText(R.id.title_text) != null
            && infoText(R.id.title_text).getText().toString().equals(array("titles")[0]));
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        assertEquals(array("descriptions")[0], infoText(R.id.description_text).getText().toString());
        closeInfo();

        // A file's embedded tags give its title, and it has no server status.
        int file = indexOfType("file");
        String fileUrl = adapter().getItem(file).uri;
        // Metadata is keyed by the exact data source string, so this uses the item's own uri.
        ShadowMediaMetadataRetriever.addMetadata(fileUrl, MediaMetadataRetriever.METADATA_KEY_TITLE, "Evensong");
        longPress(file, 6);
        // endsWith allows text before the tag title.
        host.settle(() -> infoText(R.id.title_text) != null
            && infoText(R.id.title_text).getText().toString().endsWith("Evensong"));
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
        assertEquals(array("descriptions")[file], infoText(R.id.description_text).getText().toString());
    }

    @Test
    public void trackInfoOfAnAssetThatCannotBeOpenedTakesTheProgressAway() {
        open();
        int asset = indexOfType("asset");
        // No such file is bundled, so opening the asset fails.
        adapter().getItem(asset).uri = "missing.ogg";
        longPress(asset, 6);
        // Robolectric's removeDialog forgets the managed dialog without dismissing it.
        host.settle(() -> shadowOf(screen).getDialogById(3) == null);
    }

    @Test
    public void trackInfoOfAnAssetRestoredBeforeTheListIsThereTakesTheProgressAway() {
        open();
        longPress(indexOfType("asset"), 6);
        // The screen turns while its playlist manager is loading, so the new screen has no list yet.
        managerIsLoading();
        // recreate() builds a new activity instance, so screen is read again from the controller.
        controller.recreate();
        screen = controller.get();
        // Android restores and prepares the progress dialog; Robolectric keeps no managed dialogs.
        screen.showDialog(3);
        host.settle(() -> shadowOf(screen).getDialogById(3) == null);
    }

    @Test
    public void shareSendsWhatIsPlaying() {
        open();
        int file = indexOfType("file");
        tapAndPlay(file);
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the formatted listening_to string with the title, then a space, then
        // the track's address from the files array.
        assertEquals(screen.getString(R.string.listening_to, array("titles")[file]) + " " + array("files")[file],
            share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void setsANotificationSoundOnceAllowedToWriteSettings() {
        open();
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED means the app may not write settings, so choosing the group 2 entry first
        // asks the user.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
            AppOpsManager.MODE_ERRORED);
        longPress(0, 2);
        Dialog ask = ShadowDialog.getLatestDialog();
        ((AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(() -> true);
        // The positive button must start the settings screen for a result, so its intent can be
        // fed back below.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The user allows it and comes back; storage is granted, so the sound is set.
        Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
            AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Returns RESULT_OK for the same request, now that write settings is allowed and storage
        // is granted.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null);
    }

    @Test
    public void cacheMenuDownloadsAndPlaysMarksPlayedClearsAndStopsADownload() throws IOException {
        // A track downloaded earlier is pinned once the screen has synced with the cache.
        int file = indexOfType("file");
        // An empty file is enough, since only its path is recorded in the map.
        File earlier = new File(app.getFilesDir(), "earlier.mp3");
        earlier.createNewFile();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFilePath(array("files")[file], earlier.getPath());
        // The map is keyed by the track's address from the files array and marked DOWNLOADED with
        // that path. It is registered before open(), so the cache service starts with it.
        saved.setStatus(array("files")[file], CacheItem.CacheState.DOWNLOADED);
        AudioCacheService.registerMap("audio_cache.dat", saved);
        open();
        host.settle(() -> cache().isInCache(array("files")[file]));

        String song = url("/song.mp3");
        // The track is repointed to the loopback song before group 11 is chosen. That entry plays
        // the track from a cached copy (isStreaming false), and the copy exists on disk.
        adapter().getItem(file).uri = song;
        longPress(file, 11);
        host.settle(() -> player().isPlaying() && player().getCurrentItem() == adapter().getItem(file));
        assertFalse(player().isStreaming());
        String path = cache().getFilePath(song);
        assertTrue(new File(path).exists());

        player().seekTo(20000);
        // After the seek to 20000 ms, group 18 takes the position back below 20000.
        longPress(file, 18);
        assertTrue(player().getCurrentPosition() < 20000);

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.settle(() -> player().isStopped());
        // Once playback has stopped, group 19 removes both the cached file and its cache entry.
        longPress(file, 19);
        host.settle(() -> !new File(path).exists() && !cache().isInCache(song));

        // The query makes the server hold the response after 1000 bytes, so the download stays in
        // DOWNLOADING long enough for group 13 to cancel it.
        String slow = url("/song.mp3?slow");
        adapter().getItem(file).uri = slow;
        longPress(file, 12);
        host.settle(() -> cache().getCacheItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        longPress(file, 13);
        host.settle(() -> cache().getCacheItem(slow).state == CacheItem.CacheState.CANCELLED);
        // Releases the held handler so that it can finish.
        slowGoOn.countDown();
    }

    @Test
    public void upReturnsToTheLauncher() {
        open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The home item both starts the launcher and finishes this screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void nextOrPreviousWithNoPlaylistSaysSo() {
        // While the manager is still loading, the screen waits for it and has no playlist yet.
        managerIsLoading();
        // The screen is built without open(), so it has no saved playlist and nothing waits for
        // rows.
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        host.settle(() -> true);
        click(R.id.next);
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        click(R.id.prev);
        assertNotNull(ShadowToast.getLatestToast());
        // Exactly two toasts, one for each button. Only the first toast's text is checked.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
