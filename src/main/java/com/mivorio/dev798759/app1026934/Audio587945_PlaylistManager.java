/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept as a PlaylistStatus, both in
 * a volatile field and in shared preferences under "STATUS", so other components can poll it
 * through the static read helpers. A successful load stores its result in the static lastPlaylist.
 * Expand and save then read that playlist, and expand can chain a save. Cancel requests are caught
 * in onStartCommand on the main thread, which flags the service and cancels the current loader or
 * expander.
 */
package com.mivorio.dev798759.app1026934;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio587945_PlaylistManager extends IntentService {

    /**
     * NAME also names the SharedPreferences file that saveStatus writes and readStatus reads.
     */
    public static final String NAME = "com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager";
    private static final String ACTION_PREFIX = NAME + ".action.";
    private static final String BROADCAST_PREFIX = NAME + ".broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

    public static final String PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String PLAYLIST_ERROR = BROADCAST_PREFIX + "ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private LocalBroadcastManager broadcaster;
    /**
     * Written by saveStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and not cleared in this class, so later intents handled by the
     * same instance see it as set.
     */
    private volatile boolean cancelled;
    /**
     * Refers to the loader of the current load or save, so onStartCommand and onDestroy can cancel
     * it from the main thread.
     */
    private volatile Playlist.PlaylistFileLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives a single service instance. Each successful load and expand replaces
     * it, and SAVE writes whatever it holds.
     */
    private static Playlist lastPlaylist;

    /**
     * 86400000 ms is 24 hours, the max age used when a load intent carries no age extra.
     */
    private static final long DEFAULT_EXPIRES_MILLISECS = 86400000L;

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so loads started through this
     * intent never end as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio587945_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Both ACTION_PREFIX and BROADCAST_PREFIX begin with this string.
     */
    public static String getActionPrefix() { return NAME + "."; }

    /**
     * Returns UNKNOWN when the key is absent. A stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String key = "STATUS";
        SharedPreferences prefs = contextWrapper.getSharedPreferences(NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(key)) {
            String statusName = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so both return true during
     * an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getLastPlaylist() { return lastPlaylist; }

    static void setLastPlaylist(Playlist lastPlaylist) {
        Audio587945_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    public Audio587945_PlaylistManager() {
        super("Audio587945_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every result path sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service stops. Cancels any load or expansion still in progress,
     * but leaves a running save alone.
     */
    @Override
    public void onDestroy() {
        // The loader state is set directly. A save in progress, marked by status SAVING, is left
        // to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String filename, playlistId;
            Playlist playlist;
            final Resources res;
            final Intent notify;
            final int filesId, titlesId, descriptionsId, trackTypesId;
            final boolean saveAfterExpanding;

            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is checked, so an empty or missing name
                // goes from LOADING to ERROR_LOADING.
                saveStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRES_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a cancelled load never
                    // broadcasts PLAYLIST_LOADED, even when a playlist was built.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        saveStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            notify = new Intent();
                            notify.setAction(PLAYLIST_LOADED);
                            notify.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is set before the broadcast, so a receiver calling
                            // getLastPlaylist gets this playlist.
                            lastPlaylist = playlist;
                            notify.putExtra(EXTRA_FILENAME, filename);
                            notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(notify);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist saved, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        notify = new Intent();
                        notify.setAction(PLAYLIST_NOT_LOADED);
                        notify.addCategory(Intent.CATEGORY_DEFAULT);
                        notify.putExtra(EXTRA_STATUS, status.name());
                        notify.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notify);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                saveStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist from an earlier load or expand. Without one it
                // fails at once.
                if (lastPlaylist == null) {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlist = null;
                // The source id is captured so that error broadcasts after building still name the
                // playlist that was being expanded.
                playlistId = lastPlaylist.id;
                // Each resource id defaults to 0 when its extra is missing. getStringArray then
                // throws Resources.NotFoundException.
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // For example, filename "list.m3u" with the flag true saves after expanding. An
                // empty filename gives false whatever the flag says.
                saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, lastPlaylist.id);
                    return;
                } else if (lastPlaylist != null) {
                    if ((res = getResources()) != null) {
                        expander = new Playlist.PlaylistBuilder(lastPlaylist.id, lastPlaylist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles = res.getStringArray(titlesId);
                            final String[] descriptions = res.getStringArray(descriptionsId);
                            final String[] trackTypes = res.getStringArray(trackTypesId);
                            // The expanded playlist takes the folder and modes of the source
                            // playlist.
                            expander.path = lastPlaylist.folder;
                            expander.loadPolicy = lastPlaylist.loadPolicy;
                            expander.shuffleMode = lastPlaylist.shuffleMode;
                            expander.repeatMode = lastPlaylist.repeatMode;
                            // The four arrays are passed in parallel, in files, titles,
                            // descriptions, track-types order.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancelled expander wins over a built playlist, which is then dropped.
                if (expander != null && expander.isCancelled()) {
                    saveStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    saveStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        notify = new Intent();
                        notify.setAction(PLAYLIST_EXPANDED);
                        notify.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the source, so a later SAVE writes the
                        // expanded version.
                        lastPlaylist = playlist;
                        notify.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(notify);
                    }
                    if (saveAfterExpanding) {
                        // savePlaylist sends its own PLAYLIST_SAVED or error broadcast.
                        savePlaylist(playlist, filename);
                    }
                } else {
                    saveStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                saveStatus(PlaylistStatus.SAVING);
                // A null lastPlaylist or empty filename falls through savePlaylist's guard to
                // ERROR_SAVING.
                playlist = lastPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a worker that is still busy. The cancel intent is still passed to super and later
        // reaches onHandleIntent, which does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The time is taken before load runs, so loading time does not count toward the age. Example:
     * with a max age of 86400000 and a file modified 25 hours ago, the age is 90000000, which
     * exceeds the limit and gives STALE. A negative age, from a modification time in the future,
     * is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillis = now - loader.lastModified;
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        saveStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        // Status becomes FRESH only after a playlist is created. After a cancel,
                        // status stays LOADING and the method returns null.
                        playlist = loader.createPlaylist(this);
                        saveStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    saveStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught before IOException because it is a subclass of
                // it.
                saveStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                saveStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early. Every other path, including a null playlist or empty filename, ends
     * in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        Intent notify;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because the expand path reaches this method without going through
            // ACTION_SAVE.
            saveStatus(PlaylistStatus.SAVING);
            // Reassigned so a cancel request can reach the save. onDestroy skips it while status
            // is SAVING.
            loader = new Playlist.PlaylistFileLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saveStatus(PlaylistStatus.SAVED);
                notify = new Intent();
                notify.setAction(PLAYLIST_SAVED);
                notify.addCategory(Intent.CATEGORY_DEFAULT);
                notify.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notify);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        saveStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first. The preference write uses the synchronous commit, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void saveStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers save the failing status before calling
     * this. Filename and id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent notify = new Intent();
        notify.setAction(PLAYLIST_ERROR);
        notify.addCategory(Intent.CATEGORY_DEFAULT);
        notify.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            notify.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            notify.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(notify);
    }
}
