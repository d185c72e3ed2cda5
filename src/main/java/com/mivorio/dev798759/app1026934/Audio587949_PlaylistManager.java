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
 * This IntentService loads/saves playlist data in background on a separate thread.
 * 
 */
public class Audio587949_PlaylistManager extends IntentService {

	/**
	 * Loads, saves and expands data for a playlist. Also tracks current playlist status.
	 * <p class='br'>
	 * Send actions to the service to load and expand playlists. Listen for
	 * broadcast intents to be notified when playlists are loaded, expanded or
	 * when errors occur.
	 * <p class='br'>
	 * Get the playlist status and current playlist by calling the service's static methods.
	 * 
	 */

	// Commands to IntentService
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	// Broadcast message actions
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// Extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.PLAYLIST_ID";

	// For storing status in SharedPreferences
	private static final String PREFS_STATUS_KEY = "STATUS";

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFileLoader fileStore;
	private volatile Playlist.PlaylistBuilder builder;

	private LocalBroadcastManager broadcaster;
	private static Playlist currentPlaylist;

	/**
	 * Intent can be used to start the {@link Audio587949_PlaylistManager} to asynchronously
	 * load data for the specified playlist.
	 * 
	 * @param context
	 *            Context for building the Intent
	 * @param localFilename
	 *            Filename on internal or external storage (if available) where
	 *            playlist data should be loaded from/saved to.
	 * @return Intent that will start the {@link Audio587949_PlaylistManager} service with
	 *         the load action.
	 */
	// Methods that create Intents to be sent to this Service

	static Intent createLoadIntent(Context context, String localFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio587949_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, localFilename);
		// A max age of zero makes loadPlaylist accept the stored file whatever its age, so the
		// one-day default below applies only to intents built elsewhere without this extra.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Retrieves SharedPreferences value for last known status of the playlist.
	 * 
	 * @param context
	 *            Context used for getting SharedPreferences.
	 * @return status or {@link PlaylistStatus#UNKNOWN} if SharedPreferences is
	 *         unavailable or status is unknown.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preferences name must match the one in setStatus, or the static status checks will
		// read a different file.
		final SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev798759.app1026934.Audio587949.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
			String name = prefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(name);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev798759.app1026934.Audio587949.PlaylistManager.";
	}

