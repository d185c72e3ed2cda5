/*
 * Drives SetRingtoneService's intent handling directly on the test thread and records the local
 * broadcasts it sends. setUp installs a stub media provider, a receiver that keeps each reply's
 * action suffix in order, and a loopback server that answers every path with four bytes. It types
 * .html paths as text/html and all other paths as audio/ogg. set() puts the extras under the P
 * prefix, calls onHandleIntent synchronously, and idles the main looper so broadcasts and toasts
 * arrive before the assertions.
 */
package com.mivorio.dev798759.app1026934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** SetRingtoneService as the screens start it, for a bundled tone and for downloads. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Extras and broadcast actions share this prefix; the receiver strips it off.
     */
    private static final String P = "com.mivorio.dev798759.app1026934.SetRingtoneService.";
    /**
     * Same form as the playlist path that ScreenTest builds for Audio587943.
     */
    private static final String FOLDER = "Audio587943/playlist_1026934_798759_587943";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replies in arrival order, one for each handled intent.
     */
    private final List<String> replies = new ArrayList<>();
    private HttpServer server;

    /**
     * The media store as an app targeting SDK 28 finds it: rows are added by file path (_data),
     * which Robolectric's own media provider refuses as Android 10 and later do for newer apps.
     */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/ogg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert returns id 1 under the given uri, so the expected default sound is
            // EXTERNAL_CONTENT_URI/1.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() throws IOException {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // With DEFAULT added, broadcasts that carry that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix, e.g. "RINGTONE_SET" or "ERROR".
                replies.add(intent.getAction().substring(P.length()));
            }
        }, filter);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context matches every path, so any file name gets an answer.
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html" : "audio/ogg");
            // Every response is 4 bytes long, which is the copy length the download test checks.
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[4]);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void set(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
            .putExtra(P + "AUDIO_ITEM", item)
            .putExtra(P + "AUDIO_FOLDER", folder)
            .putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the work runs synchronously on the test thread
        // instead of on the service's worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        // Idling the main looper delivers the queued broadcasts and toasts before the assertions
        // run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aBundledToneBecomesTheNotificationSound() throws IOException {
        set(new AudioItem("tone1.ogg", "Low tone", "", AudioItem.TrackType.ASSET), FOLDER,
            RingtoneManager.TYPE_NOTIFICATION);

        // Exactly one reply, and it is a success.
        assertEquals("[RINGTONE_SET]", replies.toString());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1),
            RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Low tone", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The asset is copied into the public Notifications directory under its own file name.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS),
            "tone1.ogg"), copy);
        // Compares the asset's available byte count with the copy's length, to check the whole
        // file was copied.
        assertEquals(app.getAssets().open(FOLDER + "/tone1.ogg").available(), copy.length());
        assertEquals("Low tone is now the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadBecomesTheAlarmSoundAndAFailedCopyIsAnError() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        set(new AudioItem(base + "beep.ogg", "Beep", "", AudioItem.TrackType.FILE), "", RingtoneManager.TYPE_ALARM);
        set(new AudioItem(base + "gone.html", "Gone", "", AudioItem.TrackType.FILE), "", RingtoneManager.TYPE_ALARM);
        set(new AudioItem("none.ogg", "None", "", AudioItem.TrackType.ASSET), FOLDER, RingtoneManager.TYPE_RINGTONE);

        // beep.ogg succeeds, gone.html is answered as text/html, and none.ogg is not a bundled
        // asset; the last two each give ERROR.
        assertEquals("[RINGTONE_SET, ERROR, ERROR]", replies.toString());
        assertEquals(4, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
            "beep.ogg").length());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues()
            .getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // A single insert shows that neither failure added a row to the media store.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        // Only the latest toast is checked, here the one for the missing asset.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set the ringtone: "));
    }
}
