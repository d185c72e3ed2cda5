/*
 * Shows one audio playlist in a list with player controls and relays the user's playback, shuffle,
 * repeat, share, download and ringtone requests to AudioService, AudioCacheService,
 * SetRingtoneService and the Audio587943_PlaylistManager service. The playlist is either built
 * directly from resource arrays or, when expandable, loaded, expanded and saved by the playlist
 * manager, which hands the result back through the static getCurrentPlaylist and announces it with
 * a local broadcast. The activity binds to AudioService in onStart and unbinds in onStop. The same
 * Playlist object is shared with the service when both hold the same list, so shuffle, repeat and
 * the current index are kept in step on both sides. Local broadcasts from the services drive the
 * seek bar, time labels, play/pause buttons and row states. Shuffle and repeat modes persist in a
 * named preferences file; list position and playback state persist in the activity's own
 * preferences.
 */
package com.mivorio.dev798759.app1026934;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons and also as the row-click listener and
 * context-menu creator that refreshPlaylistView hands to PlaylistAdapter, so every user action on
 * the list comes back into this class.
 */
public class Audio587943
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator

{
    /**
     * Reported by getActivityTypeForAnalytics, and lowercased with a suffix by getAnalyticsEvent,
     * giving "audio_event".
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";

    // Context menu group IDs
    private static final int MENU_RINGTONE = 1;
    /**
     * Values 1 to 3 are also used as runtime-permission request codes and stored in
     * permissionRequestCode, so onRequestPermissionsResult and requestStorageForTrack can switch
     * on the same constants to decide which sound type to set.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE = 4;
    /**
     * Context-menu items are added with one of these values as the group id and the list position
     * as the item id; onContextItemSelected reads the action from the group and the track index
     * from the item id.
     */
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY_AFTER_DOWNLOAD = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_STOP_DOWNLOAD = 13;
    private static final int MENU_PLAY_ITEM = 14;
    private static final int MENU_PAUSE_ITEM = 16;
    private static final int MENU_STOP_ITEM = 17;
    private static final int MENU_MARK_PLAYED = 18;
    private static final int MENU_CLEAR = 19;

    /**
     * Static, so one checker serves every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Color of toolbar
    private int toolbarColor;

    // Used to build the share text when no track is available (-1 = not set)
    int themeColor = -1;

    // Request codes and arguments for permission request
    private int permissionRequestCode = -1;
    /**
     * Together with permissionRequestCode this remembers which sound type and which track are
     * waiting on a permission answer; -1 in either means nothing is pending, and both are reset
     * after every grant, refusal or cancel.
     */
    private int pendingTrackIndex = -1;

    // Player type preference
    private PlayerType playerType = PlayerType.STREAM;

    // The text shown in the track title field.
    private String statusText;

    // The toast that we use to display toasts
    private Toast toast = null;

    // The active and inactive colors of the player controls
    private int activeColor = 0xDFFFFFFF;
    /**
     * Both colors start equal and are recomputed by applyThemeColors from the toolbar theme or the
     * swatch color; inactiveColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int inactiveColor = 0xDFFFFFFF;

    // If we've bound to the service, this is the service instance
    private AudioService audioService;

    // If we've bound to the service, this is true.
    private boolean serviceBound = false;

    // Flag to tell us whether we have an outstanding request to bind to
    // the service.
    private boolean bindPending = false;

    // Application preferences
    private boolean ringtoneEnabled = true;
    /**
     * Only assigned here, so every context-menu entry and the share action are offered; ringtone
     * still also needs isCellularCapable.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    // The broadcast receivers and the manager that delivers their broadcasts.
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is non-null exactly while it is registered: onStart creates and registers it,
     * and onStop unregisters it and sets it back to null.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    // The current time view, which blinks while paused
    private TextView currentTimeView;
    /**
     * Flipped on every blink tick; it holds the visibility the next tick will apply.
     */
    private boolean blinkVisible = false;

    // Handler to do UI stuff on the UI thread
    private final Handler handler = new Handler();

    // The display rotation that was set when this activity started
    private int displayRotation = -1;

    // The seek bar UI element, total time display, and current title display
    private SeekBar seekBar;
    /**
     * Cached lookups; onStop clears trackTitleView and seekBar so the next updatePlayerUi finds
     * them again.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Update the seek bar once per second while playing.
    private Runnable progressRunnable = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing; once playback
        // stops the chain ends, and updatePlayerUi restarts it when playing resumes.
        public void run() {
            if (audioService != null  &&  seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service has no position to report, so the label falls
                // back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Posted on the seek bar rather than the handler, so it is tied to that view's
                // message queue.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    // The playlist.
    private Playlist playlist;

    // The view and values used to show information about a track
    private View trackInfoView;
    /**
     * These values are written to the instance-state bundle and read back in onCreate, so dialog 2
     * can be rebuilt with the same text and scroll offset after the activity is recreated.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    // The track whose information is being retrieved
    AudioItem trackInfoItem;

    // The task used to get information about a track
    TrackInfoTask trackInfoTask;

    // The last stream for which no track information could be retrieved.
    volatile String lastBadHtml;

    // Whether the playlist can be expanded by the playlist manager.
    private boolean playlistExpandable;

    // Whether to play the first track once the service is bound.
    private boolean autoPlayFirst;

    // If the user has asked to play an item, this is the track index that
    // should play after the player service starts.
    private int autoPlayTrack = -1;

    // The connection to the audio service
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once the bind requested in onStart or playTrack completes; it refreshes the UI
        // first and then reconciles playlists, so any autoplay below sees the chosen playlist.
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The ServiceBinder class holds a reference to the service instance.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();

            serviceBound = true;

            // Copy information about the current state into the UI elements
            updatePlayerUi();

            // A paused player is shown by blinking the current-time label, and that blinking has
            // to be restarted because a freshly bound activity has no running blinker.
            if (audioService != null  &&  isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }

            // Decides which playlist instance both sides use: an empty service list receives ours,
            // while a matching list makes the activity adopt the service's instance so index and
            // state changes on one side show on the other.
            if (playlist != null  &&  audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null)  ||  (servicePlaylist.size() == 0)) {
                    // The service doesn't have a playlist. Send ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Use the service's instance of this playlist.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    // The adapter keeps its own reference to the list, so it must be pointed at
                    // the service's instance too, or the rows would show the old object.
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // If the user has just asked to play something, play it.
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent wins over autoPlayFirst; both
                    // flags are consumed so a later reconnect does not restart playback.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Update shuffle indicator.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIcon(shuffleMode);

            // Update repeat indicator.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            updateRepeatIcon(repeatMode);
       }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    // The audio cache service and the flag to say we're bound to it
    private AudioCacheService audioCacheService;
    /**
     * Set in cacheConnection; every use of audioCacheService in this class checks that field for
     * null instead of this flag.
     */
    private boolean cacheBound;

    /**
     * Cleared when the cache service disconnects, so no session outlives the connection.
     */
    private AudioCacheApi pendingCacheSession;

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // The service is switched to the shared cache file before this activity's own cache file
        // is merged into it, so the merge lands in the shared file.
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();

            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio587943_cache.dat");

            // Brings the cache records of the list's tracks into line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio587943.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheSession = null;
        }
    };  // Cache service connection

    /**
     * Background pass that brings the cache records of every track in the playlist into line with
     * the files on disk and with the player state, returning whether anything changed so the list
     * is redrawn only then. The activity field must be set before execute because doInBackground
     * dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before the task runs; doInBackground and onPostExecute read all their
         * state through it.
         */
        Audio587943 activity;

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // Becomes true whenever a cache record is rewritten; onPostExecute uses it to decide
            // on a redraw.
            boolean changed = false;

            if ((activity.playlist != null)  &&  (activity.audioCacheService != null)) {
                // Policy values are read once per run, so a change in the middle of a pass takes
                // effect on the next pass.
                boolean cache_enabled = CachePolicy.isCacheEnabled();
                boolean enable_queue_processing = CachePolicy.isAutoDownloadEnabled();

                // With a bound player the pass also reconciles playing and queued states; without
                // one only the pinned and downloaded checks in the second loop run.
                if (activity.audioService != null) {
                    boolean playing_this_list = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // An empty item instead of null gives matches() something to compare with, so
                    // no track counts as current unless the service is playing this list.
                    AudioItem current_item = AudioItem.empty();
                    if (playing_this_list) {
                        current_item = activity.audioService.getCurrentItem();
                    }

                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Checked once per track so that cancel(true) from onStop stops the loop
                        // between tracks.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        // Cache records are keyed by the track URL, so two tracks with the same
                        // URL share one record.
                        String file = track.uri;
                        boolean this_one_playing = track.matches(current_item);

                        if (activity.audioCacheService.isTracked(file)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(file);

                            // A pinned record stays pinned only if caching is enabled, it has a
                            // non-empty path, and the file that getFilePath resolves for that path
                            // exists; otherwise it is unpinned and the list flagged for redraw.
                            if (item.pinned) {
                                // Unpin the item if its cached file is gone or caching is off.
                                boolean state_ok = false;

                                if (cache_enabled  &&  (activity.audioCacheService != null)
                                    &&  (item.filePath != null)  &&  (item.filePath.length() > 0))
                                {
                                    File check_file = new File(activity.audioCacheService.getFilePath(item.filePath));
                                    if (check_file.exists()) {
                                        state_ok = true;
                                    }
                                }

                                if (!state_ok) {
                                    activity.audioCacheService.setPinned(file, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check whether we want to pin this item
                                boolean state_ok = false;
                                if (cache_enabled  &&  (activity.audioCacheService != null)  &&
                                    (item.filePath != null)  &&  (item.filePath.length() > 0))
                                {
                                    File check_file = new File(activity.audioCacheService.getFilePath(item.filePath));
                                    if (check_file.exists()) {
                                        state_ok = true;
                                    }
                                }

                                // A downloaded record whose file still exists becomes pinned; one
                                // whose file is gone or whose caching is off is reset to NONE.
                                // Both outcomes count as a change.
                                if (state_ok) {
                                    activity.audioCacheService.setPinned(file, true);
                                } else {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Read from the record fetched before the updates above, so a record
                            // just reset to NONE still shows its old state here; for example a
                            // DOWNLOADED record with a missing file falls through both branches
                            // below.
                            CacheItem.CacheState state = item.state;
                            // A queued track is downloaded only when queue processing is on, the
                            // track is downloadable and it is not a live stream; otherwise it
                            // stays queued.
                            if (enable_queue_processing  &&  state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable()  &&  !track.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                // A record still marked PLAYING or STREAMING that is not the
                                // service's current item of this list is left over from earlier
                                // playback, so it is set to STOPPED.
                                if (!playing_this_list  ||  !this_one_playing) {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        /*
                         * If the current item belongs to this activity, make sure
                         * the state of the item is consistent with the state of
                         * the player.
                         */
                        if (playing_this_list  &&  this_one_playing) {
                            // The record of the current item follows the player: playing and
                            // streaming gives STREAMING, playing from a file gives PLAYING, paused
                            // gives PAUSED; any other player state leaves the record as it is.
                            // This runs even for a track without a cache record.
                            CacheItem.CacheState state = CacheItem.CacheState.NONE;
                            boolean update_state = false;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                update_state = true;
                            } else if (activity.audioService.isPaused()){
                                state = CacheItem.CacheState.PAUSED;
                                update_state = true;
                            }

                            if (update_state) {
                                activity.audioCacheService.setStatus(file, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same traversal without a player: pin records whose downloaded file exists,
                    // unpin or reset those whose file is gone, and leave playing states untouched.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }

                        String file = track.uri;

                        if (activity.audioCacheService.isTracked(file)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(file);

                            if (item.pinned) {
                                boolean state_ok = false;
                                if (cache_enabled  &&  (activity.audioCacheService != null)  &&
                                    (item.filePath != null)  &&  (item.filePath.length() > 0))
                                {
                                    File check_file = new File(activity.audioCacheService.getFilePath(item.filePath));
                                    if (check_file.exists()) {
                                        state_ok = true;
                                    }
                                }

                                if (state_ok) {
                                    // A pinned record with its file present needs no change, so
                                    // the loop skips the changed flag for it.
                                    continue;
                                } else {
                                    activity.audioCacheService.setPinned(file, false);
                                }
                                changed = true;
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Check whether we want to pin this item
                                boolean state_ok = false;
                                if (cache_enabled  &&  (activity.audioCacheService != null)  &&
                                    (item.filePath != null)  &&  (item.filePath.length() > 0))
                                {
                                    File check_file = new File(activity.audioCacheService.getFilePath(item.filePath));
                                    if (check_file.exists()) {
                                        state_ok = true;
                                    }
                                }

                                if (state_ok) {
                                    activity.audioCacheService.setPinned(file, true);
                                } else {
                                    activity.audioCacheService.setStatus(file, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }   // Service not bound
            }

            // Boxed because the task is declared with raw Object types; onPostExecute casts it
            // back.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object o)
        {
            Boolean changed_flag = (Boolean)o;

            // A task cancelled from onStop must not touch the views after the activity has
            // stopped.
            if (isCancelled()) {
                return;
            }

            // Only a full redraw is requested, since the pass does not track which rows changed.
            if (changed_flag  &&  (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }

    }   // CacheSyncTask

    /**
     * Cancelled and cleared in onStop, so at most one pass is tied to a running activity.
     */
    private CacheSyncTask cacheSyncTask;

    /*
     * Makes the current time blink while playback is paused.
     */
    private TitleBlinker blinkHelper = new TitleBlinker(new Runnable() {

        @Override
        public void run() {
            // Each tick applies blinkVisible and then inverts it; since the flag starts false, the
            // first tick hides the label and the next shows it. stopBlinking forces the label
            // visible again.
            if (currentTimeView != null) {
                int visibility = (blinkVisible ? View.VISIBLE : View.INVISIBLE);
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // The RecyclerView that shows the playlist.
    protected RecyclerView recyclerView;
    /**
     * Also read by savePlaybackState to record the first fully visible row and by
     * refreshPlaylistView to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; startRefreshAnimation uses the null
     * case to defer the spinner.
     */
    private MenuItem refreshItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu then starts
     * it. Saved in the instance state so the request survives recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true only for an expandable playlist.
     */
    private boolean needRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before onStart, which registers all three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio587943_activity_title);

        ViewStub v = (ViewStub)findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.music_controls);
            v.setInflatedId(View.NO_ID);     // Keep default ID
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons swaps their visibility; the
        // other buttons only need this activity as their click listener, and onClick tells them
        // apart by view id.
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Not null-checked: the layout set by setContentView must contain R.id.recycler, or the
        // next line throws.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Filled from AppInfo only if not already set; the value is passed to AppInfo.getName when
        // a generic share text is built.
        if (themeColor == -1) {
            themeColor = AppInfo.getAccentColor(this);
        }

        // True when a track-info fetch was in flight at save time; it and showingTrackInfo select
        // the max age passed to loadPlaylist below.
        boolean getting_track_info = false;
        if (savedInstanceState != null) {
            // These keys must match those written in onSaveInstanceState exactly, including the
            // spelling of "LastBad7Html".
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                getting_track_info = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushes the restored status back into the title view, since the view was recreated
            // empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // "AutoPlayTrack" carries a track index to play once the service binds, or -1 when absent.
        if (intent != null) {
            /*
             * If the user wants us to play a specific track, save the track index
             * and play it once the service is bound.
             */
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;

        // While the manager is still loading or expanding, a new request would race the running
        // one, so the activity waits for the manager's broadcast instead.
        boolean playlist_can_have_new_data =
            Audio587943_PlaylistManager.isLoadingOrExpanding(this);
        if (!playlist_can_have_new_data) {
            // An expandable list is never built here; the saved JSON copy is requested from the
            // manager, and its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
            // PlaylistManagerReceiver.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio587943_track_types, R.array.Audio587943_track_files);
            if (playlistExpandable) {
                // Keeps the refresh item in the options menu, since only an expandable list can be
                // refreshed.
                needRefresh = true;

                // Load the saved playlist (any age if track info is being shown).
                loadPlaylist(!showingTrackInfo  &&  !getting_track_info ? 86400000L : 0L);
            } else {
                // Build the playlist directly from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same path and playlistId, the activity's class name, are used by
                // expandPlaylist, so lists from either source describe the same playlist; the id
                // is also sent as PLAYLIST_ID for play-after-download.
                builder.path = "Audio587943/playlist_1026934_798759_587943";
                builder = builder.fromResources(this,
                        R.array.Audio587943_track_files,
                        R.array.Audio587943_track_titles,
                        R.array.Audio587943_track_descriptions,
                        R.array.Audio587943_track_types);
                builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                // Modes come from preferences, so a newly built list starts with the user's last
                // choices.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = this.getClass().getName();
                this.playlist = builder.build();
                // Creates the adapter for the new list and restores the scroll position.
                refreshPlaylistView();
            }
        } else {
            // On a fresh start the flags are derived from the resources; after recreation the
            // saved values restored above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = needRefresh = Playlist.isExpandable(
                    this, R.array.Audio587943_track_types, R.array.Audio587943_track_files);
            }

            // Expansion still running from before, so the spinner is shown again; if the menu is
            // not built yet this only sets startProgressWhenReady.
            if (Audio587943_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad into the content ad layout
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keep track of the current display rotation.
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take the colors from the toolbar theme, since no swatch is
        // known yet.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track-information dialog and id 3 the progress dialog shown while that
        // information is fetched.
        switch (id) {
        case 2: {
            LayoutInflater inflater = LayoutInflater.from(this);
            // Kept in a field because onPrepareDialog fills its children and onSaveInstanceState
            // reads its scroll offset.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both the button and a cancel clear showingTrackInfo, so a closed dialog
                        // is not rebuilt when the activity is recreated.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
            return builder.create();
        }   // Track information

        case 3: {
                // Cancelling it cancels the fetch and removes the dialog, so the next
                // showDialog(3) creates a new dialog and onPrepareDialog starts a new fetch.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface di) {
                        // When no task is running the cancel does nothing else, and the dialog is
                        // not removed here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            Audio587943.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            }

        default: {
            return super.onCreateDialog(id);
        }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case 2: {
            // Fills the dialog only while it is meant to be showing; each optional section below
            // hides its heading, rule and text together when its value is null or empty and shows
            // all three otherwise.
            if (showingTrackInfo  &&  (trackInfoView != null)) {
                TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title is replaced by a placeholder string, so the title line is
                    // never blank.
                    String title = trackTitle;
                    if ((title == null)  ||  (title.length() == 0)) {
                        title = getString(R.string.track_has_no_title);
                    }

                    text.setText(title);
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View rule = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Example: a track with an artist but no album shows the artist heading, rule and
                // text and hides the album section entirely.
                if ((trackArtist == null)  ||  (trackArtist.length() == 0)) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                rule = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackAlbum == null)  ||  (trackAlbum.length() == 0)) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                rule = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackYear == null)  ||  (trackYear.length() == 0)) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                // The shoutcast section holds the server status block that showTrackInfo builds
                // for live streams; for files it is empty and hidden.
                if ((trackShoutcast == null)  ||  (trackShoutcast.length() == 0)) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                rule = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackDescription == null)  ||  (trackDescription.length() == 0)) {
                    if (label != null) {
                        label.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (label != null) {
                        label.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied through post so the scroll runs after
                        // the text has been laid out; scrolling earlier could be clamped to the
                        // old content height. It is only restored when a description is shown.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }   // Showing track information
            break;
        }   // Track information

        case 3: {
            /*
             * Load track information for a track in the playlist.
             */
            final AudioItem item = trackInfoItem;

            // With no item to describe, the progress dialog is removed through the handler so the
            // removal happens after showDialog has finished with it.
            if (item != null) {
                final String track_file = item.uri;
                // Live streams get server status via Downloader, unless this URL already failed
                // last time, in which case the dialog opens at once with no status data.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(track_file)) {
                        trackInfoItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @Override
                            public void onResult(DownloadResult results) {
                                // A missing or empty result records the URL; for example, if
                                // stream X fails once, the next info request for X skips the
                                // download and shows only the title and description.
                                if (results == null  ||  results == DownloadResult.empty()) {
                                    lastBadHtml = track_file;
                                }
                                showTrackInfo(item, results);
                            }
                        };
                        Downloader downloader = new Downloader(callback);
                        // Stored so that cancelling the progress dialog or destroying the activity
                        // can cancel the download.
                        trackInfoTask = downloader;
                        downloader.execute(new String[] {track_file});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    // File tracks read their embedded metadata instead; both tasks report through
                    // the same callback into showTrackInfo.
                    trackInfoItem = item;
                    TrackInfoTask.Listener task_callback = new TrackInfoTask.Listener() {

                        @Override
                        public void onResult(DownloadResult results) {
                            showTrackInfo(item, results);
                        }
                    };

                    if (item.isAsset()) {
                        // Read the metadata from the bundled asset.
                        AssetMetadataTask task = new AssetMetadataTask(task_callback);
                        trackInfoTask = task;

                        try {
                            String path = track_file;
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "music" and file "a.mp3" open "music/a.mp3".
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null)  &&  !"".equals(folder)) {
                                path = folder + "/" + track_file;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[] {fd});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the task is dropped and the dialog is
                            // still shown with an empty result, posted so it runs outside this
                            // prepare call.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Audio587943.this.showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }   // Opened asset
                    } else {
                        // Non-asset tracks are handed to the task by their path string.
                        FileMetadataTask task = new FileMetadataTask(task_callback);
                        trackInfoTask = task;
                        task.execute(new String[] {track_file});
                    }   // Downloaded file
                }   // File track
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            Audio587943.this.removeDialog(3);
                        }
                    });
                }
            }
            break;
        }   // Getting track info
        }   // Which dialog
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Tells the base activity to set up its toolbar for this screen.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // This activity colors its window elements itself through onToolbarSwatchReady.
        return false;
    }

    @Override
    protected void setContentView()
    {
        // The views that onCreate and the player methods look up by id come from this layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share menu only if the app says we should.
        if (shareActionEnabled) {
            MenuItem menu_item = menu.findItem(R.id.share);
            if (menu_item != null) {
                // Always show the share item as an action
                menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menu_item != null) {
                    menu_item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menu_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        /*
         * Keep the refresh item only if the playlist can be refreshed.
         */
        if (needRefresh) {
            // Kept so the refresh spinner can be started on it; a spinner asked for before the
            // menu existed is started now.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Dropping the reference makes startRefreshAnimation only record the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes building the menu and supplies the
        // return value.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad after the base class's delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved only while a fetch is pending; onCreate uses its presence to accept a saved
        // playlist of any age.
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the dialog shows; otherwise the key is
        // not written and onCreate reads the default 0.
        if (showingTrackInfo  &&  (trackInfoView != null)) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Update the status of the shuffle indicator based on the current shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Tint follows the mode: SEQUENTIAL gets the normal icon and the inactive color, SHUFFLE
        // keeps the current image and gets the active color, and any other mode resets to the
        // normal icon tinted inactive.
        ImageButton shuffle_button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle_button != null) {
            int color = inactiveColor;

            switch (shuffleMode) {
            case SEQUENTIAL:
                shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                shuffle_button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffle_button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffle_button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the state of the repeat indicator based on the current repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        // OFF shows the plain icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS the
        // plain icon active; the final tint at the end of the method decides the color for the
        // first three.
        ImageView repeat_icon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat_icon != null) {
            int color = inactiveColor;

            switch (repeatMode) {
            case OFF:
                repeat_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;

            case ONE_TRACK:
                repeat_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                repeat_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_icon.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                repeat_icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat_icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeat_icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }   // Have a repeat icon
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
        case R.id.refresh:
            handled = true;

            // Save the current position, then expand the playlist.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;

        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }

        // handled stays false, so the item is also passed to the superclass, whose result is
        // returned.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            // Repeat changes count as handled only when a playlist exists.
            handled = (playlist != null);
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

        case R.id.repeat_mode_single:
            handled = (playlist != null);
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

        case R.id.repeat_mode_all:
            handled = (playlist != null);
            if (handled) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

        case R.id.share: {
            // Priority: the service's now-playing text plus the web URL of its current item;
            // failing that, a description of the local current item; failing that, a generic text
            // naming the app.
            String share_text = "";

            if (audioService != null  &&  audioService.hasTrack()) {
                String track_title = audioService.getNowPlayingText();
                // The no-track placeholder is not shared as if it were a title.
                if (track_title != null  &&  track_title.length() > 0  &&
                    !track_title.equals(getString(R.string.no_track)))
                {
                    share_text = getString(R.string.listening_to, track_title);
                }

                AudioItem current = audioService.getCurrentItem();
                if (current != null  &&  current.isWebUrl()) {
                    if (share_text.length() > 0) {
                        share_text += " ";
                    }
                    share_text += current.uri;
                }
            } else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
                share_text = describeTrack(playlist.getCurrentItem());
            }

            // Fall back to a generic share text.
            if (share_text.length() == 0) {
                share_text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
            }

            // Share
            Intent share_intent = new Intent(Intent.ACTION_SEND);
            share_intent.setType("text/plain");
            share_intent.putExtra(Intent.EXTRA_TEXT, share_text);
            startActivity(share_intent);
            handled = true;
            break;
        }

        case R.id.stop:
            if (audioService != null) {
                // Stop is sent as a start-service intent carrying the service's own stop action,
                // targeted at the service's runtime class.
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        // Items not handled above are offered to the superclass, whose true answer is returned
        // directly.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            handled = false;
        }

        return handled;
    }

    /**
     * Set the current shuffle mode for this list, shuffling the list when
     * shuffle is turned on.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String full_message)
    {
        // The local list is reshuffled first; the service's list is reshuffled only if its order
        // now differs, so when both fields point at the same Playlist object it is not shuffled
        // twice.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Only shuffle again if the service list doesn't already have the local order.
                if ((playlist == null)  ||  !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update the UI
        updateShuffleIcon(shuffleMode);

        // Remember the shuffle mode we used
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name and read back with valueOf by getShuffleMode; commit
                // writes synchronously.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and stay silent; the indicator button passes a message, which is
        // shown as a toast.
        if (full_message != null  &&  full_message.length() > 0) {
            showToast(full_message);
        }
    }

    /**
     * Show the track information dialog for an item.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // The task fields are cleared first, so the progress dialog's cancel listener and
        // onDestroy no longer try to cancel a finished task.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the thread that created the
            // activity, whichever thread delivered the result.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // The progress dialog is removed, not dismissed, so the next info request
                    // builds it afresh and onPrepareDialog starts a new fetch.
                    Audio587943.this.removeDialog(3);

                    String text = "";
                    // Without metadata only the track title is shown. Otherwise a non-empty song
                    // title is appended after a blank line, for example "Station" plus "Song"
                    // gives "Station", an empty line, then "Song", and the status lines go into
                    // the shoutcast section.
                    if ((result == null)  ||  (result == DownloadResult.empty())) {
                        trackTitle = item.title;
                    } else {
                        String line_sep = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            trackTitle = item.title + line_sep + line_sep + result.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // Only a live stream has a server status; a file's result holds its
                        // embedded title alone.
                        if (item.type.isLiveStream()) {
                            text = getString(
                                  result.online != 0
                                      ? R.string.metadata_status_online
                                      : R.string.metadata_status_offline) + line_sep
                                + getString(R.string.metadata_current_listeners,
                                            result.currentListeners,
                                            result.uniqueListeners) + line_sep
                                + getString(R.string.metadata_peak_listeners,
                                            result.peakListeners) + line_sep
                                + getString(R.string.metadata_max_listeners,
                                            result.maxListeners) + line_sep
                                + getString(R.string.metadata_bitrate,
                                            result.bitrate);
                        }
                    }

                    // Album, artist and year are cleared so their sections are hidden; only title,
                    // status and description can appear.
                    trackAlbum = "";
                    trackArtist = "";
                    trackShoutcast = text;
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Build the "listening to" text for a track.
     */
    private String describeTrack(AudioItem item)
    {
        // Builds "title (album, artist, year)" using only the parts that are present, then appends
        // the URL when it is a web address. Example: title "T", artist "B" and year "2000" give "T
        // (B, 2000)"; a track with no title is described by its URL alone. The result is always
        // wrapped in the listening_to string.
        String track_title = "";
        if (item != null) {
            track_title = item.title;
            if ((track_title != null)  && (track_title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean has_album = ((album != null)  &&  (album.length() > 0));
                boolean has_artist = ((artist != null)  &&  (artist.length() > 0));
                boolean has_year = ((year != null)  &&  (year.length() > 0));
                if (has_album  ||  has_artist  ||  has_year) {
                    track_title += " ("; // Start the details

                    if (has_album) {
                        track_title = track_title + album;
                        if (has_artist) {
                            track_title = track_title + ", " + artist;
                        }
                        if (has_year) {
                            track_title = track_title + ", " + year;
                        }
                    } else if (has_artist) {
                        track_title = track_title + artist;
                        if (has_year) {
                            track_title = track_title + ", " + year;
                        }
                    } else if (has_year) {
                        track_title = track_title + year;
                    }

                    track_title += ")";
                }

                // Append the URL if the item has a web address
                if (item.isWebUrl()) {
                    if (track_title.length() > 0) {
                        track_title += " ";
                    }
                    track_title += item.uri;
                }
            } else {
                track_title = "";
                String url = item.uri;
                if ((url != null)  &&  (url.length() > 0)) {
                    track_title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, track_title);
    }

    /**
     * Set the current repeat mode for this list and the service.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String full_message)
    {
        // The service is updated first so a running playback uses the new mode at its next track
        // change; the local list is updated even without a service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Change the local playlist (even if we don't have a service going).
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update the UI
        updateRepeatIcon(repeatMode);

        // Remember the repeat mode we used
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (full_message != null  &&  full_message.length() > 0) {
            showToast(full_message);
        }
    }

    /**
     * Get the repeat mode from the preferences, falling back to the
     * playlist, the service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored name is parsed with Enum.valueOf, which throws IllegalArgumentException for a
        // name that is not a RepeatMode constant; the playlist, service and OFF fallbacks are
        // reached only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(mode);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Get the shuffle mode from the preferences, falling back to the
     * playlist, the service, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same lookup as getRepeatMode using the "PLAYLIST_MODE" key, with SEQUENTIAL as the
        // default name.
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            // Play works only with a bound service; it hands the service this playlist and asks it
            // to start at the local current index, for example 3 if the user last moved to the
            // fourth track.
            if (audioService != null) {
                // Hand our playlist to the service and start playing it.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                int start_track = (playlist != null  ?  playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", start_track);
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }   // Service bound
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }   // Service bound to
        } else if (id == R.id.prev) {
            /*
             * If the service is playing this list, let the service move back.
             * Otherwise move back in the local playlist.
             */
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                    this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Move to the next track.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }  else if (playlist != null) {
                // Advancing is marked MANUAL, as a user action rather than the end of a track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes; any mode other than SEQUENTIAL turns shuffle off.
            Playlist.ShuffleMode shuffle_mode = getShuffleMode();
            if (shuffle_mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat_mode = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (repeat_mode) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    /**
     * Show a short text message using a toast. Null or empty messages are ignored.
     *
     * @param text_message
     *          The message to show in the toast
     */
    private void showToast(String text_message)
    {
        // One Toast instance is created lazily and reused, so each new message replaces the text
        // of that same toast.
        if ((text_message != null)  &&  (text_message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text_message);
                toast.show();
            }
        }
    }

    /**
     * Is the stream or file not the one that last failed to give track information?
     */
    private boolean hasNewHtml(String url)
    {
        // False for a null URL and for the URL that last returned no track information; for
        // example, after stream X fails, hasNewHtml(X) is false and hasNewHtml(Y) is true.
        return (url != null)  &&  !url.equals(lastBadHtml);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1)  &&  (pendingTrackIndex != -1)) {
                    requestStorageForTrack(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        /*
         * Check the shuffle menu item that matches the current mode.
         */
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // The checked submenu entries follow the saved modes each time the menu is shown, so a
        // change made with the indicator buttons appears in the menu.
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL
                          ? R.id.shuffle_mode_off
                          : R.id.shuffle_mode_on);
                MenuItem check_me = submenu.findItem(id);
                if (check_me != null) {
                    check_me.setChecked(true);
                }
            }
        }

        /*
         * Check the repeat menu item that matches the current mode.
         */
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id;
                switch (mode) {
                // Any repeat mode not listed falls through to OFF, so id is always assigned.
                default:
                case OFF: id = R.id.repeat_mode_off; break;
                case ONE_TRACK: id = R.id.repeat_mode_single; break;
                case ALL_TRACKS: id = R.id.repeat_mode_all; break;
                }
                MenuItem check_me = submenu.findItem(id);
                if (check_me != null) {
                    check_me.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private boolean canWriteSettings()
    {
        // Before Android M the write-settings permission is granted at install time, so only M and
        // later need the runtime check.
        boolean ok = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }

        return ok;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from requestStorageForTrack; a grant goes on to set the
        // matching sound type for the remembered track. The pending values are cleared afterwards
        // in every case, including codes passed to the superclass.
        switch (requestCode) {
        case MENU_RINGTONE: {
            if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case MENU_NOTIFICATION_SOUND: {
            if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case MENU_ALARM_SOUND: {
            if ((grantResults.length > 0)  &&  (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default: {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Save the list position and playback state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Saves list position and playback state each time the activity leaves the foreground.
        savePlaybackState();

        // Paired with onRetainCustomNonConfigurationInstance, which sets the flag when the
        // activity is torn down for a configuration change.
        configChanging = false;
    }

    @Override
    protected void onResume() {
       super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // Set when the activity is being recreated for a configuration change.
    private boolean configChanging;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks the coming destroy as part of a configuration change before the superclass
        // supplies the retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        /*
         * Reload an expandable playlist depending on the status the
         * playlist manager remembers.
         */
        if (playlistExpandable) {
            // For expandable lists the ads are reset and the list is brought back to match what
            // the manager last did: expanded again if it was expanded, or reloaded from the saved
            // copy younger than 24 hours if it was saved.
            AdManager.refresh();

            PlaylistStatus status = Audio587943_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }   // Expandable playlist
    }

    /**
     * When the activity becomes visible, bind to the audio service, register
     * the receivers, and update the UI.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference applies after returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service. If the service
        // isn't running, the bind will start it.
        if (!serviceBound  &&  !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev798759.app1026934.audio.action.START", null,
                this, AudioService.class);
            // Player type 0 is sent with the start action; the play button and play-after-download
            // requests send the same value.
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service; its connection merges this screen's cache file and syncs the
        // list with the cache. onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // All receivers go through LocalBroadcastManager, so they only see broadcasts sent inside
        // this process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev798759.app1026934.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev798759.app1026934.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev798759.app1026934.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev798759.app1026934.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev798759.app1026934.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev798759.app1026934.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Update UI.
        updatePlayerUi();
    }

    /**
     * Is the service playing this activity's playlist?
     */
    private boolean isPlayingPlaylist()
    {
        // The gate for most player UI: true only when a service and playlist exist and the service
        // holds this same list.
        if ((audioService != null)  &&  (playlist != null)) {
            return playlist.isSameAs(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * When the activity becomes invisible, disconnect from the audio service
     * and unregister the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on every stop unless the manager is already saving or expanding,
        // which would race a second save.
        if (playlistExpandable  &&  !Audio587943_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled with interruption so a running pass stops between tracks; onPostExecute then
        // does nothing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        unbindService(cacheConnection);
        cacheBound = false;

        // A pending bind is unbound too; unbinding clears both flags so the next onStart binds
        // again.
        if (serviceBound  ||  bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear cached player UI elements.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a deferred spinner request does not survive the
        // stop.
        stopRefreshAnimation();
    }

    /**
     * Save the list position and the playlist's playback state in the
     * activity preferences.
     */
    void savePlaybackState()
    {
        // Records the first fully visible row, the list's playback state and its current index in
        // this activity's private preferences. A position of -1, meaning no row is fully visible,
        // is stored as 0.
        if (layoutManager != null) {
            // Save current position (note that it may be -1 if no visible item)
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Show the playlist in the list view, restore the list position, and
     * start any requested playback.
     */
    private void refreshPlaylistView()
    {
        // The first call creates the adapter with this activity as all three listeners; later
        // calls only swap the playlist into the existing adapter.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_audio587943);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position that savePlaybackState stored under "listIndex".
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay never interrupts other playback: it starts only if the service is stopped, or
        // paused on a different list. A pending track index is consumed even when it is not
        // played.
        if ((playlist != null)  &&  (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // Play the requested track unless the service is busy with this list.
                boolean playing_this_list = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !playing_this_list)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playing_this_list = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !playing_this_list)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so autoPlayFirst is left as it is.
                return;
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Start playing the specified track in the local playlist.
     *
     * @param index The index of the track
     */
    private void playTrack(int index)
    {
        // The local current index is set even when the service is missing, so the row highlight
        // moves; playback starts only when the adapter has an item at that index and a service is
        // bound.
        PlaylistAdapter adapter;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selected_item = (adapter != null ? adapter.getItem(index) : null);
        if (selected_item != null  &&  audioService != null) {
            // Hand our playlist to the service and play the track.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces updatePlayerUi to look the title view up again and show the service's
            // now-playing text.
            trackTitleView = null;
            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected refreshes the UI.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Update the user interface based on the playback state.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up on every call, so this also repopulates the cache that onStop
        // cleared.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null)  &&  isPlayingPlaylist()) {
                // Turn the seek bar on if we're playing a playlist track.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view was not cached, nothing was shown
                    // yet, or the no-track placeholder is showing, so a message set by the
                    // receiver is not overwritten on every refresh.
                    if ((trackTitleView == null)  ||  (statusText == null)  ||  statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int progress = audioService.getCurrentPosition();
                    String time_string;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        time_string = TimeFormat.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        time_string = "0:00";
                    }
                    setCurrentTime(time_string);

                    progress = audioService.getDuration();
                    // A duration of -1 from the service is shown as 0:00.
                    setTotalTime((progress != -1 ? TimeFormat.format(progress) : "0:00"));
                    if (audioService.isPlaying()) {
                        // Keep the seek bar moving while playing.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Seek when the user moves the thumb
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser)
                    {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }   // User is moving thumb
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Show pause if the player is playing
                updatePlayButtons(audioService.isPlaying());
            } else {
                // Any other case resets the whole player area: seek bar off at zero, play button
                // shown, both times 0:00, no-track title, blinking stopped, rows redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }   // Have a seek bar
    }

    /**
     * Show the pause button while this list is playing, the play button otherwise.
     */
    private void updatePlayButtons(boolean playing)
    {
        // Pause is shown only when playing and the service holds this list; otherwise play is
        // shown, so exactly one of the two buttons is visible.
        boolean show_pause = playing  &&  isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(show_pause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(show_pause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set the text to appear in the current track field.
     *
     * @param text_current_track The description of the current track
     */
    private void setTrackTitle(String text_current_track)
    {
        // statusText is stored even if the view is missing, because it is saved in the instance
        // state and compared against the no-track placeholder elsewhere.
        statusText = text_current_track;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Show the current time in the activity.
     *
     * @param text_current_time The current track time as a string
     */
    private void setCurrentTime(String text_current_time)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text_current_time);
        }
    }

    /**
     * Show the total track time in the activity.
     *
     * @param text_total_time The total track time as a string
     */
    private void setTotalTime(String text_total_time)
    {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text_total_time);
        }
    }

    /**
     * Ask the playlist manager to save the current playlist.
     */
    private void savePlaylist()
    {
        // The list is passed through the manager's static setCurrentPlaylist before the service
        // starts, since the intent carries only the file name; reversing the order could make the
        // manager save the wrong list.
        Intent save_intent = new Intent("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.action.SAVE",
            null, this, Audio587943_PlaylistManager.class);
        save_intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME",
            "Audio587943_playlist.json");
        Audio587943_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save_intent);
    }

    /**
     * Stop making the time box blink.
     */
    void stopBlinking()
    {
        if (blinkHelper != null  &&  currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the loaded
        // list is then fetched with getCurrentPlaylist.
        Intent load_intent = new Intent("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.action.LOAD",
            null, this, Audio587943_PlaylistManager.class);
        load_intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME",
            "Audio587943_playlist.json");
        load_intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(load_intent);
    }

    // Ask the playlist manager to expand and save the playlist
    private void expandPlaylist()
    {
        // An empty list with the same path, modes and id as the one onCreate builds is handed to
        // the manager, which fills it from the four resource arrays and then saves it to the JSON
        // file.
        Intent expand_intent = new Intent("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio587943_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio587943/playlist_1026934_798759_587943";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist load_list = builder.build();
        Audio587943_PlaylistManager.setCurrentPlaylist(load_list);

        expand_intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio587943_track_files);
        expand_intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio587943_track_titles);
        expand_intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio587943_track_descriptions);
        expand_intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio587943_track_types);
        expand_intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME",
            "Audio587943_playlist.json");
        expand_intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expand_intent);
        startRefreshAnimation();
    }

    /**
     * Show the refresh progress, or remember to show it once the menu item exists.
     */
    void startRefreshAnimation()
    {
        // Records a request when the refresh item does not exist yet, so onCreateOptionsMenu can
        // start the spinner later.
        startProgressWhenReady = (refreshItem == null);
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    /**
     * Stop showing the refresh progress.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Bring the service's playlist in line with a newly loaded playlist,
     * keeping the track that is playing.
     */
    private void syncServicePlaylist(Playlist load_list)
    {
        // Adopts a newly loaded list in the service only if the service holds no list, the
        // identical list, or the same list under another instance. In the last case the playing
        // track's position is looked up again in the new list, for example index 2 in the old copy
        // becoming index 5 in the new one, and the service's playback state is copied over before
        // handing the list over.
        if ((audioService != null)  &&  (load_list != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(load_list)) {
                        return;
                    }
                    // Find the playing track in the new list so we can restore it.
                    int play_index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is still the playing item;
                    // otherwise the item is searched for in the new list, first as an item and
                    // then by URL.
                    if ((play_index == -1)
                        ||  !AudioItem.areSame(servicePlaylist.getItem(play_index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            play_index = load_list.indexOf(item);
                            if (play_index == -1) {
                                // Try the URL
                                play_index = load_list.indexOfUri(item.uri);
                            }
                        } else {
                            play_index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (load_list.isValidIndex(play_index)) {
                        load_list.setCurrentIndex(play_index);
                    }
                }

                load_list.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(load_list);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent activity is reachable only if the shared checker says so for the "material"
        // parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onDestroy()
    {
        // A running track-info task is cancelled so its callback does not open a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when the user selects an item in the recycler view.
     */
    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Build the name of the analytics event for this activity type.
     *
     * @return The name of the event
     */
    private static String getAnalyticsEvent()
    {
        // Example: "Audio" gives "audio_event".
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * The user long-pressed a list position. Fill in the context menu.
     *
     * @param menu
     *          The menu to fill in
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries are added only for a valid position, with the position as item id; the info
        // entry needs an item, and the ringtone entry also needs a device that can place calls.
        if ((playlist != null)  &&  playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled  &&  isCellularCapable()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        // The item id carries the list position set in onCreateItemContextMenu; -1 means the item
        // did not come from that menu, so it goes to the superclass.
        int track_index = item.getItemId();

        if (track_index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
        case MENU_RINGTONE: {
            if (ringtoneEnabled) {
                // Sound requests first need write-settings permission; only after it is granted is
                // storage permission requested for the same sound type and track.
                if (canWriteSettings()) {
                    requestStorageForTrack(MENU_RINGTONE, track_index);
                } else {
                    requestSettingsPermission(MENU_RINGTONE, track_index);
                }

                handled = true;
            }   // Ringtone is enabled
            break;
        }   // Ringtone

        case MENU_NOTIFICATION_SOUND: {
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    requestStorageForTrack(MENU_NOTIFICATION_SOUND, track_index);
                } else {
                    requestSettingsPermission(MENU_NOTIFICATION_SOUND, track_index);
                }

                handled = true;
            }   // Notification sound is enabled
            break;
        }

        case MENU_ALARM_SOUND: {
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    requestStorageForTrack(MENU_ALARM_SOUND, track_index);
                } else {
                    requestSettingsPermission(MENU_ALARM_SOUND, track_index);
                }

                handled = true;
            }   // Alarm sound is enabled
            break;
        }

        case MENU_SHARE: {
            if (shareMenuEnabled) {
                Intent share_intent = null;
                // Shares the describeTrack text of the long-pressed row, or shows a toast when
                // there is no playlist or item.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(track_index);
                    if (selected != null) {
                        String share_text = describeTrack(selected);
                        // Fall back to a generic share text.
                        if (share_text.length() == 0) {
                            share_text = getString(R.string.listening_to, AppInfo.getName(this, themeColor));
                        }

                        // Start a share operation with the share text
                        share_intent = new Intent(Intent.ACTION_SEND);
                        share_intent.setType("text/plain");
                        share_intent.putExtra(Intent.EXTRA_TEXT, share_text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (share_intent != null) {
                    startActivity(share_intent);
                }

                handled = true;
            }
            break;
        }

        case MENU_TRACK_INFO: {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(track_index);
                if (selected != null) {
                    if (selected.type.isLiveStream()) {
                        // trackInfoItem must be set before showDialog(3), because onPrepareDialog
                        // reads it to start the fetch.
                        trackInfoItem = selected;
                        Audio587943.this.showDialog(3);   // Streaming
                    } else {
                        trackInfoItem = selected;
                        Audio587943.this.showDialog(3);   // File
                    }
                }
            }   // Have a playlist
            break;
        }   // Track info

        case MENU_DOWNLOAD: {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(track_index);

                // Only downloadable, non-live tracks are downloaded; a bound cache service is
                // called directly, otherwise a DOWNLOAD intent starts the service with autoplay
                // off.
                if ((selected != null)  &&  selected.isDownloadable()  &&  !selected.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(selected.uri);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }   // File item, has URL, not streaming

                handled = true;
            }   // Got a playlist
            break;
        }   // Download

        case MENU_PLAY_AFTER_DOWNLOAD: {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(track_index);
                if ((selected != null)  &&  selected.isDownloadable()  &&  !selected.type.isLiveStream()) {
                    /*
                     * The cache service starts playback once the download is done,
                     * using a pending intent that describes the track and playlist.
                     */
                    int request_guid = IdGenerator.next();     // A request code for the pending intent

                    // The play intent carries the track index, playlist id, manager prefix, title
                    // and a pending load intent, so the service can rebuild and play the list once
                    // the download finishes even if this activity is gone. Each pending intent
                    // gets a fresh IdGenerator request code so they are not merged with earlier
                    // ones.
                    Playlist r_list = playlist;
                    String title = selected.title;

                    Intent play_intent = new Intent("com.mivorio.dev798759.app1026934.audio.action.PLAY",
                        null, this, AudioService.class);
                    play_intent.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", track_index);
                    play_intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
                    if (r_list != null) {
                        play_intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_ID", r_list.id);
                    }
                    play_intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_MANAGER_PREFIX",
                          Audio587943_PlaylistManager.getPrefix());

                    if ((title != null)  &&  !title.isEmpty()) {
                        play_intent.putExtra("com.mivorio.dev798759.app1026934.extra.TITLE", title);
                    }

                    // Lets the player load the playlist itself.
                    Intent load_intent = Audio587943_PlaylistManager.createLoadIntent(this,
                        "Audio587943_playlist.json");
                    play_intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), load_intent, 0));

                    PendingIntent result_pending_intent = PendingIntent.getService(this, request_guid, play_intent, 0);
                    // Without a pending intent nothing can start playback later, so the download
                    // is not started.
                    if (result_pending_intent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        break;
                    } else if (audioCacheService != null) {
                        audioCacheService.download(selected.uri, false /*clear*/, true /*play*/, result_pending_intent);
                    } else {
                        Intent intent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", selected.uri);
                        intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", true);
                        intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY_INTENT", result_pending_intent);
                        startService(intent);
                    }

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }   // File item, has URL, not streaming

                handled = true;
            }   // Got a playlist
            break;
        }   // Download and play

        case MENU_STOP_DOWNLOAD: {
            if (playlist != null) {
                if (audioCacheService != null) {
                    AudioItem selected = playlist.getItem(track_index);
                    if (selected != null) {
                        // Cancelling needs a bound cache service; without one the entry is not
                        // handled.
                        audioCacheService.cancelDownload(selected.uri);
                        handled = true;
                    }
                }
            }
            break;
        }

        case MENU_CLEAR: {
            if (playlist != null) {
                AudioItem selected = playlist.getItem(track_index);
                if (selected != null) {
                    if (audioCacheService != null) {
                        // With a bound cache service the file is deleted directly; otherwise a
                        // DELETE intent asks the service to do it.
                        audioCacheService.deleteCachedFile(selected.uri);
                        handled = true;
                    } else {
                        // Ask the cache service to delete the file.
                        Intent clear_intent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                        clear_intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", selected.uri);
                        startService(clear_intent);
                        handled = true;
                    }
                }   // Got the selected item
            }   // Have a playlist
            break;
        }

        case MENU_PLAY_ITEM:
        case 15: {
            // Plays the row exactly as a tap does.
            playTrack(track_index);

            handled = true;
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            break;
        }   // Play

        case MENU_PAUSE_ITEM: {
            // Only pause if the track is the current track of the list that is playing.
            if ((audioService != null)  &&  (playlist != null)) {
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(track_index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                    handled = true;
                }
            }   // Service bound, have playlist
            break;
        }   // Pause

        case MENU_STOP_ITEM: {
            // Only stop if the track is the current track of the list that is playing.
            if ((audioService != null)  &&  (playlist != null)) {
                if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(track_index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                    handled = true;
                }
            }
            break;
        }

        case MENU_MARK_PLAYED: {
            if ((audioService != null)  &&  (playlist != null)) {
                boolean updated = false;
                // Resets the saved progress of the track to zero; if it is the current track of
                // the playing list the player also seeks back to the start. The list is redrawn
                // only when something was reset.
                boolean is_current = playlist.isSameAs(audioService.getPlaylist());
                if (is_current  &&  playlist.isCurrentIndex(track_index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(track_index), 0);
                    }
                    updated = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(track_index), 0);
                    updated = true;
                }

                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        default: {
            return super.onContextItemSelected(item);
        }
        }   // Which menu group

        // Every group reached above returns handled, which starts true, so these entries count as
        // consumed.
        return handled;
    }

    /**
     * Is this phone capable of placing cellular calls?
     * @return boolean  True = probably has a cellular radio, false = has none.
     */
    private boolean isCellularCapable()
    {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as capable; only an explicit PHONE_TYPE_NONE rules
        // calls out.
        return ((manager == null)  ||  (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /*
     * Request storage permission if we need it. If we already have it, start
     * setting the sound.
     */
    private void requestStorageForTrack(int request_code, int index)
    {
        // The request is recorded first, because the rationale dialog and
        // onRequestPermissionsResult read the fields rather than the arguments.
        permissionRequestCode = request_code;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the user is asked before the system dialog appears; a
            // refusal or cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio587943.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request_code);
            }
        } else {
            // We have permission, so start setting the sound.
            switch(request_code) {
            case MENU_RINGTONE: {
                startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case MENU_NOTIFICATION_SOUND: {
                startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case MENU_ALARM_SOUND: {
                startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            }

            // Reset flags.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Ask the user to allow this app to modify system settings.
     *
     * @param request_code
     *         The request code to use once the permission is granted
     */
    private void requestSettingsPermission(int request_code, int track_index)
    {
        // Recorded so onActivityResult can continue with the same sound type and track after the
        // settings screen returns with request code 50.
        permissionRequestCode = request_code;
        pendingTrackIndex = track_index;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Open the settings screen where the user can allow writing settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev798759.app1026934"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Show a dialog that asks the user to confirm a permission request.
     *
     * @param message
     *          A message that explains what we're trying to do
     * @param clickListener
     *          The listener for the dialog buttons
     * @param cancelListener
     *          A listener that is invoked if the dialog is cancelled
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        // Callers pass click listeners that switch on the button: BUTTON_POSITIVE goes ahead and
        // every other value drops the pending request.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Ask the ringtone service to set a track as a ringtone, notification or alarm sound.
     *
     * @param index
     *          The index of the track in the local playlist
     */
    private void startSetRingtone(int index, int ringtone_type)
    {
        // Setting a sound needs mounted external storage; the remaining checks reject missing
        // playlists or items, live streams, and ringtones on devices without calling.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeLabel(ringtone_type)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Don't set a stream as a ringtone.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtone_type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        boolean cellular_needed = ringtone_type == RingtoneManager.TYPE_RINGTONE;
                        if (!isCellularCapable()  &&  cellular_needed) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, the playlist folder and the sound
                            // type; its outcome comes back as a RINGTONE_SET or ERROR broadcast to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_TYPE", ringtone_type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String getSoundTypeLabel(int ringtoneType)
    {
        int string_id;

        // Callers only pass the three RingtoneManager types below; any other value throws.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE: {
            string_id = R.string.ringtone;
            break;
        }

        case RingtoneManager.TYPE_NOTIFICATION: {
            string_id = R.string.notification_sound;
            break;
        }

        case RingtoneManager.TYPE_ALARM: {
            string_id = R.string.alarm_sound;
            break;
        }

        default: {
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        }   // Type

        return getString(string_id);
    }

    /**
     * A receiver for messages from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev798759.app1026934.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * A broadcast receiver to handle messages from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old local one.
                boolean known_list = (audioService != null)  &&  ((audioService.getPlaylist() == null)  ||
                                     audioService.getPlaylist().isSameAs(playlist));
                // Read from preferences before the swap so the loaded list takes on the user's
                // saved modes.
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();

                // Get the loaded playlist from the manager.
                Playlist load_list = Audio587943_PlaylistManager.getCurrentPlaylist();
                if (load_list != null) {
                    // The loaded list replaces the local one, is reconciled with the service,
                    // shown and saved again, and then, if the service held this list or none,
                    // handed over before the player area is refreshed.
                    playlist = load_list;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();

                    // Update the service playlist
                    if (known_list) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    if ((audioService != null)  &&  isPlayingPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand a playlist that couldn't be loaded
                expandPlaylist();
            } else if ("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean known_list = (audioService != null)  &&  ((audioService.getPlaylist() == null)  ||
                                     audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat_mode = getRepeatMode();
                Playlist.ShuffleMode shuffle_mode = getShuffleMode();
                Playlist load_list = Audio587943_PlaylistManager.getCurrentPlaylist();
                if (load_list != null) {
                    // Handled like a load except that the list is not saved here, since expansion
                    // was asked to save after expanding.
                    playlist = load_list;
                    playlist.repeatMode = repeat_mode;
                    playlist.shuffleMode = shuffle_mode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Update the service playlist
                    if (known_list) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after every expansion broadcast, even when no list came back.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do after a save.
            } else if ("com.mivorio.dev798759.app1026934.Audio587943.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text_status = intent.getStringExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.STATUS");
                if (text_status != null) {
                    // The status name is parsed with valueOf; only an expansion error needs
                    // action, which is to stop the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(text_status);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING: {
                        break;
                    }

                    case ERROR_EXPANDING: {
                        stopRefreshAnimation();
                        break;
                    }
                    }   // What's the status
                }   // We have a status
            }   // Type of message
        }   // onReceive()
    }   // PlaylistManagerReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }   // onReceive()
    }   // AudioCacheServiceReceiver

    /**
     * A broadcast receiver to listen to messages from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore messages unless the service is playing this list.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev798759.app1026934.broadcast.STATE_CHANGED".equals(action)) {
                String text_state = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.STATE");

                // The state arrives as the name of an AudioService.PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(text_state)) {
                // Stopped resets the seek bar and time, shows play, stops blinking and clears the
                // title unless the no-track placeholder is showing.
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");

                    updatePlayButtons(false);
                    stopBlinking();

                    // Clear the now playing text.
                    if (((statusText != null)  &&  !statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle("");
                    }
                    break;
                }

                // Preparing shows the new track's title and the pause button at position 0:00
                // before audio starts.
                case Preparing: {
                    if ((audioService != null)) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }

                case Playing: {
                    updatePlayerUi();
                    updatePlayButtons(true);
                    stopBlinking();
                    break;
                }

                // Paused shows play and starts blinking the current time.
                case Paused: {
                    updatePlayButtons(false);
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                    break;
                }

                default:
                    break;
                }

                // Every state change redraws the rows so their state markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev798759.app1026934.broadcast.POSITION_CHANGED".equals(action)) {
                // Only applied while the seek bar is cached, that is between a player refresh and
                // onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev798759.app1026934.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }   // Update seek bar progress
            } else if ("com.mivorio.dev798759.app1026934.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track placeholder; while the player is stopped, new text
                // is replaced by an empty title unless the placeholder is showing.
                if ((title == null)  ||  (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    // Don't show new text while the player is stopped.
                    if ((audioService != null)  &&  (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null)  &&  !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev798759.app1026934.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev798759.app1026934.broadcast.ERROR".equals(action)) {
                // Error messages take the place of the track title.
                String message = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private SharedPreferences getPrefs()
    {
        // A named file kept apart from the activity's own preferences used by savePlaybackState;
        // it holds the shuffle and repeat mode names.
        return this.getSharedPreferences("com.mivorio.dev798759.app1026934.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent activity classes come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio587943_activity_title);
    }

    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int swatchColor)
    {
        // -1 means no status-bar color; otherwise the player-control bar takes it as background.
        if (statusBarColor != -1) {
            toolbarColor = statusBarColor;

            // Use the toolbar color for the player controls
            LinearLayout bar = (LinearLayout)findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }

        // swatchColor, or the toolbar theme when it is -1, then sets the control colors.
        applyThemeColors(swatchColor);
    }

    // The play and pause buttons, looked up on first use.
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Color the player controls. A color of -1 means the color comes from
     * the toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        // With -1 the active color comes from the toolbar theme's primary text color; when the
        // theme attribute is missing the previous activeColor is kept. The inactive color is then
        // derived from the theme and the active color.
        if (color == -1) {
            int theme_id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme_id != 0) {
                activeColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainTheme(this, theme_id));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;

        int theme_id = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme_id != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, theme_id), activeColor);
        }

        ImageView button_background = (ImageView)findViewById(R.id.play);
        if (button_background != null) {
            button_background.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button_background = (ImageView)findViewById(R.id.pause);
        if (button_background != null) {
            button_background.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text_view = (TextView)findViewById(R.id.track_title);
        if (text_view != null) {
            text_view.setTextColor(activeColor);
        }
        text_view = (TextView) findViewById(R.id.time_current);
        if (text_view != null) {
            text_view.setTextColor(activeColor);
        }

        button_background = (ImageView)findViewById(R.id.prev);
        if (button_background != null) {
            button_background.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        button_background = (ImageView)findViewById(R.id.next);
        if (button_background != null) {
            button_background.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // The shuffle and repeat indicators start out inactive.
        button_background = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button_background != null) {
            button_background.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button_background = (ImageView)findViewById(R.id.indicator_repeat);
        if (button_background != null) {
            button_background.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text_view = (TextView)findViewById(R.id.time_total);
        if (text_view != null) {
            text_view.setTextColor(activeColor);
        }
    }


}   // Audio587943
