/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each load, expand or save request first records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static
 * getStatus, isLoading, isSaving and isExpanding helpers can query progress from any
 * ContextWrapper. A loaded or expanded playlist becomes the static currentPlaylist, which later
 * expand and save requests read as their input. Cancel requests are acted on in onStartCommand on
 * the main thread, setting flags that the worker checks between steps; onDestroy cancels the
 * active loader and builder in a similar way.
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

public class Audio587953_PlaylistManager extends IntentService
{
    /**
     * Every request action and broadcast action string in this class starts with this prefix,
     * which is exposed through getActionPrefix.
     */
    private final static String ACTION_PREFIX = "com.mivorio.dev798759.app1026934.Audio587953.PlaylistManager.";
    
    private final static String ACTION_LOAD = "com.mivorio.dev798759.app1026934.Audio587953.PlaylistManager.action.LOAD";
    private final static String ACTION_EXPAND = "com.mivorio.dev798759.app1026934.Audio587953.PlaylistManager.action.EXPAND";
    private final static String ACTION_SAVE = "com.mivorio.dev798759.app1026934.Audio587953.PlaylistManager.action.SAVE";
    private final static String ACTION_CANCEL = "com.mivorio.dev798759.app1026934.Audio587953.PlaylistManager.action.CANCEL";
    
    private final static String ACTION_MESSAGE_PLAYLIST_LOADED = "com.mivorio.dev798759.app1026934.Audio587953.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private final static String ACTION_MESSAGE_PLAYLIST_NOT_LOADED = "com.mivorio.dev798759.app1026934.Audio587953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_MESSAGE_PLAYLIST_EXPANDED = "com.mivorio.dev798759.app1026934.Audio587953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_MESSAGE_PLAYLIST_SAVED = "com.mivorio.dev798759.app1026934.Audio587953.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private final static String ACTION_MESSAGE_PLAYLIST_ERROR = "com.mivorio.dev798759.app1026934.Audio587953.PlaylistManager.broadcast.ERROR";
    
    private final static String PLAYLIST_EXTRA_FILENAME = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME";
    private final static String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String PLAYLIST_EXTRA_STATUS = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.STATUS";
    private final static String PLAYLIST_EXTRA_PLAYLIST_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.PLAYLIST_ID";
    private final static String PLAYLIST_EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILES_RES_ID";
    private final static String PLAYLIST_EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.TITLES_RES_ID";
    private final static String PLAYLIST_EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String PLAYLIST_EXTRA_TRACKTYPES_RESOURCE_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // One day
    private final static long DEFAULT_MAX_AGE_MILLISECONDS = 86400000L;
    
