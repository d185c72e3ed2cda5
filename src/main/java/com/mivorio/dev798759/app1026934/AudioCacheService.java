/*
 * Keeps the audio cache map for the current cache file and coordinates the FileDownloader,
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services by starting them with intents
 * and handling their local broadcasts. download() marks a key QUEUED, counts it in activeDownloads
 * and enters the foreground, and starts FileDownloader. FileDownloaderReceiver then updates the
 * key's status; once the count reaches zero it saves if anything changed and leaves the
 * foreground. Shared state links the steps: the static cacheMaps registry lets maps be found by
 * file name, loadingFile and savingFile block repeated requests for the same file, and
 * lastChangeTime against lastSaveTime decides whether a save is needed. onCreate must run first,
 * because it obtains the broadcast manager and registers every receiver.
 */
package com.mivorio.dev798759.app1026934;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name of the SharedPreferences file that holds the not-found markers. It is package-private,
     * so other classes in the package can open the same file.
     */
    static final String PREF_FILENAME = "AudioCacheService";
    /**
     * Prefix for the boolean preference keys. markNotFound sets KEY_PREFIX plus a cache file name
     * to true, and mergeCache reads that key to skip files already known to be missing.
     */
    private static final String KEY_PREFIX = "notfound_";

    /**
     * Registry from cache file name to its map. It is static, so it outlives a single service
     * instance, and registerMap creates it on first use. Until then, findMap returns null for
     * every name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file that cacheMap belongs to, or empty before one is chosen. download()
     * copies it into AUDIO_CACHE_FILENAME, and the downloader receiver compares that extra with
     * this field to tell whether a broadcast belongs to the live map.
     */
    private String currentFile = "";
    /**
     * Name of a load held back until the running save ends. The saver receiver starts it after
     * SAVED, CANCELLED or ERROR, and loadFile clears it once that load starts.
     */
    private String nextFile = "";

    /**
     * Time of the last status change or completed load. hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Start time of the last successful save, not its finish time. Changes made while a save runs
     * therefore still count as unsaved.
     */
    private long lastSaveTime;
    /** When the running save started: a change after it may be missing from the file. */
    private long saveStartTime;
    /**
     * The four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy. The null checks in onCreate keep each one from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Number of downloads begun while the service is in the foreground. download() increments it;
     * terminal broadcasts for pending or current-file keys decrement it. It is clamped at zero,
     * and reaching zero triggers a save if needed and stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys with a download in flight, or null when there are none. Example: marking "a" then "b"
     * gives {a, b}; after "a" finishes it is {b}; after "b" finishes the set becomes null again.
     * isPending therefore null-checks it.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused, so each progress update changes the same
     * notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Attached to every map this service creates or adopts. It turns each removal result into a
     * DELETED broadcast or a localized ERROR message.
     */
    private AudioCacheMap.RemovalListener mapListener = new AudioCacheMap.RemovalListener() {
        @Override
        public void itemRemoved(String key, String filePath, boolean deleted) {
            if (deleted) {
                sendDeleted(key, filePath);
            } else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Optional in-process listener. cacheCallback calls it after its own broadcast, and only when
     * it is not null.
     */
    private AudioCacheApi.StatusListener listener;
    /**
     * The live map for currentFile. Merges and switches replace it, and onDestroy sets it to null,
     * which is why the API methods below each check it for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Obtained in onCreate. Every send and register in this class goes through it, so these
     * broadcasts stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the load in progress, or empty. loadFile refuses to start the same name again, and
     * loader CANCELLED and ERROR replies for any other name are ignored.
     */
    private String loadingFile;
    /**
     * Name of the save in progress, or empty. startSaver refuses the same name while it is set,
     * and saver replies for any other name are ignored.
     */
    private String savingFile;
    /**
     * Status listener of the live map. Each change stamps lastChangeTime, so the next
     * persistIfChanged call will start a save, and is rebroadcast as STATUS_CHANGE with the state
     * name and key.
     */
    private AudioCacheApi.StatusListener cacheCallback = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev798759.app1026934.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Handles AudioCacheSaver results, but only for the file named in savingFile. Every outcome
     * clears savingFile and then starts any load waiting in nextFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev798759.app1026934.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileSaved = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FILENAME");
                if(fileSaved != null && fileSaved.equals(savingFile)) {
                    // Credits the save from its start time. Example: save starts at 1000, a status
                    // changes at 1500, SAVED arrives at 2000; lastSaveTime becomes 1000, which is
                    // less than 1500, so the change stays unsaved.
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev798759.app1026934.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev798759.app1026934.extra.FILENAME", fileSaved);
                    localBroadcastManager.sendBroadcast(saved);
                    // Clearing this lets startSaver accept the same file name again.
                    savingFile = "";
                    // A load held in nextFile starts only once the save has ended, whatever the
                    // outcome.
                    if(nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if("com.mivorio.dev798759.app1026934.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileSaved = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FILENAME");
                if(fileSaved != null && fileSaved.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime unchanged, so changes still count as
                    // unsaved.
                    sendCancelled(fileSaved);
                    savingFile = "";
                    if(nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            } else if("com.mivorio.dev798759.app1026934.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileSaved = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FILENAME");
                if(fileSaved != null && fileSaved.equals(savingFile)) {
                    // A failed save is reported with an empty FILE extra, and lastSaveTime is left
                    // as it was.
                    sendError();
                    savingFile = "";
                    if(nextFile != null && nextFile.length() > 0) {
                        loadFile(nextFile);
                        nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes chosen by the MERGE_AND_DELETE extra. One is a
     * plain load of currentFile. The other folds another file's map into the live one and then
     * deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev798759.app1026934.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileLoaded = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FILENAME");
                if(fileLoaded != null && fileLoaded.length() > 0) {
                    boolean deleteAfter = intent.getBooleanExtra("com.mivorio.dev798759.app1026934.extra.MERGE_AND_DELETE", false);
                    if(deleteAfter) {
                        boolean merged = false;
                        // A file equal to currentFile is never merged into itself, so such a reply
                        // sends nothing.
                        if(fileLoaded.length() > 0 && !fileLoaded.equals(currentFile)) {
                            // The loaded map is taken from the registry. If no map is registered
                            // under that name, nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap loadedMap = findMap(fileLoaded);
                            if(loadedMap != null) {
                                // The adopted map needs this service's listeners, so its removals
                                // and status changes are reported like the old map's.
                                loadedMap.removalListener = mapListener;
                                loadedMap.statusListener = cacheCallback;
                                if(loadedMap != cacheMap && cacheMap != null) {
                                    // Items of the live map are merged into the loaded map, and
                                    // the loaded map then becomes the live one.
                                    loadedMap.mergeFrom(cacheMap);
                                }
                                cacheMap = loadedMap;
                                // Registered under the current name, so a later save of
                                // currentFile writes the merged items.
                                registerMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File previousFile = getFileStreamPath(fileLoaded);
                                final String oldPath = previousFile.getAbsolutePath();
                                if(previousFile.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean isDeleted) {
                                            // the merged file is removed without reporting the result
                                        }
                                    }).execute(oldPath);
                                }
                                // Marking the merged file as not found makes later mergeCache
                                // calls for it return without starting a load.
                                markNotFound(AudioCacheService.this, fileLoaded);
                                if(fileLoaded.length() > 0 && cacheMaps != null) {
                                    // Drops the registry entry for the merged-away name, so
                                    // findMap no longer returns the adopted map under it.
                                    cacheMaps.remove(fileLoaded);
                                }
                                merged = true;
                            }
                        }
                        // LOADED goes out only after a merge, carrying the merged file's name, and
                        // the change stamp makes the merged result count as unsaved.
                        if(merged) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileLoaded);
                        }
                    } else {
                        // Only a reply for currentFile counts. setCurrentFile then adopts the
                        // registered map and folds the previous items into it. If no map is
                        // registered, setCurrentFile creates an empty one, and its loadFile call
                        // does nothing because loadingFile still holds this name; that is why
                        // loadingFile is cleared only afterwards.
                        if(fileLoaded.equals(currentFile)) {
                            setCurrentFile(fileLoaded, true);
                            if(fileLoaded.equals(nextFile)) {
                                nextFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileLoaded);
                            loadingFile = "";
                        }
                    }
                }
            } else if("com.mivorio.dev798759.app1026934.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileLoaded = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FILENAME");
                // Cancellation is reported only for the load this service is waiting on.
                if(fileLoaded != null && fileLoaded.equals(loadingFile)) {
                    sendCancelled(fileLoaded);
                    loadingFile = "";
                }
            } else if("com.mivorio.dev798759.app1026934.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileLoaded = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FILENAME");
                boolean deleteAfter = intent.getBooleanExtra("com.mivorio.dev798759.app1026934.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is only recorded so later merges skip it;
                // nothing is broadcast.
                if(deleteAfter) {
                    markNotFound(AudioCacheService.this, fileLoaded);
                } else {
                    if(fileLoaded != null && fileLoaded.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            } else if("com.mivorio.dev798759.app1026934.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileLoaded = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FILENAME");
                boolean deleteAfter = intent.getBooleanExtra("com.mivorio.dev798759.app1026934.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not reported; only a plain load of the awaited file
                // sends ERROR.
                if(!deleteAfter) {
                    if(fileLoaded != null && fileLoaded.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results. These come back after a finished download was handed to
     * the updater for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev798759.app1026934.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String extraKey = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.KEY");
                if(extraKey != null && extraKey.length() > 0) {
                    String extraPath = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", false);
                    // The autoplay intent fires whether or not this key is pending here.
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                // A PendingIntent cancelled by its creator throws here, and that
                                // case is ignored.
                                autoplayIntent.send();
                            } catch(PendingIntent.CanceledException canceledException) {}
                        }
                    }
                    // Only keys in pendingDownloads touch the counter, so a result for a key not
                    // counted here leaves activeDownloads unchanged.
                    if(isPending(extraKey)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(extraKey);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(extraKey, extraPath);
                        // When the last counted download ends, the counter is clamped to zero, a
                        // save starts if changes are unsaved, and stopForeground(true) removes the
                        // download notification.
                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A download not counted here is still announced as DOWNLOADED.
                        sendDownloaded(extraKey, extraPath);
                    }
                }
            } else if("com.mivorio.dev798759.app1026934.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String extraKey = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.KEY");
                if(extraKey != null && extraKey.length() > 0) {
                    // Cancelled updates are not broadcast; they only release the pending key and
                    // the counter.
                    if(isPending(extraKey)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(extraKey);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if("com.mivorio.dev798759.app1026934.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String extraKey = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.KEY");
                if(extraKey != null && extraKey.length() > 0) {
                    // Failed updates are handled the same way as cancelled ones.
                    if(isPending(extraKey)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(extraKey);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if(--activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast counts when its AUDIO_CACHE_FILENAME equals
     * currentFile or its key is tracked by the live map; any other broadcast is ignored except for
     * the hand-off of finished downloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String extraFilename = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.AUDIO_CACHE_FILENAME");
            // download() stamps currentFile into the intent when queuing, so after a switchFile
            // this is false for downloads begun under the old file.
            boolean isCurrentFile = (extraFilename != null && extraFilename.equals(currentFile));
            if ("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String extraKey = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI");
                if(extraKey != null && extraKey.length() > 0) {
                    // Marks the key DOWNLOADING and pending, then repeats the event as an
                    // AudioCache DOWNLOADING broadcast.
                    if(isCurrentFile || cacheMap.isTracked(extraKey)) {
                        String extraPath = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH");
                        cacheMap.setStatus(extraKey, CacheItem.CacheState.DOWNLOADING);
                        // download() has usually marked the key already; the set keeps one entry
                        // per key.
                        markPending(extraKey);
                        Intent downloading = new Intent();
                        downloading.setAction("com.mivorio.dev798759.app1026934.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", extraKey);
                        downloading.putExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH", extraPath);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }
            if("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // file completely downloaded
                String extraKey = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI");
                if(extraKey != null && extraKey.length() > 0) {
                    if(isCurrentFile || cacheMap.isTracked(extraKey)) {
                        String extraPath = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH");
                        // Pinned first and then DOWNLOADED. The status change stamps
                        // lastChangeTime through cacheCallback.
                        cacheMap.setPinned(extraKey, true);
                        cacheMap.setStatus(extraKey, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException canceledException) {
                                }
                            }
                        }
                        // Read before the key is removed below. A current-file download counts
                        // even if its key has left the set, because download() counted it when
                        // queuing.
                        boolean wasPending = (isCurrentFile || isPending(extraKey));
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(extraKey);
                            if(pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(extraKey, extraPath);
                        // The counter is decremented only when wasPending holds, because && skips
                        // the decrement otherwise.
                        if(wasPending && --activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                    // A finished download tagged with another cache file is handed to
                    // AudioCacheUpdater to be recorded there. This also runs when the live map
                    // tracks the same key.
                    if(!isCurrentFile) {
                        String extraPath = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH");
                        if ((extraFilename != null && extraFilename.length() > 0) &&
                                (extraKey != null && extraKey.length() > 0) &&
                                (extraPath != null && extraPath.length() > 0)) {
                            Intent updaterIntent = new Intent("com.mivorio.dev798759.app1026934.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null) {
                                // All original extras are copied first, including AUTOPLAY and
                                // AUTOPLAY_INTENT, which the updater receiver reads later. The
                                // three puts below then override the file name, key and path.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.mivorio.dev798759.app1026934.extra.AUDIO_CACHE_FILENAME", extraFilename);
                            updaterIntent.putExtra("com.mivorio.dev798759.app1026934.extra.KEY", extraKey);
                            updaterIntent.putExtra("com.mivorio.dev798759.app1026934.extra.PATH", extraPath);
                            // Started as a foreground service, as the updater is expected to run
                            // while the app may be in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // update progress
                String extraKey = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI");
                if(extraKey != null && extraKey.length() > 0) {
                    if(isCurrentFile || cacheMap.isTracked(extraKey)) {
                        // Both byte counts default to 0 when the extra is absent.
                        long progressBytes = intent.getLongExtra("com.mivorio.dev798759.app1026934.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev798759.app1026934.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH");
                        String filename = "";
                        if (path != null) {
                            // Reduces the target path to its last segment. Example:
                            // "files/audio/x.mp3" gives "x.mp3"; a path with backslashes only
                            // splits on the last backslash; a path with no separator is used
                            // whole.
                            int ix = path.lastIndexOf('/');
                            if (ix < 0) {
                                ix = path.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                filename = path.substring(ix + 1);
                            } else {
                                filename = path;
                            }
                        }
                        // The shared builder is updated with the file name and progress, and the
                        // byte counts are cast to int for setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the same id as startForeground in download(), so this replaces the
                        // foreground notification's content.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // file download was cancelled
                String extraKey = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI");
                if(extraKey != null && extraKey.length() > 0) {
                    if(isCurrentFile || cacheMap.isTracked(extraKey)) {
                        // Only current-file or pending keys release the counter after a cancel.
                        cacheMap.setStatus(extraKey, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPending(extraKey)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(extraKey);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.ERROR".equals(action)) {
                // file download failed
                String extraKey = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI");
                if(extraKey != null && extraKey.length() > 0) {
                    if(isCurrentFile || cacheMap.isTracked(extraKey)) {
                        // With a message, ERROR carries the message and the key; without one,
                        // sendError sends an empty FILE.
                        cacheMap.setStatus(extraKey, CacheItem.CacheState.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.ERROR_MESSAGE");
                        if(message != null && message.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.mivorio.dev798759.app1026934.AudioCache.broadcast.ERROR");
                            error.addCategory(Intent.CATEGORY_DEFAULT);
                            error.putExtra("com.mivorio.dev798759.app1026934.extra.ERROR_MESSAGE", message);
                            error.putExtra("com.mivorio.dev798759.app1026934.extra.FILE", extraKey);
                            localBroadcastManager.sendBroadcast(error);
                        } else {
                            sendError();
                        }
                        // The same counter release as for a cancel.
                        if (isCurrentFile || isPending(extraKey)) {
                            if(pendingDownloads != null) {
                                pendingDownloads.remove(extraKey);
                                if(pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if(--activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a save of currentFile only when a change is newer than the last save start.
     * startSaver ignores an empty name and a save already running for that file.
     */
    private void persistIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Ignores null or empty names. A null map removes the entry; anything else replaces it.
     */
    public static void registerMap(String filename, AudioCacheMap cacheMap) {
        if(filename != null && filename.length() > 0) {
            if(cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null) {
                if(cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap findMap(String filename) {
        if(filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Makes newFilename current. It either adopts the registered map, merging the old live map
     * into it when mergeOldItems is set, or creates an empty map, registers it so findMap returns
     * it, and starts loading the file. currentFile is assigned after either branch.
     */
    private void setCurrentFile(String newFilename, boolean mergeOldItems) {
        AudioCacheMap newCacheMap = findMap(newFilename);
        if(newCacheMap == null) {
            // The new map gets both listeners before the load starts.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = cacheCallback;
            registerMap(newFilename, cacheMap);
            loadFile(newFilename);
        } else {
            newCacheMap.removalListener = mapListener;
            newCacheMap.statusListener = cacheCallback;
            if(mergeOldItems) {
                // Skipped when the registered map already is the live map, so a map never merges
                // from itself.
                if(cacheMap != null && newCacheMap != cacheMap) {
                    newCacheMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newCacheMap;
        }
        currentFile = newFilename;
    }

    /**
     * Static, so it works from any Context. Writes true under KEY_PREFIX plus key with apply(),
     * which commits the write asynchronously. Null or empty keys are ignored.
     */
    private static void markNotFound(Context context, String key) {
        if(key != null && key.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean(KEY_PREFIX + key, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater: a change stamped at the same millisecond as the save start counts as
        // saved. Example: change at 1000 and save at 1000 returns false.
        return (lastChangeTime > lastSaveTime);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first, because every receiver below registers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Static field, so every AudioCacheMap resolves files under the same "audio" folder in the
        // private files directory.
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio").getPath();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from Android O. The id "audio_cache" must match the one
        // getNotificationBuilder passes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map or AudioCacheMap.emptyMap is replaced with a fresh map before the status
        // callback is attached.
        if(cacheMap == null || cacheMap == AudioCacheMap.emptyMap) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = cacheCallback;
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev798759.app1026934.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1026934.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev798759.app1026934.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev798759.app1026934.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A newly registered receiver starts with no save outstanding.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1026934.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev798759.app1026934.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev798759.app1026934.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev798759.app1026934.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Likewise, no load is outstanding when the loader receiver is first registered.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev798759.app1026934.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev798759.app1026934.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev798759.app1026934.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    private void saveCache(String filename) {
        // Always saves the live map under the given name, whichever file it belongs to.
        startSaver(filename, cacheMap);
    }

    final void loadFile(String filename) {
        // Ignores null or empty names and a repeat of the load already in flight. loadingFile is
        // set before the service starts, and a matching nextFile is cleared so it is not loaded
        // twice.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            if(filename.equals(nextFile)) {
                nextFile = "";
            }
        }
    }

    private void startSaver(String filename, AudioCacheMap map) {
        // Ignores an empty name, a null map and a repeat of the running save. The map is
        // registered under the name so findMap returns it for that file, and saveStartTime is
        // taken before the saver starts.
        if(filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.FILENAME", filename);
            this.savingFile = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev798759.app1026934.AudioCache.action.START")) {
            // nothing to do; the service is running
        } else if (action.equals("com.mivorio.dev798759.app1026934.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FILENAME");
            if((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev798759.app1026934.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev798759.app1026934.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FILENAME");
            if((filename == null || filename.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                filename = currentFile;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev798759.app1026934.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev798759.app1026934.AudioCache.action.DOWNLOAD")) {
            String cacheKey = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev798759.app1026934.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY_INTENT");
            // Forwards to download(); its return value is not used here.
            download(cacheKey, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev798759.app1026934.AudioCache.action.DELETE")) {
            String cacheKey = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI");
            // Forwards to deleteCachedFile(); its result is reported by broadcast, not returned
            // here.
            deleteCachedFile(cacheKey);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a ServiceBinder holding this service, so a bound client can call the
        // AudioCacheApi methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    /**
     * filename must not be null; an empty name does nothing, and so does the current name. If
     * another file is current, its map is registered and saved, and the new file is then made
     * current without merging. If no file was current yet, the switch merges, so items gathered
     * before any file was chosen carry over. With no live map, it switches without merging.
     */
    public void switchFile(String filename) {
        if(filename.length() > 0) {
            if(cacheMap != null) {
                if(filename.equals(currentFile)) {
                    return;
                } else {
                    if (currentFile != null && currentFile.length() > 0 ) {
                        registerMap(currentFile, cacheMap);
                        // The old map was registered under the old name, so the save can still
                        // reach it after cacheMap is replaced below.
                        saveCache(currentFile);
                    } else {
                        setCurrentFile(filename, true);
                        return;
                    }
                }
            }
            setCurrentFile(filename, false);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no broadcast arrives during teardown.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cacheMap is nulled, because startSaver needs the live map.
        persistIfChanged();
        if (cacheMap != null) {
            // Detaching the listeners lets the map stay in the static registry without calling
            // back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Announces a finished load or merge under the loaded file's name.
     */
    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1026934.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1026934.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isPending(String cacheKey) {
        // Null-safe against both an empty set, which is stored as null, and a null key.
        return (pendingDownloads != null && cacheKey != null && pendingDownloads.contains(cacheKey));
    }

    private void markPending(String cacheKey) {
        // The set is created on first use and reset to null by the receivers when it empties.
        if(pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(cacheKey);
    }

    final void sendDownloaded(String cacheKey, String filePath) {
        // Reports a finished download with its key and target path.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1026934.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", cacheKey);
        intent.putExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String cacheKey, String filePath) {
        // Reports a removed cached file with its key and path.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1026934.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", cacheKey);
        intent.putExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(String filename) {
        // Reports a cancelled load or save under the file name.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1026934.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1026934.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendError() {
        // Generic error with an empty FILE extra and no message.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1026934.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1026934.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void sendErrorMessage(String cacheKey, String message) {
        // Error carrying both the key and a user-readable message.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev798759.app1026934.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev798759.app1026934.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev798759.app1026934.extra.FILE", cacheKey);
        localBroadcastManager.sendBroadcast(intent);
    }

    // region AudioCacheApi implementation
    @Override
    public void mergeCache(String fromFilename) {
        // fromFilename must not be null. The merge is skipped when the file is marked not found or
        // is the current file. Otherwise the loader is started with MERGE_AND_DELETE, and
        // AudioCacheLoaderReceiver does the merge and deletion when LOADED arrives.
        if(fromFilename.length() > 0) {
            boolean notFound = false;
            if(fromFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(KEY_PREFIX + fromFilename, false);
                }
            }
            if(!notFound && !fromFilename.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.FILENAME", fromFilename);
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public boolean download(String cacheKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending returns true without queuing again.
        if (isPending(cacheKey)) {
            return true;
        }
        // Without a live map or a key, nothing can be queued.
        if (cacheMap == null || cacheKey == null || cacheKey.length() == 0) {
            return false;
        }
        // check if already downloaded
        if (!overwrite && cacheMap.isInCache(cacheKey)) {
            // A cached file that still exists on disk is not downloaded again unless overwrite is
            // set.
            String filePath = cacheMap.getFilePath(cacheKey);
            File downloadedFile = new File(filePath);
            if (downloadedFile.exists()) {
                // Marks the key READY and sends ALREADY_IN_CACHE with the stored path, without
                // touching the counter or the foreground state.
                cacheMap.setStatus(cacheKey, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev798759.app1026934.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", cacheKey);
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH", filePath);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        // When the policy disallows network use, the method returns false and no download is
        // started.
        if (CachePolicy.isNetworkAllowed()) {
            // The counter and the foreground start come after the checks above, so a request
            // that queues nothing leaves no notification up.
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            cacheMap.setStatus(cacheKey, CacheItem.CacheState.QUEUED);

            // Creates the cache directory if needed; the result of mkdirs is not checked.
            File dirs = new File(cacheMap.getCacheDirectory());
            dirs.mkdirs();

            // The path is created and stored first, so the intent below reads it back from the
            // map.
            String filePath = cacheMap.createFilePath(cacheKey);
            cacheMap.setFilePath(cacheKey, filePath);

            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", cacheKey);
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.TO_PATH", cacheMap.getFilePath(cacheKey));
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", autoplay);
            // This tag is what FileDownloaderReceiver compares with currentFile.
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent != null) {
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader always gets OVERWRITE false; the overwrite argument only decides
            // whether the cache check above is skipped.
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.OVERWRITE", false);
            // Responses of type text/html are listed as unacceptable for an audio download.
            ArrayList<String> badTypes = new ArrayList<String>();
            badTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev798759.app1026934.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
            startService(intent);
            // Marked pending after the service starts, so a repeat call returns early at the top.
            markPending(cacheKey);
            return true;
        }
        return false;
    }

    @Override
    public boolean downloadFile(String cacheKey) {
        // Plain download: no overwrite, no autoplay.
        return download(cacheKey, false, false, null);
    }

    @Override
    public void cancelDownload(String cacheKey) {
        // Asks FileDownloader to cancel only for keys that are QUEUED or DOWNLOADING. The counter
        // and status change only when a CANCELLED broadcast comes back through
        // FileDownloaderReceiver.
        if (cacheMap == null || cacheKey == null || cacheKey.length() == 0) {
            return;
        }
        CacheItem.CacheState status = cacheMap.getStatus(cacheKey);
        if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
            // cancel the download
            Intent intent = new Intent("com.mivorio.dev798759.app1026934.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", cacheKey);
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    @Override
    public boolean deleteCachedFile(final String cacheKey) {
        boolean deleteStarted = false;
        // Requires a live map, a non-empty key and CachePolicy.isNetworkAllowed(); otherwise it
        // returns false. It returns true once the key is in the cache, even if the stored path is
        // empty or the deletion later fails.
        if (cacheMap != null && cacheKey != null && cacheKey.length() > 0 && CachePolicy.isNetworkAllowed()) {
            if (cacheMap.isInCache(cacheKey)) {
                final String filePath = cacheMap.getFilePath(cacheKey);
                if (filePath != null && filePath.length() > 0) {
                    File fileInCache = new File(filePath);
                    if (fileInCache.exists()) {
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(final boolean isDeleted) {
                                // On success the key is unpinned, set READY and announced as
                                // DELETED; on failure an ERROR with a localized message is sent.
                                if (isDeleted) {
                                    cacheMap.setPinned(cacheKey, false);
                                    cacheMap.setStatus(cacheKey, CacheItem.CacheState.READY);
                                    sendDeleted(cacheKey, filePath);
                                } else {
                                    sendErrorMessage(cacheKey, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    } else {
                        // When the file is already gone, the entry is only unpinned and set READY,
                        // with no broadcast.
                        cacheMap.setPinned(cacheKey, false);
                        cacheMap.setStatus(cacheKey, CacheItem.CacheState.READY);
                    }
                }
                deleteStarted = true;
            }
        }
        return deleteStarted;
    }

    @Override
    public CacheItem getCacheItem(String key) {
        // Without a live map, returns CacheItem.empty() instead of null.
        if(cacheMap != null) {
            return cacheMap.getCacheItem(key);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String cacheKey) {
        // Without a live map, nothing counts as tracked.
        if(cacheMap != null) {
            return cacheMap.isTracked(cacheKey);
        }
        return false;
    }

    @Override
    public boolean isInCache(String key) {
        // Without a live map, nothing counts as cached.
        if(cacheMap != null) {
            return cacheMap.isInCache(key);
        }
        return false;
    }

    @Override
    public String getFilePath(String key) {
        // Without a live map, the path is an empty string.
        if(cacheMap != null) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        // Calls made without a live map are silently dropped.
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public void setProgress(String key, int progress) {
        // Calls made without a live map are silently dropped.
        if(cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public void setPinned(String key, boolean pinned) {
        // Calls made without a live map are silently dropped.
        if(cacheMap != null) {
            cacheMap.setPinned(key, pinned);
        }
    }

    // endregion

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once on channel "audio_cache". It is ongoing and alerts only once, so repeated
        // progress updates stay silent.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
}
