/*
 * Runs a screen that lists audio tracks above a player bar and controls their playback, ringtone
 * use and offline caching. onStart binds a playback service and a cache service and registers
 * three local receivers; onStop undoes all of them. The track list is either built at once from
 * resource arrays or loaded and expanded by the playlist manager service, whose results arrive as
 * broadcasts. Playback broadcasts drive the seek bar, times, title and play/pause buttons. Shuffle
 * and repeat modes live in shared preferences and are pushed to both the screen's list and the
 * service's list.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Acts as the click listener for the player buttons and as the row click and context menu source
 * for its PlaylistAdapter; refreshPlaylistAdapter passes this instance to the adapter for those
 * roles.
 */
public class Audio587946
extends MivorioActivity
implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator
{
    private static boolean debugEnabled = true;

    private boolean retainingInstance;
    /**
     * Set when a refresh progress wheel is requested before the options menu exists;
     * onCreateOptionsMenu then shows the wheel. It is saved and restored with the instance state,
     * so the wish survives a rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it becomes true only for an expandable
     * list, and otherwise onCreateOptionsMenu removes the item.
     */
    private boolean needRefreshAction;
    /**
     * Computed from the track type and file arrays. It decides whether the list is loaded and
     * expanded through the playlist manager or built straight from resources, and whether onStop
     * saves and onRestart reloads the list.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog (id 2) should be open; its OK button and cancel clear it.
     * It is saved with the instance state so onPrepareDialog can refill the dialog after a
     * rotation.
     */
    boolean showingTrackInfo;
    private int displayRotation = -1;

    /**
     * When true, the share item is pinned to the toolbar with an icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean shareActionEnabled = true;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is played
     * once both the service and the list are ready, then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * The refresh menu item, kept so its action view can be swapped for a progress wheel; null
     * while the menu is not built or has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text given to the track title view. It is compared with the no-track string to decide
     * whether a title may be replaced, and it is saved so the title comes back after a rotation.
     */
    private String statusText;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it from the live view,
     * onPrepareDialog scrolls back to it, and each new result resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Album, artist and year of the info dialog; showTrackInfo sets all three to empty strings, so
     * onPrepareDialog hides their rows for fresh results.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Server status lines for a live stream, or an empty string for other tracks; the dialog's
     * status section appears only when this is non-empty.
     */
    String trackInfoShoutcast;
    /**
     * Uri of the last live stream whose metadata request returned null or the empty result;
     * isNewHtml refuses a new request for that same uri. Being volatile, a write is visible across
     * threads.
     */
    volatile String lastBadHtml;

    /**
     * Shared by all instances of the screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The running track info task, if any. It is cancelled by the progress dialog's cancel and in
     * onDestroy, and cleared as soon as showTrackInfo receives a result.
     */
    TrackInfoTask metadataTask;
    /**
     * Track whose info is being fetched. onPrepareDialog reads it for dialog 3 to start the fetch,
     * and it is saved as GettingTrackInfo so a rotation during a fetch starts it again.
     */
    AudioItem pendingItem;
    /**
     * Title shown in the info dialog: the track title alone, or the track title, a blank line and
     * the song title when the result carries one.
     */
    String trackInfoTitle;
    String trackInfoDescription;
    /**
     * Content view of the info dialog, inflated once in onCreateDialog; onPrepareDialog fills its
     * children and onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The screen's own track list. When the service already holds the same list, this field is
     * switched to the service's instance, so index and state changes are seen by both.
     */
    private Playlist playlist;
    private AudioCacheApi cacheMetadataRequest;
    private PlayerType playerMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Background colour last given by onToolbarSwatchReady and painted onto the controls bar.
     */
    private int toolbarColor;

    /**
     * Playback state receiver; onStart creates and registers it only when null, and onStop
     * unregisters it and sets it back to null, so it is never registered twice.
     */
    private AudioServiceReceiver receiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started every time the cache service connects; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, track 0 is played once the service connects or the adapter is refreshed, after
     * which it is cleared.
     */
    private boolean playFirstPending;

