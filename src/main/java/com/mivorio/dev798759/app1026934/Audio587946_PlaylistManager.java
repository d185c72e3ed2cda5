/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so other components can poll it through
 * readStatus and the is helpers without binding to the service. A loaded or expanded playlist is
 * kept in the static currentPlaylist. A later EXPAND builds on it and a later SAVE writes it, so
 * both need a prior successful LOAD or a call to setCurrentPlaylist. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it sets flags that the running worker checks.
 */
package com.mivorio.dev798759.app1026934;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio587946_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names are built from this prefix.
   */
  public static String getPrefix() {return "com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.";}
/**
 * Only ACTION_LOAD has an intent factory here.
 */
private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

/**
 * Extra keys are written out in full and leave out the Audio587946 segment that getPrefix adds, so
 * callers must use these constants rather than derive the keys from the prefix.
 */
private static final String EXTRA_FILENAME = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME";
private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.MAX_AGE_MILLISECS";
private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILES_RES_ID";
private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.TITLES_RES_ID";
private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.DESCRIPTIONS_RES_ID";	
private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.PLAYLIST_ID";	
private static final String EXTRA_STATUS = "com.mivorio.dev798759.app1026934.PlaylistManager.extra.STATUS";

/**
 * Broadcasts go through LocalBroadcastManager, so only receivers in this process get them, and
 * each one carries CATEGORY_DEFAULT.
 */
private static final String BROADCAST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
private static final String BROADCAST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
private static final String BROADCAST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
private static final String BROADCAST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

private static final String SHARED_PREFS = "com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager";
/**
 * The status is stored as the enum constant's name under this key.
 */
private static final String SHARED_PREF_STATUS = "STATUS";
	
private android.support.v4.content.LocalBroadcastManager broadcastManager;

/**
 * The field is volatile because the worker thread writes it while onDestroy reads it on the main
 * thread.
 */
private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

/**
 * onStartCommand sets this on the main thread and the worker reads it. It is only ever set to
 * true, so it stays set for the life of this service instance.
 */
private volatile boolean cancelled;
/**
 * The worker keeps the running loader here, and the builder below, so that cancel and destroy can
 * reach the task from the main thread.
 */
private volatile Playlist.PlaylistFileLoader fileLoader;
private volatile Playlist.PlaylistBuilder builder;

/**
 * The field is static so the playlist outlives this service instance, which stops once its queue
 * is empty.
 */
private static Playlist currentPlaylist;
	
	public Audio587946_PlaylistManager() {
		super("Audio587946_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio587946_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
		// value above 0. Without this extra, onHandleIntent falls back to 24 hours.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist, or null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled
	 * load also returns null but leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		fileLoader = new Playlist.PlaylistFileLoader();
		if (fileLoader != null) {
			try {
				// The time is taken before the load, so the time spent loading doesn't count
				// toward the file's age.
				long now = System.currentTimeMillis();
				fileLoader.load(this, filename);
				// Reading goes ahead only when the load was neither cancelled nor failed.
				if ((!fileLoader.isCancelled()) && (!fileLoader.isFailed())) {
					long age = now - fileLoader.lastModified;
					// For example, with a max age of 86,400,000 ms and a file last modified
					// 90,000,000 ms ago, the age exceeds the limit and the file is STALE. A
					// negative age, meaning a modification time after now, is treated as stale
					// too.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						result = null;
						setStatus(PlaylistStatus.STALE);
						return result;
					}
					
					result = fileLoader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(result);
				} else if (fileLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored string isn't a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(SHARED_PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Lets callers seed the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean success = false;
		// A null playlist or an empty filename skips the save attempt and falls through to the
		// failure branch.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistFileLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// setStatus runs before broadcastError because the broadcast reads the status field, so it
		// carries ERROR_SAVING.
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
		
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, status.name());
				// commit writes synchronously on the worker thread, so readStatus sees the new
				// value as soon as this call returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast always includes the current status, so callers set the status first. Filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}	
	
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}	
		
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}	
		
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcastManager is always set before
		// anything is sent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		//NOTE: don't cancel the file task while saving, so the file can be written completely
		if (status != PlaylistStatus.SAVING) {
			if ((fileLoader != null) && (fileLoader.isLoading() || fileLoader.isSaving())) {
				fileLoader.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
			}
		}
		// A builder that is running or pending is cancelled whatever the status is.
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel takes priority over a loaded playlist, so currentPlaylist isn't
					// replaced and no LOADED broadcast is sent.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || 
							(builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {						
							//loaded playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on a successful load, so a failed
							// load keeps the previous playlist for later EXPAND or SAVE.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						//not loaded playlist
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = "";
				Playlist playlist = null;

				// A local copy keeps the base fixed even if setCurrentPlaylist runs on another
				// thread meanwhile.
				Playlist base = currentPlaylist;
				if (base != null) {
					playlistId = base.id;
					// Each id defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException, so all four ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save runs only when a non-empty filename is given and the flag is set.
					boolean saveAfterExpanding = filename != null && !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrives before building skips the build and reports the base's
					// id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else {
						if (base != null) {
							Resources r = getResources();
							if (r != null) {				
								builder = new Playlist.PlaylistBuilder(base.id, base.name);
								if (builder != null) {
									String[] files = r.getStringArray(filesResId);
									String[] titles = r.getStringArray(titlesResId);
									String[] descriptions = r.getStringArray(descriptionsResId);
									String[] trackTypes = r.getStringArray(trackTypesResId);

									// The expanded playlist takes the base playlist's folder and
									// modes.
									builder.path = base.folder;
									builder.loadPolicy = base.loadPolicy;
									builder.shuffleMode = base.shuffleMode;
									builder.repeatMode = base.repeatMode;
									// The four arrays are passed together to addTracks.
									playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled builder takes priority over any playlist it produced.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the EXPANDED broadcast and before any save.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {						
							//expanded playlist
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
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
				// If no playlist is current, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (fileLoader != null) {
				fileLoader.state = Playlist.PlaylistFileLoader.StoreState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			// Stopping leads to onDestroy, which cancels the loader and builder again as a
			// backstop.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