    /**
     * Written on the main thread by a cancel request in onStartCommand and read by the worker in
     * onHandleIntent; volatile makes the write visible across the two threads.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read it, so setStatus must run before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Loader of the current load or save, replaced on each call; kept in a field so onStartCommand
     * and onDestroy can flag it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistFileLoader loader;
    /**
     * Builder created by the most recent expand; kept in a field for the same cross-thread
     * cancellation as the loader.
     */
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Static, so it is shared by every service instance and by the static accessors; LOAD and
     * EXPAND replace it on success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    
    public Audio587953_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio587953_PlaylistManager");
    }
    
    /**
     * Builds an explicit LOAD intent for this service. A max age of 0 disables the staleness check
     * in loadPlaylist, whereas a LOAD intent with no max-age extra falls back to the one-day
     * default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        final Intent intent = new Intent(
                ACTION_LOAD,
                null, context,
                Audio587953_PlaylistManager.class);
        
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 0L); // accept any age
        return intent;
    }
    
    /**
     * Reads the file through a new PlaylistFileLoader and returns the playlist, or null on cancel,
     * read failure, staleness or a thrown IOException, setting the matching status in each of
     * those cases except cancel. Only the success path sets FRESH and notifies AudioService, and
     * that happens before onHandleIntent stores the result as currentPlaylist.
     */
    private Playlist loadPlaylist(String fileName, final long maxAgeMilliseconds)
    {
        loader = new Playlist.PlaylistFileLoader();
        
        if(loader == null)
            return null;
        
        Playlist playlist = null;
        final long currentTime = System.currentTimeMillis();
        
        // Used on the exception path: a missing file replaces it with NOT_FOUND, and any other
        // IOException keeps ERROR_LOADING.
        PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
        
        try
        {
            loader.load(this, fileName);
            
            // A cancel returns without setting a status, so the persisted status stays LOADING
            // and onHandleIntent reports CANCELLED_LOADING; a failed read is ERROR_LOADING.
            if(loader.isCancelled() || loader.isFailed())
            {
                if(loader.isFailed())
                    setStatus(errorStatus);
                return null;
            }
            
            // Age is measured against the time taken before the load started. Example: with the
            // one-day default of 86400000 ms and a file modified two days earlier, the age is
            // about 172800000 ms, which exceeds the limit, so STALE is set and null is returned.
            final long ageMilliseconds = currentTime - loader.lastModified;
            
            // A max age of 0 or less accepts any age; a positive limit also rejects a negative
            // age, meaning a modification time later than the start time.
            if((maxAgeMilliseconds > 0) &&
                    ((ageMilliseconds < 0) || (ageMilliseconds > maxAgeMilliseconds)))
            {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            
            playlist = loader.createPlaylist(this);
            
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch(final FileNotFoundException e)
        {
            errorStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(final IOException e)
        {
            e.printStackTrace();
        }
        
        setStatus(errorStatus);
        
        // Reached only after an exception, so playlist is still null here.
        return playlist;
    }
    
    /**
     * Reads the persisted status instead of the instance field, so callers outside the service can
     * query it. Returns UNKNOWN when nothing has been stored yet; otherwise valueOf expects the
     * stored string to be an enum constant name, which setStatus writes via name().
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
		return (prefs != null && prefs.contains(KEY_STATUS)) ?
				PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, defaultStatus.name())) :
				defaultStatus;
    }
    
    private final static String PREFS_NAME = "com.mivorio.dev798759.app1026934.Audio587953.PlaylistManager";
    private final static String KEY_STATUS = "STATUS";
    
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that a later SAVE or EXPAND request will use.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to fileName through a new loader built from it. It ends with SAVED and a
     * saved broadcast, or with ERROR_SAVING and an error broadcast when the input is null or empty
     * or the write throws. SAVING is set before the write, which also keeps onDestroy from
     * cancelling this loader.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        if(playlist == null || fileName == null || "".equals(fileName))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        
        loader = new Playlist.PlaylistFileLoader(playlist);
        
        if(loader == null)
            return;
        
        try
        {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            
            final Intent intent = new Intent();
            intent.setAction(ACTION_MESSAGE_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(intent);
            
        }
        catch(final IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }
    
    /**
     * Updates the field, then persists the constant name with commit, which blocks the worker
     * thread until the write finishes, so getStatus from elsewhere sees the same value.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        if(prefs == null)
            return;
        
        final SharedPreferences.Editor editor = prefs.edit();
        
        if(editor != null)
        {
            editor.putString(KEY_STATUS, status.name());
            editor.commit();
        }
    }
    
    /**
     * Sends the error broadcast with the current status field as its status extra, so callers set
     * the failing status first; filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_MESSAGE_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
        
        if(fileName != null)
            intent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
        
        if(playlistId != null)
            intent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
    
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * True only while an expand is in progress.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, in addition to LOADING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, as in isLoading, so during an expand both helpers return true.
     */
    static boolean isSaving(final ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Obtained before any intent is handled; every broadcast in this class is sent through it,
        // so delivery stays within the app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled; otherwise a loading or saving loader is flagged CANCELLED and a pending or
        // running builder is cancelled.
        if(status != PlaylistStatus.SAVING)
            if(loader != null)
                if(loader.isLoading() || loader.isSaving())
                    loader.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
        
        if(builder != null)
            if(builder.isPending() || builder.isRunning())
                builder.cancel();
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        // Runs on the IntentService worker thread, one queued intent at a time, so load, expand
        // and save never overlap within one service instance.
        if(intent == null)
            return;

        final String action = intent.getAction();
        
        if(ACTION_LOAD.equals(action))
        {
            // LOADING is persisted before anything else, so isLoading reports true even while the
            // filename is being validated.
            setStatus(PlaylistStatus.LOADING);
            
            final String fileName = intent.getStringExtra(
                    PLAYLIST_EXTRA_FILENAME);
            final long maxAgeMilliseconds = intent.getLongExtra(
                    PLAYLIST_EXTRA_MAX_AGE_MILLISECS,
                    DEFAULT_MAX_AGE_MILLISECONDS);
            
            if(fileName == null || "".equals(fileName))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
        
            final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
            
            // Covers the flag set by onStartCommand, the loader's own state and any builder left
            // from an earlier expand; it runs before the null check, so a cancel is reported as
            // CANCELLED_LOADING and not as not-loaded.
            if(cancelled || (loader != null && loader.isCancelled()) ||
                    (builder != null && builder.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
    
            if(playlist == null)
            {
                // Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_MESSAGE_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(notLoadedIntent);
            }
            else
            {
                if(playlist != null)
                {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_MESSAGE_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist gets this playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(PLAYLIST_EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loadedIntent);
                }
            }
        }
        else if(ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Use current playlist as a template...
            final Playlist sourcePlaylist = currentPlaylist;
            String originalPlaylistId = null;

            int filesResourceId = 0;
            int titlesResourceId = 0;
            int descriptionsResourceId = 0;
            int trackTypesResourceId = 0;
            String fileName = null;
            
            boolean saveAfterExpanding = false;
            Playlist newPlaylist = null;
            
            // An expand needs a prior load or setCurrentPlaylist; without one it fails at once,
            // with neither a filename nor an id in the error.
            if(sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            originalPlaylistId = sourcePlaylist.id;
            
            // Each resource id defaults to 0 when its extra is absent.
            filesResourceId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RESOURCE_ID, 0);
            titlesResourceId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RESOURCE_ID, 0);
            descriptionsResourceId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
            trackTypesResourceId = intent.getIntExtra(PLAYLIST_EXTRA_TRACKTYPES_RESOURCE_ID, 0);
            fileName = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
            // Saving happens only with a non-empty filename and the flag set; for example, a
            // filename with no flag extra gives false.
            saveAfterExpanding = fileName != null && !"".equals(fileName) &&
                    intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);
            
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                return;
            }
            else
            {
                // Create a builder from the current playlist.
                final Resources resources = this.getResources();

                if(sourcePlaylist != null)
                {
                    if(resources != null)
                    {
                        // The builder reuses the source playlist's id and name and below copies
                        // its folder, load policy, shuffle and repeat modes, so only the tracks
                        // come from the four resource arrays.
                        builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        
                        if(builder != null)
                        {
                            // Expand from resources; this produces a new playlist.
                            final String[] fileNames = resources.getStringArray(filesResourceId);
                            final String[] titles = resources.getStringArray(titlesResourceId);
                            final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            builder.path = sourcePlaylist.folder;
                            builder.loadPolicy = sourcePlaylist.loadPolicy;
                            builder.shuffleMode = sourcePlaylist.shuffleMode;
                            builder.repeatMode = sourcePlaylist.repeatMode;
                            
                            newPlaylist = builder.addTracks(fileNames, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                }
            }
            
            // Checked after building, so a cancel from onStartCommand during the build is reported
            // as CANCELLED_EXPANDING instead of as a result.
            if(builder != null && builder.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, originalPlaylistId);
                return;
            }
    
            if(newPlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, originalPlaylistId);
            }
            else
            {
                // AudioService is told before currentPlaylist is replaced and the expanded
                // broadcast is sent.
                setStatus(PlaylistStatus.EXPANDED);
                
                // Inform audio service about the change
                AudioService.onPlaylistExpanded(newPlaylist);
                
                if(newPlaylist != null)
                {
					final Intent expandedIntent = new Intent();
					expandedIntent.setAction(ACTION_MESSAGE_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // From here on, SAVE requests and later expands use the expanded playlist as
                    // their input.
                    currentPlaylist = newPlaylist;
					expandedIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, newPlaylist.id); // New playlist ID
					broadcastManager.sendBroadcast(expandedIntent);
				}

                // Save if requested
                if(saveAfterExpanding)
                    savePlaylist(newPlaylist, fileName);
            }
        }
        else if(ACTION_SAVE.equals(action))
        {
            // SAVING is persisted here and again inside savePlaylist once its inputs pass
            // validation.
            setStatus(PlaylistStatus.SAVING);
            
            // Save the current playlist
            final Playlist playlist = currentPlaylist;
            final String fileName = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
        
            savePlaylist(playlist, fileName);
        }
        else if(ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }
    }
    
    /**
     * Runs on the main thread as each intent is delivered, before the intent is queued for the
     * worker, so a cancel takes effect even while the worker is busy with an earlier request. The
     * cancel intent is still passed to super and queued, where onHandleIntent does nothing with
     * it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();
            
            if(ACTION_CANCEL.equals(action))
            {
                // Sets the flag and marks the live loader and builder, so the worker's checks in
                // loadPlaylist and onHandleIntent see the cancel.
                cancelled = true;
                
                if(loader != null)
                    loader.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
                if(builder != null)
                    builder.cancel();
                
                // Stop the service
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
}