    /**
     * Context menu group awaiting permission (1 ringtone, 2 notification, 3 alarm), or -1. With
     * pendingItemIndex it carries the request across the permission dialog or the system settings
     * screen, and both return to -1 when the request ends.
     */
    private int permissionRequestCode = -1;
    /**
     * Row index of the track waiting for a ringtone permission, or -1 when nothing waits.
     */
    private int pendingItemIndex = -1;

    /**
     * The visibility the blinker applies on its next tick; it flips after every tick so the
     * current time flashes while paused.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread;
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();

    /**
     * In-process broadcast manager through which all three receivers are registered and
     * unregistered.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Accent colour from AppInfo, fetched once in onCreate while the field still holds -1; it is
     * passed to AppInfo.getName when building the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Foreground colour for the player controls; applyToolbarColors replaces it with the toolbar
     * theme's foreground or the swatch colour.
     */
    private int accentColor = -536870913;

    /**
     * Colour of the shuffle and repeat indicators while they are off; applyToolbarColors derives
     * it from the theme and accentColor.
     */
    private int inactiveColor = -536870913;

    /**
     * True between the playback service's connection and its disconnection or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService has been called but the connection may not have arrived yet. It keeps
     * onStart from binding a second time and lets onStop unbind a bind that never connected.
     */
    private boolean bindRequested = false;
    /**
     * Playback service obtained through the binder in onServiceConnected; it is null before the
     * first connection and after onDestroy, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Cache service from its connection; when it is null, download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Switches for the context menu entries; each entry is added in onCreateItemContextMenu and
     * acted on in onContextItemSelected only while its switch is true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * One toast reused by showToast, so each new message replaces the text of the same toast.
     */
    private Toast toast = null;