	/**
	 * Retrieves cached playlist or null if it hasn't been created or loaded.
	 * 
	 * @return cached playlist or null
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Checks if {@link Audio587949_PlaylistManager} service is currently expanding the
	 * playlist.
	 * 
	 * @return true if service is currently expanding the playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// Status is read from SharedPreferences, not from the service field, so callers outside
		// the service see the last status that was committed.
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if {@link Audio587949_PlaylistManager} service is currently loading or expanding the
	 * playlist.
	 * 
	 * @return true if service is currently loading or expanding the playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if {@link Audio587949_PlaylistManager} service is currently saving or
	 * expanding the playlist.
	 * 
	 * @return true if service is currently saving or expanding the playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Playlist objects representing plain or "expanded" playlist data are kept
	 * in memory and persisted to local storage by sending start intents to this
	 * service.
	 */
	public Audio587949_PlaylistManager() {
		super("Audio587949_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize the broadcaster
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop tasks if busy loading/saving playlist
		// except if newly expanded playlist is currently being saved.
		if (status != PlaylistStatus.SAVING) {
			if (fileStore != null && (fileStore.isLoading() || fileStore.isSaving())) {
				fileStore.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
			}
		}
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String localFilename;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				localFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age: one day
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (localFilename != null && !"".equals(localFilename)) {
					Playlist playlist = loadPlaylist(localFilename, maxAgeMilliSecs);

					// Any of the three cancel paths counts, because onStartCommand may have
					// flagged the service, the loader or the builder while the load was running.
					if (!cancelled && (fileStore == null || !fileStore.isCancelled()) && (builder == null || !builder.isCancelled())) {
						// Broadcast message to notify listeners the playlist was
						// loaded and send filename so they can match the playlist
						// to a button.
						if (playlist != null) {
							// Broadcast the Intent
							if (playlist != null) {
								Intent msgIntent = new Intent();
								msgIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Save the playlist
								currentPlaylist = playlist;
								// Send the unique playlist id loaded so listeners
								// can easily determine if the playlist has changed
								// and they
								// should resync list data and UI.
								msgIntent.putExtra(EXTRA_FILENAME, localFilename);
								msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(msgIntent);
							}
						} else {
							// Broadcast message to notify listeners the playlist
							// was not loaded.
							Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here is the one loadPlaylist set, such as STALE or
							// NOT_FOUND, so listeners can tell why nothing was loaded.
							msgIntent.putExtra(EXTRA_STATUS, status.name());
							msgIntent.putExtra(EXTRA_FILENAME, localFilename);
							broadcaster.sendBroadcast(msgIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(localFilename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(localFilename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				String playlistId = null;
				Playlist playlist = null;

				// This local copy shadows the static field; the static field is assigned further
				// down through the class name.
				Playlist currentPlaylist = getCurrentPlaylist();

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;
					// Get file/metadata resource ids and local filename.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					localFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = true;
					// A missing or empty filename turns off saving even when the extra asks for it.
					if (localFilename == null || "".equals(localFilename)) {
						saveAfterExpanding = false;
					} else {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
							if (builder != null) {
								// A resource id of 0 (extra missing) makes getStringArray throw
								// Resources.NotFoundException.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								builder.path = currentPlaylist.folder;
								builder.loadPolicy = currentPlaylist.loadPolicy;
								builder.shuffleMode = currentPlaylist.shuffleMode;
								builder.repeatMode = currentPlaylist.repeatMode;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked before the result so that a partly built playlist is
					// never broadcast or saved.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Make sure the service that plays the audio is also
						// storing this expanded playlist.
						AudioService.onPlaylistExpanded(playlist);

						// Broadcast message to notify listeners the playlist
						// was expanded.
						if (playlist != null) {
							Intent msgIntent = new Intent();
							msgIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Save the playlist
							Audio587949_PlaylistManager.currentPlaylist = playlist;
							// Send playlist id so listeners can determine if
							// they need to sync their list with the expanded
							// playlist.
							msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(msgIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, localFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String currentPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is cached at the moment; if nothing is cached,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, currentPlaylistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}

		}
	}

	/**
	 * Enable handling a cancel command while the Audio service is loading,
	 * saving or expanding the playlist.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread, while
		// onHandleIntent would only see it after the running job finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Set cancelled flag
			cancelled = true;
			// Cancel loader/builder if necessary
			if (fileStore != null) {
				fileStore.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
			}

			if (builder != null) {
				builder.cancel();
			}
			// Stop service
			stopSelf();
		}
		// The cancel intent still goes to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	private Playlist loadPlaylist(String localFilename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Create a new file loader. Return null if an exception occurs.
		fileStore = new Playlist.PlaylistFileLoader();

		if (fileStore != null) {
			PlaylistStatus errorStatus = null;
			try {
				// Determine current system time millis for comparing with
				// playlist download time
				long now = System.currentTimeMillis();
				fileStore.load(Audio587949_PlaylistManager.this, localFilename);

				// If the file store was cancelled or failed then stop.
				if (fileStore.isCancelled() || fileStore.isFailed()) {
					if (fileStore.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Check that the playlist is fresh (within the specified age)
				long fileTimeDelta = now - fileStore.lastModified;
				// A negative delta means a timestamp in the future, and such a file is treated as
				// stale.
				if (maxAgeMilliSecs <= 0 || (fileTimeDelta >= 0 && fileTimeDelta <= maxAgeMilliSecs)) {
					playlist = fileStore.createPlaylist(Audio587949_PlaylistManager.this);
					setStatus(PlaylistStatus.FRESH);
					// Tell AudioService that it can now begin using this
					// information to play audio.
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// The status is set only after the try block, so a caught exception overrides any
			// status set inside it.
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String localFilename) {
		// A null or empty filename, or no playlist, is reported as an error without touching
		// storage.
		boolean error = (playlist == null || localFilename == null || "".equals(localFilename));
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing fileStore means a later cancel or onDestroy acts on this save, not on the
			// earlier load.
			fileStore = new Playlist.PlaylistFileLoader(playlist);
			if (fileStore != null) {
				try {
					fileStore.save(this, localFilename);
					setStatus(PlaylistStatus.SAVED);

					final Intent msgIntent = new Intent();
					msgIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra(EXTRA_FILENAME, localFilename);
					broadcaster.sendBroadcast(msgIntent);
				} catch (IOException e) {
					error = true;
					e.printStackTrace();
				}

			}

		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(localFilename, null);
		}
	}

	/**
	 * Stores current status as Sharedpreference value so this service and other
	 * services (that use static methods depending on status) can respond to
	 * status changes.
	 * 
	 * @param status
	 *            Current playlist handling status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev798759.app1026934.Audio587949.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS_KEY, status.name());
				// commit writes synchronously so that status checks made right after this see the
				// new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String localFilename, String playlistId) {
		final Intent msgIntent = new Intent();
		msgIntent.setAction(BROADCAST_ERROR);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is taken from the field, so setStatus must be called before this.
		msgIntent.putExtra(EXTRA_STATUS, status.name());
		if (localFilename != null) {
			msgIntent.putExtra(EXTRA_FILENAME, localFilename);
		}
		if (playlistId != null) {
			msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(msgIntent);
	}
}
