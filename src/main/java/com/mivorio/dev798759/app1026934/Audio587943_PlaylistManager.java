/*
 * Runs playlist requests as intents handled one at a time on a worker thread. LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Each outcome is announced through
 * LocalBroadcastManager, with the filename, playlist id or status as extras. Loaded or expanded
 * playlists go into a static field that other classes read through getCurrentPlaylist. A CANCEL
 * intent is acted on in onStartCommand on the main thread, and onDestroy cancels whatever loader
 * or builder is still running.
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
 * Loads, expands and saves the shared playlist on the IntentService worker thread, recording every
 * status change in SharedPreferences so other components can read it through readStatus.
 */
public class Audio587943_PlaylistManager extends IntentService
{

    public Audio587943_PlaylistManager()
    {
        // The name labels the worker thread; mStatus starts as UNKNOWN in memory only, and nothing
        // is stored until setStatus runs.
        super("Audio587943_PlaylistManager");
        mStatus = PlaylistStatus.UNKNOWN;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio587943_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN while the preferences hold no status; otherwise it returns the enum whose
     * name setStatus stored last.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Carries the current mStatus name so receivers can tell which failure happened; filename and
     * playlist id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mStatus.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getPrefix()
    {
        return "com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.";
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and passed
     * the age check. Other paths return null after setting STALE, NOT_FOUND or ERROR_LOADING,
     * except a cancelled load that did not fail, which sets no status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // Kept in a field so onStartCommand and onDestroy can mark it cancelled while it runs.
        fileStore = new Playlist.PlaylistFileLoader();
        if(fileStore == null) return playlist;
        try
        {
        	// The time is taken before loading, so age is measured from the start of the load.
        	long currTime = System.currentTimeMillis();
        	fileStore.load(this, filename);
            if(!fileStore.isCancelled() && !fileStore.isFailed())
            {
                long ageMillis = currTime - fileStore.lastModified;
                // The check runs only for a positive maxAgeMillis; for example a limit of 3600000
                // and a file modified 7200000 ms earlier gives STALE, as does a negative age from
                // a timestamp after now.
                if(maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    setStatus(PlaylistStatus.STALE);
                else
                {
                	playlist = fileStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the new playlist before onHandleIntent sends the
                    // LOADED broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
            }
            else if(fileStore.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
        }
        catch(FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING; on success the return skips that error path.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
            try
            {
                setStatus(PlaylistStatus.SAVING);
                // Held in the field so onDestroy can see it; onDestroy leaves it running while the
                // status is SAVING.
                fileStore = new Playlist.PlaylistFileLoader(playlist);
                if(fileStore != null)
                {
                    fileStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_BCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                }
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * mStatus is set first, so sendErrorBroadcast and onDestroy see the new value even if
     * preferences are unavailable; commit writes synchronously, so readStatus sees the change once
     * this returns.
     */
    private void setStatus(PlaylistStatus status)
    {
        mStatus = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs == null) return;
        SharedPreferences.Editor editor;
        editor = prefs.edit();
        if(editor != null)
        {
            editor.putString(KEY_STATUS, status.name());
            editor.commit();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must exist before any intent is handled, since every result broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; a loader busy under any other status is marked
        // CANCELLED, and a running or pending builder is cancelled.
        if(mStatus != PlaylistStatus.SAVING && fileStore != null && (fileStore.isLoading() || fileStore.isSaving()))
            fileStore.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A CANCEL intent also arrives here but matches no branch, so it does nothing on the
        // worker thread.
        if(intent == null) return;
        String action = intent.getAction();
        if(ACTION_LOAD.equals(action))
        {
            // LOADING is stored before validation, so isLoadingOrExpanding reports true for the
            // whole request.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default of 86400000 ms applies only when the extra is missing.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
            // Results go out only when neither this instance, its loader nor its last builder was
            // cancelled; otherwise CANCELLED_LOADING replaces whatever status loadPlaylist set.
            if(!cancelled && (fileStore == null || !fileStore.isCancelled()) && (expander == null || !expander.isCancelled()))
            {
            	// A null result carries the status loadPlaylist left, such as STALE, NOT_FOUND or
            	// ERROR_LOADING, so receivers can tell why.
            	if(loadedPlaylist == null)
                {
            		Intent notLoadedIntent;
                    notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_BCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, mStatus.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);

                    return;                    
                }
            	if(loadedPlaylist != null)
            	{
            		Intent loadedIntent;
                    loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_BCAST_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers calling
                    // getCurrentPlaylist get the new playlist.
                    currentPlaylist = loadedPlaylist;
                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
            	}

            	return;
            }
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            sendErrorBroadcast(filename, null);
        }
        else if(ACTION_EXPAND.equals(action))
        {
        	Playlist expandedPlaylist = null;
        	// EXPANDING is stored first, so isExpanding, isLoadingOrExpanding and
        	// isSavingOrExpanding report it for the whole request.
        	setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            String playlistId;
            int filesResId;
            int titlesResId;
            int descriptionsResId;
            int trackTypesResId;
            String filename;
            boolean saveAfterExpanding;
            // Expansion starts from the current playlist; without one the request ends with
            // ERROR_EXPANDING and an error broadcast with neither filename nor id.
            if(playlist != null)
            {
                playlistId = playlist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs both the flag and a non-empty filename; otherwise the
                // expanded playlist stays in memory only.
                if(filename != null && !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    saveAfterExpanding = true;
                else
                	saveAfterExpanding = false;
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            
            // A CANCEL received before this point ends the request before anything is built.
            if(cancelled)
            {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                return;
            }
            else if(playlist != null)
            {
            	Resources resources = getResources();
                if(resources != null)
                {
                	// The builder takes the current id and name and copies folder, load policy,
                	// shuffle and repeat modes, so only the track list changes; it is stored in
                	// the field so a CANCEL can reach it.
                	expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                	if(expander != null)
                    {
                		String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        expander.path = playlist.folder;
                        expander.loadPolicy = playlist.loadPolicy;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            {
            	// A cancel during addTracks or build wins over any result: the status becomes
            	// CANCELLED_EXPANDING and the built playlist is dropped.
            	if(expander != null && expander.isCancelled())
                {
            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                }
            	else
            	{
                	if(expandedPlaylist == null)
                    {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                        return;
                    }
                	if(expandedPlaylist != null)
                    {
                		// The status is set, AudioService is notified and currentPlaylist is
                		// replaced before the broadcast, so listeners see a consistent state.
                		setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent expandedIntent;
                        expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_BCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                	// savePlaylist moves the status from EXPANDED to SAVING and then to SAVED or
                	// ERROR_SAVING, and sends its own broadcast.
                	if(saveAfterExpanding)
                    {
                		savePlaylist(expandedPlaylist, filename);
                        return;
                    }
            	}
            }

        }
        else if(ACTION_SAVE.equals(action))
        {
            // Saves whatever currentPlaylist holds when this intent is handled, such as the result
            // of an earlier LOAD or EXPAND.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent == null) return super.onStartCommand(intent, flags, startId);
        // Queued intents wait behind the running one, so CANCEL is handled here on the main
        // thread; the cancelled flag is never cleared in this instance.
        if(ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if(fileStore != null)
                fileStore.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        // The superclass still receives the CANCEL intent, and onHandleIntent has no branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcast actions sent through LocalBroadcastManager, one for each outcome in onHandleIntent
     * and savePlaylist.
     */
    private static final String ACTION_BCAST_ERROR = "com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BCAST_PLAYLIST_EXPANDED = "com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BCAST_PLAYLIST_LOADED = "com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BCAST_PLAYLIST_SAVED = "com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Request actions: CANCEL is handled in onStartCommand and the other three in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.action.SAVE";
    /**
     * Extra keys shared by request intents and result broadcasts.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Key of the status entry in the service's private preferences file, read by readStatus and
     * written by setStatus.
     */
    private static final String KEY_STATUS = "STATUS";
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * These volatile fields are written on the main thread by onStartCommand and onDestroy and
     * read on the worker thread by onHandleIntent.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFileLoader fileStore;
    private volatile PlaylistStatus mStatus;
}