    /**
     * Playback service connection. On connect it decides whose track list is used by the service
     * and the screen, then runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes serviceRef, whose get() returns the service instance; the cast
            // treats it as the playback service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Redraws the seek bar, times, title and buttons now that the service state can be
            // read.
            updatePlayerUi();

            // A paused track of this list restarts the blinking time, since a local broadcast sent
            // before this receiver registered is not delivered again.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases: a service with no list takes this one; a service already holding the
            // same list gives its instance to this screen and the adapter; a service playing
            // another list is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex is reset to 0 and auto resume turned off on every hand-over; the
                    // same pair recurs wherever this screen changes the service's list or track.
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Adopting the service's instance keeps the current index and playback state
                    // shown by the adapter in step with the service.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }

                // Auto-play waits for the connection because playTrack needs the service. An
                // explicit index beats playFirstPending, and both are cleared so neither fires
                // twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            // Redraws the shuffle and repeat indicators from the stored modes once the service is
            // known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Cache service connection. On connect it selects the shared cache file, merges this screen's
     * cache file, then starts the sync task.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Both file calls run before the sync task starts, so the task reads records after the
            // merge.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio587946_cache.dat");

            // Brings the cache records of the list's tracks into line with the files and the player.
            cacheSyncTask = new CacheSyncTask();
            // The task reaches the list and both services through this reference rather than
            // through its enclosing instance.
            cacheSyncTask.activity = Audio587946.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the metadata request; audioCacheService itself keeps its
            // reference.
            cacheServiceBound = false;
            cacheMetadataRequest = null;
        }
    };

    // Toggles the current time display while playback is paused
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTimeText has looked up and cached the time view.
            if (currentTimeView != null) {
                // Applies the state held in blinkVisible, then flips it, so successive ticks
                // alternate between visible and invisible.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service while it plays and moves the seek bar and current time; it re-posts itself
     * only while the service is playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means none is known; the time label then shows 0:00 instead
                    // of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so the next poll runs on the UI thread one
                        // second later.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio587946_activity_title);

        // The controls come from a ViewStub; NO_ID makes the inflated layout keep its own id. If
        // inflation returns nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need a listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that item changes never change the RecyclerView's own size, which lets it skip
        // relayouts of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // defaultColor starts at -1, so the accent colour is fetched once per instance.
        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        // Becomes true when the dialog was showing or a fetch was interrupted; that choice later
        // switches the load's age limit from one day to 0.
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys mirror those written in onSaveInstanceState; a GettingTrackInfo item that
            // is present means a fetch was running at save time.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A saved title is put back right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack defaults to -1 when absent; playFirstPending is cleared so only an
        // explicit index plays automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        playFirstPending = false;

        // When the manager is already loading or expanding this list, no new load starts; the
        // PlaylistManagerReceiver picks up the result.
        if (!Audio587946_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio587946_track_types,
                    R.array.Audio587946_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog passes 86400000, one day in milliseconds;
                // a rotation while track info shows or is being fetched passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A non-expandable list is built at once from the four resource arrays with the
                // stored shuffle and repeat modes; the activity's class name serves as the list
                // id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio587946/playlist_1026934_798759_587946";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio587946_track_files,
                        R.array.Audio587946_track_titles,
                        R.array.Audio587946_track_descriptions,
                        R.array.Audio587946_track_types);
                resourceBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only a fresh start recomputes these flags; after a rotation the saved values stay.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio587946_track_types, R.array.Audio587946_track_files);
            }
            // A running expansion shows the refresh wheel again; with no menu yet,
            // updateRefreshMenuItem defers it through startProgressWhenReady.
            if (Audio587946_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColors to take colours from the toolbar theme; onToolbarSwatchReady
        // calls it again later with swatch colours.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the options menu, then removes the share and refresh items when they are disabled.
     * refreshMenuItem is set only while the refresh action is wanted, and null otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A refresh requested before the menu existed set startProgressWhenReady; the wheel is
        // applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the toolbar items. handled stays false for the shuffle items, and for the repeat
     * items while there is no list, so those also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // Saves the scroll position and current track before the list is rebuilt from its
                // sources.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                // The share text comes first from the service's now-playing text plus a web
                // track's uri, else from the list's current item, else from a generic line naming
                // the app.
                String listeningTo = "";
                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared, so the text stays empty in that
                    // case.
                    if (track != null && track.length() > 0 && ! track.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, track);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isWebUrl()) {
                        // Example: now-playing text Song with a web track gives the listening_to
                        // text for Song, a space, then the track's uri.
                        if (listeningTo.length() > 0) listeningTo += " ";
                        listeningTo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    listeningTo = buildNowPlayingText(currentItem);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // The stop request goes as a service intent with the service's own stop
                    // action, so it arrives through onStartCommand rather than through the binder.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // Shows the no-current-track message and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }

        if (! handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Context menu items carry the row index as their item id and the action as their group id; an
     * item id of -1 means no row and goes to the superclass. Groups 1 to 6 come from
     * onCreateItemContextMenu, and groups 11 to 19 are cache actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: // Context menu -> Set ringtone
                if (ringtoneMenuEnabled) {
                    // From API 23 writing system settings needs the user's approval; without it
                    // the user is first sent to the system screen, and the action resumes in
                    // onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                return true;
            case 2: // Context menu -> Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                return true;
            case 3: // Context menu -> Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                return true;
            case 4: // Context menu -> Share
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        // Sharing a chosen row uses that track's own details, not whatever the
                        // service is playing.
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String listeningTo = buildNowPlayingText(audioItem);
                            if (listeningTo.length() == 0) {
                                listeningTo = getString(R.string.listening_to, AppInfo.getName(this, defaultColor));
                            }
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            startActivity(shareIntent);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case 6: // Context menu -> Show track info
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Showing dialog 3 makes onPrepareDialog start the metadata fetch for
                        // pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            // Download and play: the cache service gets a PendingIntent that starts the playback
            // service on this index once the file is ready. Live streams and items that cannot be
            // downloaded are ignored.
            case 11: { // Cache menu -> Download and play track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            ! audioItem.type.isLiveStream()) {
                        // A fresh request code for every PendingIntent stops it from matching, and
                        // so reusing, an earlier PendingIntent with an equal intent.
                        int id = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;

                        // Intent to start playing when the track is downloaded
                        String title = audioItem.title;
                        Intent svcIntent = new Intent("com.mivorio.dev798759.app1026934.audio.action.PLAY", null, this, AudioService.class);
                        svcIntent.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", itemIndex);
                        // Player type 0 is the same value that onStart and the play button send.
                        svcIntent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            svcIntent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        svcIntent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio587946_PlaylistManager.getPrefix());

                        if (title != null && ! title.isEmpty()) {
                            svcIntent.putExtra("com.mivorio.dev798759.app1026934.extra.TITLE", title);
                        }

                        // The nested PendingIntent, with its own request code, wraps a load of the
                        // saved list file and travels inside the play intent.
                        Intent loadIntent = Audio587946_PlaylistManager.createLoadIntent(this, "Audio587946_playlist.json");
                        svcIntent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        final PendingIntent pendingIntent = PendingIntent.getService(this, id, svcIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the request goes through its
                            // reference; otherwise the same request is sent as a DOWNLOAD intent
                            // that starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            // Without a PendingIntent no download starts, and the method returns
                            // before the name lookups below.
                            return true;
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }
            // Download only: the same filters as the download-and-play case, but the fallback
            // intent sets AUTOPLAY to false and no play intent is built.
            case 12: { // Cache menu -> Download track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            ! audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; while it is unbound, nothing happens.
            case 13: { // Cache menu -> Cancel download
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Groups 14 and 15 both just play the track at that row.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service plays this list and the row is its current
            // track; any other row is ignored.
            case 16: // Cache menu -> Pause
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17: // Cache menu -> Stop
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(itemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            // Resetting the position of the current track of a playing list also seeks the service
            // to 0; for any other row, only the cache's stored progress is reset. The list is
            // redrawn only when something changed.
            case 18: { // Cache menu -> Reset position
                boolean refresh = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        refresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deleting falls back to a DELETE intent to the cache service while it is unbound.
            case 19: { // Cache menu -> Delete cached file
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * A row tap plays that row; negative positions such as RecyclerView.NO_POSITION (-1) are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returns audio_event: Audio in lower case, followed by _event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track: the title with its non-empty artist, album and year in
     * parentheses, joined by commas, and for web tracks a space and the uri. With no title, the
     * uri alone is used. The result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, artist A, no album, year 1999 gives Song (A, 1999); an
                // artist with album B and no year gives Song (A, B).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so web tracks always get a space before
                // the uri.
                text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Builds the long-press menu for a valid row. The group ids here must match the cases in
     * onContextItemSelected, and the row index travels as the item id. The info entry needs a
     * non-null item, and the ringtone entry needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null &&
                playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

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

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reports telephony unless the manager reports PHONE_TYPE_NONE; a missing manager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Dialog 2 shows track info in a custom view, and dialog 3 is the indeterminate progress shown
     * during a fetch. Each is built once until removeDialog is called, and onPrepareDialog fills
     * it every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
                // dialog's children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener);

                return builder.create();
            }
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                DialogInterface.OnCancelListener listener =  new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the task and removes the dialog,
                        // so the next showDialog(3) builds a new one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };

                dialog.setOnCancelListener(listener);

                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * True for a non-null uri that differs from the last one that failed; a null uri never counts
     * as new.
     */
    private boolean isNewHtml(String html) {
        return html != null &&
                ! html.equals(lastBadHtml);
    }

