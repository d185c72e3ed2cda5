/*
 * An IntentService that loads, expands and saves a playlist, one queued intent at a time on its
 * worker thread, and reports each outcome with a local broadcast. Each state change goes through
 * setStatus, which keeps it in a volatile field and also in private SharedPreferences under
 * "STATUS". This lets the static helpers, such as readStatus and isExpanding, query it from other
 * components with only a context. The playlist is held in a static field: a successful load or
 * expand replaces it, and expand and save read it, so they need an earlier load or a call to
 * setCurrentPlaylist. A cancel intent is acted on in onStartCommand, before the worker reaches it:
 * it sets a flag and cancels the active loader and builder, which onHandleIntent then checks.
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

public class Audio587947_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev798759.app1026934.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String PREFS_NAME = "com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager";
	public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	public static final String STATUS_EXTRA = EXTRA_PREFIX + "extra.STATUS";
	public static final String FILENAME_EXTRA = EXTRA_PREFIX + "extra.FILENAME";
	public static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistFileLoader fileLoader;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Builds an explicit ACTION_LOAD intent for this service. A max age of 0 turns off the
	 * staleness check in loadPlaylist, because that check only runs when maxAge is above 0.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio587947_PlaylistManager.class);
		i.putExtra(FILENAME_EXTRA, filename);
		// Ensure the playlist is always loaded
		i.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return i;
	}

	public Audio587947_PlaylistManager() {
		super("Audio587947_PlaylistManager");
	}

	/**
	 * Returns null when the loader is cancelled or fails, when the file is stale or missing, or on
	 * an IOException; each of these except a cancel records its own status. The loader is kept in
	 * a field so that onStartCommand and onDestroy can cancel it while it runs. On success the
	 * status is set to FRESH and AudioService is told about the playlist before onHandleIntent
	 * broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		fileLoader = new Playlist.PlaylistFileLoader();
		if (fileLoader != null)
		{
			try {
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				if (fileLoader.isCancelled() || fileLoader.isFailed())
				{
					if (fileLoader.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}

				// Example: now = 1,000,000 and lastModified = 900,000 give an age of 100,000,
				// which is within a one-day maxAge of 86,400,000, so the playlist is fresh. A
				// negative age, from a modification time later than now, also counts as STALE.
				long fileAge = now - fileLoader.lastModified;
				if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Status stays LOADING when the loader reports a cancel, because the early return
				// above skips every other setStatus call.
				playlist = fileLoader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored string matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
	 * broadcast. An IOException ends the same way. On success the method broadcasts PLAYLIST_SAVED
	 * and returns early, so the error lines are never reached.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);

			fileLoader = new Playlist.PlaylistFileLoader(playlist);
			if (fileLoader == null)
			{
				return;
			}
			try {
				fileLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify listeners
				Intent intent = new Intent();
				intent.setAction(PLAYLIST_SAVED_ACTION);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(FILENAME_EXTRA, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null)
			{
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure happened. The filename
	 * and playlist id are attached only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Do not cancel parsing if we are saving it
		if (this.status != PlaylistStatus.SAVING)
		{
			// Cancel parsing if we are cancelling the service
			if (fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving()))
			{
				fileLoader.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status is, unlike the loader above, which is left
		// running during SAVING.
		if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending()))
		{
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				// LOADING is set before the filename is checked, so an empty filename also passes
				// through LOADING before it ends as ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Default maximum age is one day
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAge);
					// A cancel is checked first, so it is reported as CANCELLED_LOADING even if
					// the loader still produced a playlist.
					if (cancelRequested || (fileLoader != null && fileLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// Notify listeners
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful load, and
							// before the broadcast, so receivers that call getCurrentPlaylist get
							// the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(FILENAME_EXTRA, filename);
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Notify listeners
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist
						// recorded.
						broadcastIntent.putExtra(STATUS_EXTRA, status.name());
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// This local variable hides the static field, which is assigned by its
				// class-qualified name further down.
				Playlist currentPlaylist = getCurrentPlaylist();
				if (currentPlaylist != null)
				{
					String currentPlaylistId = currentPlaylist.id;
					// All four array ids have to be supplied, because the default of 0 is not a
					// valid resource id.
					final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// Only save playlists with a valid filename
					final boolean saveAfterExpanding = filename != null && !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder starts from the current playlist's id and name, and the
							// lines below copy its folder, load policy, shuffle mode and repeat
							// mode, so the expanded playlist keeps those settings.
							playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (playlistBuilder != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistBuilder.path = currentPlaylist.folder;
								playlistBuilder.loadPolicy = currentPlaylist.loadPolicy;
								playlistBuilder.shuffleMode = currentPlaylist.shuffleMode;
								playlistBuilder.repeatMode = currentPlaylist.repeatMode;
								playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Catches a cancel that onStartCommand sent to the builder while it was
					// building, so it is reported in place of a success.
					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
					else if (playlist != null)
					{
						// EXPANDED is recorded before AudioService and listeners are told. An
						// optional save afterwards moves the status on to SAVING and then SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// Notify listeners
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio587947_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// If necessary, save the expanded playlist to the given file
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its arguments are valid. With no current
				// playlist it records ERROR_SAVING instead.
				setStatus(PlaylistStatus.SAVING);
				Playlist currentPlaylist = getCurrentPlaylist();
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when the intent is delivered, while onHandleIntent may still be
	 * working on an earlier intent, so a cancel takes effect at once. The cancel intent still goes
	 * to super, which queues it; onHandleIntent then does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If we have a cancellation request cancel the loader and builder before
		// onHandleIntent gets called so it can check the cancelRequested flag
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (fileLoader != null)
				{
					fileLoader.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
				}
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