    /**
     * Receives a fetch result, clears the fetch state at once, then on the UI thread replaces the
     * progress dialog with the info dialog. A null or empty result gives only the track title; a
     * live stream's result adds its status, listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Clearing these before posting means a rotation from now on saves no GettingTrackInfo, so
        // the fetch is not started again.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String trackInfo;
                    // Compares with == against the value DownloadResult.empty() returns.
                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfo = "";
                    } else {
                        // Lines are joined with the platform line separator; example: title Show
                        // with song title Tune gives Show, a blank line, then Tune.
                        String newline = System.getProperty("line.separator");

                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline +
                                    newline + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Only a live stream has a server status; a file's result holds its
                        // embedded title alone.
                        trackInfo = "";
                        if (item.type.isLiveStream()) {
                            trackInfo =
                                    getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                            getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                            getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                            getString(R.string.metadata_bitrate, result.bitrate);
                        }
                    }

                    // Save track metadata in instance values in case activity rotated
                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are cleared so values from an earlier track never
                    // show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // showDialog(2) leads to onPrepareDialog, which fills trackInfoView from these
                    // fields.
                    showDialog(2);
                }
            });
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what the track info dialogs and the refresh action need after a rotation; every key
     * matches a read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is set only during a fetch, so GettingTrackInfo is absent otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is shown;
        // otherwise no TrackInfoScrollY is written.
        if (showingTrackInfo &&
                trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Fills dialog 2 from the saved fields, hiding each section whose value is empty. For dialog 3
     * it starts the right metadata task for pendingItem, or closes the dialog when nothing is
     * pending.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Skips filling when the dialog is not meant to be open or its view was never
                // inflated.
                if (! showingTrackInfo || trackInfoView == null) {
                    break;
                }

                View view;
                TextView textView;
                View layout;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or missing title falls back to the track_has_no_title string.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                view = trackInfoView.findViewById(R.id.artist_heading);
                layout = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, line and text share one visibility, so a section shows
                // completely or not at all.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (layout != null) layout.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                layout = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (layout != null) layout.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                layout = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (layout != null) layout.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                layout = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (layout != null) layout.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                layout = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (layout != null) layout.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is restored through a post so it runs after the newly set
                        // text has been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                            );
                        }
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (layout != null) layout.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;
            }
            case 3: {
                final AudioItem item = pendingItem;
                // A restored progress dialog with no pending item is removed by a posted call
                // rather than within this prepare call.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }

                // A live stream is queried by Downloader unless its uri is the last one that
                // failed, in which case an empty result shows at once.
                if (item.type.isLiveStream()) {
                    // Example: a stream that returned nothing once has its uri kept in
                    // lastBadHtml, so asking for its info again goes straight to an empty result.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        TrackInfoTask.Listener downloadListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onResult(DownloadResult result) {
                                // A stream with no usable status is not queried again.
                                if (result == null || result == DownloadResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };

                        Downloader downloader = new Downloader(downloadListener);
                        metadataTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onResult(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    // Other tracks read embedded metadata: files by path, and assets through a
                    // descriptor opened here, prefixed by the list's folder when it is set.
                    // Example: folder music and uri a.mp3 open music/a.mp3.
                    if (! item.isAsset()) {
                        FileMetadataTask task = new FileMetadataTask(trackInfoListener);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        AssetMetadataTask task = new AssetMetadataTask(trackInfoListener);
                        metadataTask = task;
                        try {
                            String assetName = item.uri;
                            if (playlist != null && playlist.folder != null && ! "".equals(playlist.folder)) {
                                assetName = playlist.folder + "/" + assetName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587946_activity_title);
    }

    /**
     * Receiver for changes in playback state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Ignores every broadcast while the service plays another list, so that playback never
         * moves this player bar. A state change updates the buttons, seek bar, blinking and title,
         * then redraws the list rows.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (! isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev798759.app1026934.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.STATE");

                // valueOf throws for a name that is not a PlaybackState, and for a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop, the title is cleared unless it is already empty or shows the
                        // no-track text.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        // Preparing shows the new track's text and the pause button at once, with
                        // the position reset to 0:00.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows are redrawn after every state change so each row can show the current
                // track's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev798759.app1026934.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev798759.app1026934.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev798759.app1026934.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; real text is blanked while stopped if
                // the title already shows something other than no-track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev798759.app1026934.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Receiver for updating playlist when background thread load/save is complete.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Receives finished list loads and expansions from the manager. A load or expansion adopts
         * the manager's current list with the stored modes, syncs it into the service, refreshes
         * the adapter and indicators; a load also saves the list and redraws the player, and a
         * missing saved list starts an expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncService is decided before the list is replaced: the service is updated only
                // if it has no list or already holds the same one.
                boolean syncService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio587946_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hands the loaded list back to the manager with a SAVE request, so the file
                    // keeps the applied modes.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from its sources.
                expandPlaylist();
            } else if ("com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSameAs(playlist))) {
                    syncService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio587946_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh wheel stops whether or not a list arrived.
                hideRefreshProgress();
            } else if ("com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Saving and loading errors end here with no further action; an expansion error
                // stops the refresh wheel. valueOf throws for a status name that is not a
                // PlaylistStatus.
                String statusName = intent.getStringExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // When the service holds a different instance of the same list, the loaded list's current
        // index is moved to the service's current item, found by item and then by uri, and the
        // loaded list takes the service's playback state. A service list with other content is
        // left untouched.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.validate();
                // Both callers assign playlist before calling, so here it is the same object as
                // loadedPlaylist.
                if (! servicePlaylist.isIdenticalTo(playlist)) {
                    if (! servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int trackNum = servicePlaylist.getCurrentIndex();
                    // The service list's own index counts only when its item there is the track
                    // the service really plays. Example: the service plays X, its list has Y at
                    // its index, and X sits at 2 in the loaded list, so index 2 is chosen.
                    if (trackNum == -1 ||
                            ! AudioItem.areSame(servicePlaylist.getItem(trackNum), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackNum = loadedPlaylist.indexOf(audioItem);
                            if (trackNum == -1) {
                                trackNum = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackNum = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own index as it was.
                    if (loadedPlaylist.isValidIndex(trackNum)) {
                        loadedPlaylist.setCurrentIndex(trackNum);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // A service with no list at all simply receives the loaded list.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True when the bound service holds a list the same as this screen's; the receivers, buttons
     * and player bar updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reconciles the cache records of the list's tracks off the main thread. Pinned and downloaded
     * records follow whether the cached file exists, queued tracks download when auto-download is
     * on, and play states follow the service. It returns whether any record changed, so the rows
     * are redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio587946 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the rows only when the task was not cancelled and a record changed.
            Boolean needUpdate = (Boolean) result;
            if (! isCancelled() && needUpdate && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;
            Playlist playlist = activity.playlist;

            // Without a list or a cache service nothing is checked and false is returned.
            if (playlist != null && activity.audioCacheService != null) {
                // With offline caching off, fileExists is false for every track, so pinned records
                // are unpinned and downloaded ones return to NONE.
                boolean syncOffline = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another list plays, the current-track checks compare each item with
                    // AudioItem.empty() instead.
                    AudioItem currentlyPlaying = playingOurPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean currentTrack = item.matches(currentlyPlaying);

                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A pinned record stays pinned only while its file exists; an unpinned
                            // downloaded record becomes pinned when its file exists and goes back
                            // to NONE when it does not.
                            if (cacheItem.pinned) {
                                boolean fileExists = syncOffline &&
                                        activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                if (! fileExists) {
                                    activity.audioCacheService.setPinned(url, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = syncOffline &&
                                        activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }

                            // status is taken from the record fetched at the top of this step.
                            CacheItem.CacheState status = cacheItem.state;

                            // Queued tracks download here only with auto-download on; a PLAYING or
                            // STREAMING record that is not this list's current track becomes
                            // STOPPED.
                            if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                    (!playingOurPlaylist || !currentTrack)) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }

                        // The current track's record becomes STREAMING, PLAYING or PAUSED from the
                        // service; when the service is neither playing nor paused, the record is
                        // left as it is.
                        if (playingOurPlaylist && currentTrack) {
                            CacheItem.CacheState newStatus;
                            if (activity.audioService.isPlaying()) {
                                newStatus = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setStatus(url, newStatus);
                            needUpdate = true;
                        }
                    }
                } else {
                    // Without a playback service only the file checks run; no play states change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                boolean fileExists = syncOffline &&
                                        activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                if (! fileExists) {
                                    activity.audioCacheService.setPinned(url, false);
                                    needUpdate = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = syncOffline &&
                                        activity.audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.filePath)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setPinned(url, true);
                                } else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(needUpdate);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the content ad into its layout again when the superclass signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata fetch, then drops pendingItem and the service reference before
     * the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Binds both services and registers the three local receivers, each guarded so it happens once
     * per start; onStop undoes all of it. The player bar is then drawn from whatever state is
     * already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested keeps a second bind from starting while the first connection is pending.
        if (!serviceBound && ! bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev798759.app1026934.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service; its connection merges this screen's cache file and syncs the
        // list with the cache. onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when null, since onStop unregisters it and sets it back to
        // null.
        if (receiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev798759.app1026934.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev798759.app1026934.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev798759.app1026934.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev798759.app1026934.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev798759.app1026934.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            receiver = new AudioServiceReceiver();

            if (receiver != null) {
                localBroadcastManager.registerReceiver(receiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev798759.app1026934.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Until the service connects, this draws the no-track state; onServiceConnected draws
        // again once it arrives.
        updatePlayerUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, cancels cache
     * syncing, unbinds both services and unregisters every receiver.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && ! Audio587946_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The cache service is unbound unconditionally, matching the unconditional bind in
        // onStart.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;

        // A pending bind is unbound too; unbinding clears both flags so that onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (receiver != null) {
            localBroadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again on the next start
        trackTitleView = null;
        seekBar = null;

        // The refresh wheel is hidden while the screen is stopped.
        hideRefreshProgress();
    }

    /**
     * For an expandable list it reads the manager's last status: EXPANDED starts a new expansion,
     * SAVED reloads the file with a one-day age limit, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio587946_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            // Code 50 is the one requestWriteSettingsPermission starts the settings screen with.
            // With the grant, the remembered action goes on to the storage permission step;
            // without it the pending request is dropped.
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the context menu groups, so each maps back to its ringtone
     * type. A denial does nothing, and in every case the pending request is cleared afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode,
                        permissions, grantResults);
                break;
            }
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the instance is retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list's scroll position and current track whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Second permission step, for WRITE_EXTERNAL_STORAGE. With it granted, the ringtone type for
     * the group is set at once; otherwise a rationale dialog may come first, then the system
     * request, whose answer arrives in onRequestPermissionsResult under the same code.
     */
    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        // Stored before any dialog so the answer can find the action and the track again.
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio587946.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Group 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other
            // code sets nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * First permission step on API 23 and up: after the user agrees, it opens the system screen
     * that lets this package write settings, and the return is handled in onActivityResult with
     * code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev798759.app1026934"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 writing settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Sends the track to SetRingtoneService with the list folder and the ringtone type, after
     * these checks in order: external storage mounted, a list present, a valid row, not a live
     * stream, and telephony for a ringtone. Each failed check shows its own message.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (! hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resid;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resid);
    }

    /**
     * Also clears startProgressWhenReady, so the next menu creation does not bring the wheel back.
     */
    private void hideRefreshProgress() {
        // Stop the progress wheel of the refresh action
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows the wheel now when the menu item exists; otherwise it records the request for
     * onCreateOptionsMenu.
     */
    void updateRefreshMenuItem() {
        // Show progress wheel while asynchronously refreshing
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards. A list built with only the path, policy, modes and id is placed in the manager
     * first, and the refresh wheel runs until PLAYLIST_EXPANDED or an error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio587946_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio587946/playlist_1026934_798759_587946";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();

        Audio587946_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587946_track_files);
        intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587946_track_titles);
        intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587946_track_descriptions);
        intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587946_track_types);
        intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME", "Audio587946_playlist.json");
        intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenuItem();
    }

    /**
     * Asks the manager to load the saved list file with the age limit in milliseconds; the outcome
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
                "com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.action.LOAD",
                null, this, Audio587946_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME", "Audio587946_playlist.json");
        intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * The screen's list is set on the manager before the SAVE intent starts, and that is the list
     * the SAVE request refers to.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev798759.app1026934.Audio587946.PlaylistManager.action.SAVE",
                null, this, Audio587946_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME", "Audio587946_playlist.json");

        Audio587946_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores in this activity's preferences the first fully visible row (0 when none is), plus the
     * list's playback state name and current index; refreshPlaylistAdapter reads listIndex back.
     */
    void savePlaylistState() {
        if (layoutManager != null) {
            int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == -1)
                firstPosition = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes the values synchronously on the calling thread.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or points it at the current list, scrolls back to the saved
     * row, then plays a pending track if the service is free: either stopped, or paused on another
     * list.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587946));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Example: a service paused on this same list gets no auto-play, so that paused
                // session is kept; paused on another list, the pending track plays.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playingOurPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && ! playingOurPlaylist)) {
                    playTrack(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.mivorio.dev798759.app1026934.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, or SEQUENTIAL when none is stored; the list and service fallbacks
     * apply only when no preferences object is available. valueOf throws for a stored name that is
     * not a ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.ShuffleMode playlistMode = preferences == null ? null :
                Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Returns the stored mode, or OFF when none is stored; the list and service fallbacks apply
     * only when no preferences object is available. valueOf throws for a stored name that is not a
     * RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAppPreferences();
        Playlist.RepeatMode repeatMode = preferences == null ? null :
                Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(text)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Selects the index in the screen's list. If the adapter has that row and the service is
     * known, the list is installed in the service and a play intent for the index is sent; without
     * a live connection it also binds with the play intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // A known but unbound service happens after onServiceDisconnected, which keeps the old
            // reference.
            if (! serviceBound) {
                bindRequested = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Handles the player bar. Play installs this list in the service and plays its current index,
     * or 0 without a list. Previous and next go to the service only while it plays this list,
     * otherwise they only move the list's selection. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // A list with no selection sends its current index, -1, unchanged.
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the stored modes each time the menu
     * opens; OFF and any other repeat mode check the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = subMenu.findItem(checkedItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Applies the mode to the service and the screen's list, redraws the indicator, stores the
     * mode under REPEAT_MODE and shows the toast when one is given; menu calls pass null and show
     * none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on both lists. Turning shuffle on reshuffles the screen's list, and the
     * service's list only when its order differs from the screen's; the mode is then stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? ! servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Looks up the time view lazily and caches it; the blinker and stopBlinking act only after
     * this has run.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Stops the blinker and leaves the time visible; does nothing until the time view is known.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws the player bar from the service. For this list it enables seeking, sets the maximum
     * to the duration, shows both times, polls progress while playing, and attaches a listener
     * that seeks on user drags. Otherwise it resets to 0:00, the no-track title and the play
     * button.
     */
    private void updatePlayerUi()
    {
        // Looked up on every call, since onStop sets it to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached yet,
                    // or the title is empty or the no-track text, so an error message stays in
                    // place.
                    if (trackTitleView == null ||
                            (statusText == null ||
                                    statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();

                    String curTime = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        curTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(curTime);

                    int duration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from the poller are ignored;
                        // while another list plays, only the time label follows the drag.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sequential resets the icon and uses the inactive colour; shuffle keeps the icon and uses the
     * accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive colour; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both ending in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows exactly one of play and pause: pause only when playing and the service holds this
     * list.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With -1 the accent comes from the toolbar theme's foreground, and stays unchanged when the
     * theme attribute resolves to 0; any other value becomes the accent. The inactive colour is
     * then derived from the theme and accent, buttons, title and times are tinted with the accent,
     * and the shuffle and repeat indicators with the inactive colour.
     */
    private void applyToolbarColors(int appBarColor) {
        if (appBarColor == -1) {
            int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                appBarColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainTheme(this, themeResId));
                accentColor = appBarColor;
            }
        } else {
            accentColor = appBarColor;
        }

        inactiveColor = accentColor;
        int themeResId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, themeResId), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(accentColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView durationView = (TextView) findViewById(R.id.time_total);
        if (durationView != null) {
            durationView.setTextColor(accentColor);
        }
    }

    /**
     * A background colour other than -1 paints the controls bar; the foreground then recolours the
     * controls, and -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    /**
     * Parent screen class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Null or empty text is ignored; otherwise the single toast is reused with the new text.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }
}
