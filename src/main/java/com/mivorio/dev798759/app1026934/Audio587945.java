/*
 * An Android screen that plays a list of audio tracks and offers controls for play, pause,
 * previous, next, shuffle, repeat and seeking, plus per-track actions for playing, caching,
 * showing track info, sharing, and setting a track as ringtone, notification or alarm sound. The
 * list is either built directly from resource arrays or, when expandable, loaded or expanded by a
 * playlist manager service that answers with local broadcasts. The receiver for those broadcasts
 * merges the saved shuffle and repeat modes into the list and hands it to the bound audio service.
 * onStart binds the audio and cache services and registers three local receivers, and onStop
 * undoes each of these. Playback commands go to the audio service as started intents, and its
 * state, position and text come back as broadcasts that drive the controls. A background task
 * reconciles each track's cache record with the files on disk and with the player's current track.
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
import android.support.v7.app.AlertDialog;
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
 * Acts as click listener for the player buttons and as the adapter's item-click and context-menu
 * callback; refreshAdapter passes this one object for all three roles when it creates the
 * PlaylistAdapter.
 */
public class Audio587945 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean flagEnabled = true;

    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate replaces it with the app's accent color, and it is later
     * passed to AppInfo.getName when a share message needs the app name.
     */
    int defaultColor = -1;
    /**
     * Both fields are -1 while no permission request is pending. They are set together by
     * requestWriteSettingsPermission or ensureStoragePermission and cleared together on denial,
     * cancel or result, so a pending request is only resumed when both are set. The type holds a
     * MENU_GROUP_SET_AS_* value.
     */
    private int permissionRequestType = -1;
    private int permissionRequestTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the shown
     * one instead of queuing another toast.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors overwrites them. accentColor colors active controls
     * and text, tintColor colors inactive shuffle and repeat indicators.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;

    /**
     * audioService is set in onServiceConnected. serviceBound is true once the connection arrived;
     * serviceBinding is true from the bindService call until onStop, so onStart does not bind a
     * second time while a bind is still in flight.
     */
    private AudioService audioService;
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Set when the cache connection arrives; many actions fall back to sending intents to
     * AudioCacheService while it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi pendingRequest;

    /**
     * Each receiver is non-null only while registered with the local broadcast manager, between
     * onStart and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Gate which entries onCreateItemContextMenu adds and which of them onContextItemSelected acts
     * on; shareButtonEnabled decides whether the toolbar share action is kept.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;

    /**
     * Receives the local broadcasts the ringtone service sends after an attempt, for the two
     * actions registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev798759.app1026934.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * From API 23 the system-settings write grant is a special permission that must be checked
     * with Settings.System.canWrite; below that it is granted with the manifest, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending type and track, then asks the user to confirm. On OK the system's
     * write-settings page opens and its return reaches onActivityResult under WRITE_SETTINGS,
     * which continues with ensureStoragePermission. Any other button or a cancel clears the
     * pending pair so a later return cannot act on a stale request.
     */
    private void requestWriteSettingsPermission(final int type,
                                                final int trackNumber) {
        permissionRequestType = type;
        permissionRequestTrack = trackNumber;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI opens the write-settings page for this one app
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.mivorio.dev798759.app1026934"));
                                // WRITE_SETTINGS (50) differs from the group ids 1 to 3 that serve
                                // as runtime-permission request codes, so the two kinds of results
                                // cannot be confused.
                                startActivityForResult(intent, WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * Runs the cache reconciliation off the main thread. The activity field must be assigned
     * before execute, since doInBackground reads every input through it. The result is a Boolean
     * telling onPostExecute whether any cache record was changed and the list must redraw.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audio587945 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updated = false;
            // Without a list or a bound cache service nothing is checked and false is returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {

                // Both policies are read once per run, so a policy change during the loop takes
                // effect on the next run.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean cacheQueuedTracks = CachePolicy.isAutoDownloadEnabled();

                // With the player bound, playing states are reconciled too; without it, only the
                // pinned and downloaded checks in the second loop are made.
                if (activity.audioService != null) {

                    // When the service plays another list, an empty item stands in for the playing
                    // one, and isTrackPlaying is computed against it for each track.
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThisList
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = activity.playlist.size();
                    // isCancelled is checked before each track, so onStop's cancel ends the loop
                    // at the next track instead of finishing the whole list.
                    for (int track = 0; (track < trackCount) && !isCancelled(); ++track) {

                        final AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {

                            final String uri = item.uri;
                            boolean isTrackPlaying = item.matches(playingItem);

                            // Tracks without a cache record are skipped here; only the
                            // playing-state update below can still apply to them.
                            if (activity.audioCacheService.isTracked(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A pinned record stays pinned only while caching is enabled and
                                // its file exists. Example: a pinned track whose file was deleted
                                // gets setPinned(false) and marks the run as updated.
                                if (cacheItem.pinned) {

                                    boolean cacheEnabledAndFileExists = (cacheEnabled
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)
                                            && new File(activity.audioCacheService.getFilePath(
                                                            cacheItem.filePath)).exists());
                                    if (!cacheEnabledAndFileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {

                                    // A downloaded but unpinned record is pinned when its file
                                    // exists, else reset to NONE; either way the run counts as
                                    // updated, so the row redraws.
                                    boolean cacheEnabledAndFileExists = (cacheEnabled
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)
                                            && new File(activity.audioCacheService.getFilePath(
                                                    cacheItem.filePath)).exists());
                                    if (cacheEnabledAndFileExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;

                                }

                                // The state is read from the cacheItem fetched above, before the
                                // pinned and status changes made just before.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued track starts downloading, but
                                // only if it can be downloaded and is not a live stream.
                                if (cacheQueuedTracks
                                        && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()
                                            && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                            || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!playingThisList
                                            || (!isTrackPlaying))) {
                                    // A record still marked playing or streaming whose track is
                                    // not the one playing in this list is set to STOPPED. Example:
                                    // track 2 marked STREAMING while the service plays track 5 of
                                    // this list becomes STOPPED.
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }

                            }

                            // The track the service is on in this list takes its record from the
                            // live player: STREAMING or PLAYING while playing, PAUSED while
                            // paused; in any other player state the record is left as it is.
                            if (playingThisList && isTrackPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setStatus(uri,
                                            activity.audioService.isStreaming()
                                                    ? CacheItem.CacheState.STREAMING
                                                    : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }

                } else {

                    // Same pinned and downloaded checks as above, without any playing-state
                    // handling since no player is bound.
                    final int trackCount = activity.playlist.size();

                    for (int track = 0; (track < trackCount) && !isCancelled(); ++track) {

                        final AudioItem item = activity.playlist.getItem(track);
                        if (item != null) {

                            final String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {

                                    boolean cacheEnabledAndFileExists = (cacheEnabled
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)
                                            && new File(activity.audioCacheService.getFilePath(
                                                    cacheItem.filePath)).exists());
                                    if (!cacheEnabledAndFileExists) {
                                        activity.audioCacheService.setPinned(uri, false);
                                        updated = true;
                                    }

                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {

                                    boolean cacheEnabledAndFileExists = (cacheEnabled
                                            && (activity.audioCacheService != null)
                                            && (cacheItem.filePath != null)
                                            && (cacheItem.filePath.length() > 0)
                                            && new File(activity.audioCacheService.getFilePath(
                                                    cacheItem.filePath)).exists());
                                    if (cacheEnabledAndFileExists) {
                                        activity.audioCacheService.setPinned(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;

                                }

                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after the background work; the adapter is redrawn only for an
         * uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    /**
     * The last task started; onStop cancels it and drops the reference.
     */
    private CacheUpdateTask cacheUpdateTask;

    /**
     * Brings the cache records of the list's tracks into line with the files and the player, once
     * both the cache service and the list are there: an expandable list can arrive after the cache
     * service connected.
     */
    private void startCacheUpdate() {
        if ((audioCacheService != null) && (playlist != null)) {
            // A fresh task is made on each call because an AsyncTask can be executed only once; an
            // earlier task is not cancelled here, only no longer referenced.
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = this;
            cacheUpdateTask.execute();
        }
    }

    /**
     * Null or empty messages are ignored; the first real message creates the shared Toast, later
     * ones change its text and show it again.
     */
    private void showToast(String msg) {
        if (msg != null) {
            if (msg.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msg);
                    toast.show();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the maximum age in
     * milliseconds. Its answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * second leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.action.LOAD", null, this,
                                        Audio587945_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME", "Audio587945_playlist.json");
        loadIntent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Contents of the track info dialog. showTrackInfo fills them, onPrepareDialog displays them,
     * and onSaveInstanceState and onCreate carry them across recreation so the dialog can be
     * rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog and kept for onPrepareDialog, which fills its sections.
     */
    private View trackInfoView;

    /**
     * Completes a track-info fetch. The pending task and item are cleared first, so a later cancel
     * of the progress dialog finds nothing to cancel. The dialog work is posted to uiHandler so it
     * runs on the main thread whatever thread the result arrives on. Example: a live stream whose
     * result has song title "Tune" gets item title, two line separators, then "Tune" as its title,
     * plus the status lines.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        pendingTask = null;
        gettingTrackInfo = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog shown while fetching is removed before the info dialog
                    // replaces it.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastInfo = "";
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";

                    // Stream metadata is added only for a real result. empty() is the marker
                    // for no metadata, and the title then stays the item's title alone.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        final StringBuilder infoBuilder = new StringBuilder();
                        final String lineEnd = System.getProperty(
                                "line.separator");


                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title
                                    + lineEnd
                                    + lineEnd
                                    + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // An online of 0 is shown as offline. Any other value is shown as
                        // online. Only a live stream has a server status; a file's result holds
                        // its embedded title alone.
                        if (item.type.isLiveStream()) {
                            infoBuilder.append(getString((result.online == 0)
                                    ? R.string.metadata_status_offline
                                    : R.string.metadata_status_online))
                                    .append(lineEnd)
                                    .append(getString(R.string.metadata_current_listeners, result.currentListeners,
                                            result.uniqueListeners))
                                    .append(lineEnd)
                                    .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                    .append(lineEnd)
                                    .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                    .append(lineEnd)
                                    .append(getString(R.string.metadata_bitrate, result.bitrate));
                        }

                        // Stays empty for a file's result, since only live streams append status
                        // lines.
                        shoutcastInfo = infoBuilder.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = item.description;

                    // A fresh result always opens scrolled to the top; only a restored dialog uses
                    // a saved scroll offset.
                    trackInfoScrollY = 0;

                    // onPrepareDialog fills the dialog only while this flag is set.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * gettingTrackInfo is the item whose info is being fetched and is also saved in the bundle;
     * pendingTask is kept so the progress dialog's cancel or onDestroy can stop it; lastBadHtml is
     * the last stream URL that gave no usable result and is volatile so a write from another
     * thread is seen.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;

    /**
     * True only for a non-null URL that differs from the last one that failed, so a failing stream
     * is not queried again right away.
     */
    private boolean isNewBadHtml(String testUrl) {
        return((testUrl != null) && (!testUrl.equals(lastBadHtml)));
    }

    /**
     * autoPlayTrack comes from the starting intent's "AutoPlayTrack" extra, -1 meaning none, and
     * is consumed once by refreshAdapter or the player connection. configChanging is set in
     * onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressPending records that refresh progress was asked for before the menu item
     * existed. needRefreshAction decides whether the refresh menu item is kept. playlistExpandable
     * selects the service-based load path. All three survive recreation through the bundle.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private boolean playlistExpandable;

    private Playlist playlist;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Each run flips the current-time view's visibility, giving a blink while playback is paused;
     * stopTitleBlink stops it and leaves the view visible.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = !titleBlinkOn;
                    }
                }
            });

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean titleBlinkOn = false;

    /**
     * Intercepts all audio service broadcasts
     * from the local broadcast manager
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another list are ignored so this screen's controls are not changed
            // by playback started elsewhere.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev798759.app1026934.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.mivorio.dev798759.app1026934.extra.STATE");
                // valueOf needs the exact constant name; a missing or unknown name throws here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // While preparing, the pause button is shown at once and position and time
                    // reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // The seek bar reference is nulled in onStop and by updatePlayerUi's
                        // lookups, so it is found again before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared unless it already shows the no-track text.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // A pause leaves the play button visible and starts the blinking time display.
                    case Paused :
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows redraw on every state change so their per-track indicators follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev798759.app1026934.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and current time follow the position the service reports.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.mivorio.dev798759.app1026934.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }

            } else if ("com.mivorio.dev798759.app1026934.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track text. While the service is stopped and the title
                // shows something other than the no-track text, the new text is replaced by an
                // empty string instead.
                String newTextMessage = intent.getStringExtra(
                        "com.mivorio.dev798759.app1026934.extra.NOW_PLAYING_TEXT");
                if ((newTextMessage == null)
                        || (newTextMessage.length() == 0)) {
                    newTextMessage = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        && ((statusText != null)
                            && (!statusText.equals(getString(R.string.no_track))))) {
                    newTextMessage = "";
                }
                setTrackTitle(newTextMessage);

            } else if ("com.mivorio.dev798759.app1026934.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev798759.app1026934.broadcast.ERROR".equals(action)) {
                // Error messages take the title slot; a broadcast without a message changes
                // nothing.
                final String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev798759.app1026934.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * A toolbarColor of -1 means no color is given: the foreground color of the toolbar theme
     * becomes the accent if the theme attribute resolves, else the accent keeps its previous
     * value. The tint is derived from the theme and the accent when the theme resolves, and equals
     * the accent otherwise. onCreate passes -1, and onToolbarSwatchReady passes the swatch's text
     * color.
     */
    private void applyThemeColors(int toolbarColor) {
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        int foundColor = toolbarColor;
        if (foundColor == -1) {
            if (themeId != 0) {
                foundColor = ThemeAttrs.getForegroundColor(
                        ThemeAttrs.obtainTheme(this, themeId));
                accentColor = foundColor;
            }
        } else {
            accentColor = foundColor;
        }

        tintColor = accentColor;
        themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            foundColor = ThemeAttrs.getInactiveColor(
                    ThemeAttrs.obtainTheme(this, themeId), accentColor);
            tintColor = foundColor;
        }

        // Player buttons, title and times take the accent color; the shuffle and repeat indicators
        // take the tint, and updateShuffleIcon and updateRepeatIcon switch them to the accent when
        // a mode is on.
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }

        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffleIndicator
                = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView repeatIndicator
                = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Sets a playlist item as a ringtone, notification sound, or alarm sound.
     * The type of sound is specified by the {@link android.media.RingtoneManager} class.
     *
     * @param index The item's index in the playlist.
     * @param type The sound type.
     */
    private void setRingtoneFromItem(final int index, final int type) {

        // Checks run cheapest first, each showing a toast and returning, so the service is only
        // started for a valid, settable item.
        final String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // An out-of-range index yields null instead of throwing, and is reported the same way as a
        // missing item.
        AudioItem item = playlist.isValidIndex(index)
                ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // A live stream has no file that could become a sound, so it is refused.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Only a ringtone needs telephony; notification and alarm sounds are allowed on devices
        // without a phone.
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // The service receives the item, the list's folder and the sound type; its outcome comes
        // back as RINGTONE_SET or ERROR broadcasts to SetRingtoneReceiver.
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);

    }

    /**
     * Last text given to setTrackTitle; compared against the no-track text in several places and
     * saved in the bundle.
     */
    private String statusText;

    /**
     * The view is looked up lazily because onStop and playTrack null the cached reference.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView
                    = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getTypeLabel(final int ringtoneType) {
        String typeStr = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeStr;
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the list held before the loaded one replaces it; a service with
                // no list also counts as playing this list.
                boolean playingThisList = false;
                if ((audioService != null)
                    && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisList = true;
                }

                // The modes saved in preferences override whatever the loaded file holds.
                Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getSavedShuffleMode();

                Playlist loadedList = Audio587945_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {

                    // Merge the loaded list with the modes
                    // restored from shared preferences
                    playlist = loadedList;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    // The service's current track and state are carried into the new list first,
                    // then the adapter is given the list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // The merged list, with the restored modes, is written back through the
                    // manager.
                    savePlaylist();

                    // When the service was on this list or had none, the new list object is handed
                    // to it again and its start index reset.
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();
                    // A paused player on this list starts the blinking time display at once,
                    // matching what the state broadcast would do.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }

                }

            } else if ("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When nothing could be loaded, the list is expanded from resources instead.
                expandPlaylist();

            } else if ("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingThisList = false;
                if ((audioService != null)
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist))) {
                    playingThisList = true;
                }

                Playlist.RepeatMode newRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode newShuffleMode = getSavedShuffleMode();

                Playlist loadedList = Audio587945_PlaylistManager.getLastPlaylist();
                if (loadedList != null) {

                    // Merge the loaded list with the modes
                    // restored from shared preferences
                    playlist = loadedList;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh progress stops after expansion, whether or not a list was returned.
                hideRefreshAction();

            } else if ("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName
                        = intent.getStringExtra(
                        "com.mivorio.dev798759.app1026934.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING has an effect: it stops the refresh progress so the
                // indicator does not spin forever.
                PlaylistStatus playlistStatus
                        = statusName != null
                        ? PlaylistStatus.valueOf(statusName) : null;
                if (playlistStatus != null) {
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }

            }
        }

    }

    /**
     * Carries the playing track and player state of the service's list over
     * to the new list and hands the new list to the service.
     */
    private void syncServicePlaylist(final Playlist newList) {
        // Does nothing without a bound service or a list.
        if ((audioService == null) || (newList == null)) {
            return;
        }
        final Playlist oldList = audioService.getPlaylist();
        if (oldList != null) {
            Playlist.validate();
            // The field playlist is compared here; both callers set it to newList beforehand. A
            // different old list that is not the same list leaves the service untouched and
            // returns without handing over newList.
            if (!oldList.isIdenticalTo(playlist)) {
                if (!oldList.isSameAs(newList)) {
                    return;
                }

                // The old current index is kept if it points at the service's current item.
                // Otherwise the item is searched in the new list by indexOf, then by URI. Example:
                // the old index is -1 while an item with URI U plays; U found at 4 in the new list
                // gives index 4.
                int oldPlaying = oldList.getCurrentIndex();
                if (oldPlaying == -1
                        || !AudioItem.areSame(oldList.getItem(oldPlaying), audioService.getCurrentItem())) {
                    AudioItem current
                            = audioService.getCurrentItem();
                    if (current != null) {
                        oldPlaying = newList.indexOf(current);
                        if (oldPlaying == -1) {
                            oldPlaying
                                    = newList.indexOfUri(
                                    current.uri);
                        }
                    } else {
                        oldPlaying = -1;
                    }
                }

                // Only a valid index is applied; -1 leaves the new list's own current index as it
                // was.
                if (newList.isValidIndex(oldPlaying)) {
                    newList.setCurrentIndex(oldPlaying);
                }
            }
            // The new list takes the player's state so its rows show the right indicator.
            newList.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newList);
        audioService.startIndex = 0;
    }

    /**
     * Creates the adapter the first time, with this activity in all three listener roles, or swaps
     * in the new list; then starts the cache sync and restores the scroll position that
     * savePlaybackState stored under "listIndex".
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio587945));
        } else {
            final PlaylistAdapter adapter
                    = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheUpdate();

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a list and a bound service; without them the request stays pending
        // for the player connection.
        if ((playlist == null) || (audioService == null)) {
            return;
        }

        // Auto-play does not interrupt active playback: it starts only when the service is
        // stopped, or paused on another list. The requested track is consumed either way, so it
        // plays at most once.
        if (autoPlayTrack >= 0) {

            final boolean playingThisList
                    = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playingThisList)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!autoPlayFirst) {
                return;
            }
            final boolean playingThisList
                    = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !playingThisList)) {
                playTrack(0);
            }
        }
        autoPlayFirst = false;
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // The binder carries a reference to the service; audioService may be null if that
            // reference is gone.
            audioService = (AudioService)binder.serviceRef.get();

            serviceBound = true;

            updatePlayerUi();

            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // When the service already holds a non-empty list that is the same list, this screen
            // adopts the service's object so index and state follow the player. A service with no
            // or an empty list is given this screen's list. A non-empty different list is left as
            // it is.
            if ((playlist != null) && (audioService != null)) {
                final Playlist existingList = audioService.getPlaylist();
                if (existingList != null && (existingList.size() != 0)) {
                    if (playlist.isSameAs(existingList)) {
                        playlist = existingList;

                        audioService.startIndex
                                = 0;

                        audioService.setAutoResume(false);

                        final PlaylistAdapter adapter
                                = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(
                                    existingList);
                        }
                    }
                } else {

                    audioService.setPlaylist(
                            playlist);

                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }

                // A requested track wins over playing the first track; both flags are cleared so
                // auto-play happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // Update shuffle and repeat icons
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder) service;
            // The cache service is pointed at one cache file name and then given this screen's
            // file to merge, before the sync task reads any records.
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio587945_cache.dat");
            startCacheUpdate();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending request belongs to the lost connection and is dropped.
            pendingRequest = null;
        }

    };

    /**
     * The list is placed in the manager's static slot before the SAVE intent is started, so the
     * service has the list when it handles the intent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.action.SAVE", null,
                                                                this, Audio587945_PlaylistManager.class);
        saveIntent
                .putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME",
                        "Audio587945_playlist.json");
        Audio587945_PlaylistManager
                .setLastPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Updates the seek bar and time once, then reschedules itself 1000 ms later while the service
     * is playing; once playback stops, the chain ends. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        }

    };

    /**
     * Needs the time view as well as the blinker; the view is made visible because the blinker may
     * have stopped with it hidden.
     */
    void stopTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as an item without an adapter position, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Each entry carries the track position as its item id and the action as its group id;
     * onContextItemSelected decodes both. Track info is offered only for a real item, and the
     * ringtone entry only on devices with telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_SHOW_TRACK_INFO, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_SET_AS_RINGTONE, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_GROUP_SET_AS_NOTIFICATION_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_GROUP_SET_AS_ALARM_SOUND, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }

    }

    private boolean hasTelephony() {
        final TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
        // none.
        return ((telephonyManager == null)
                || (telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE));
    }

    // The ringtone, notification and alarm group ids also serve as permission request codes.
    private static final int MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_SHOW_TRACK_INFO = 6;
    /**
     * Matched as group ids in onContextItemSelected; their values 11 to 19 differ from the
     * MENU_GROUP values 1 to 6, so the switch cases cannot clash.
     */
    private static final int MENU_ITEM_PLAY_AFTER_CACHING = 11;
    private static final int MENU_ITEM_CACHE = 12;
    private static final int MENU_ITEM_CANCEL_CACHE = 13;
    private static final int MENU_ITEM_PLAY_FROM_CACHE = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE_FROM_CACHE = 16;
    private static final int MENU_ITEM_STOP_FROM_CACHE = 17;
    private static final int MENU_ITEM_SKIP_TO_START_FROM_CACHE = 18;
    private static final int MENU_ITEM_UNCACHE = 19;

    /**
     * Managed-dialog ids: 2 for the info dialog, 3 for the progress dialog shown while fetching.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = DIALOG_TRACK_INFO + 1;



    @Override
    public void onClick(View v) {

        if (v == null) {
            return;
        }

        final int viewId = v.getId();
        if (viewId == R.id.play) {

            // Play hands this screen's list to the service and starts the list's current track, or
            // track 0 without a list, with player type 0.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                                                                            audioService.getClass());
                playIntent.putExtra(
                        "com.mivorio.dev798759.app1026934.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(
                        "com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE",
                        0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                                                            audioService.getClass());
                startService(pauseIntent);
            }

        } else if (viewId == R.id.stop) {

            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                                                            audioService.getClass());
                startService(stopIntent);
            }

        } else if (viewId == R.id.prev) {

            // When the service plays this list, the service moves to the previous track; otherwise
            // only the list's current index moves and the rows redraw, without starting playback.
            // Next behaves the same way.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                                                                            audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

        } else if (viewId == R.id.next) {

            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                                                                            audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.advance(
                            Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG)
                            .show();
                }
            }

        } else if (viewId == R.id.indicator_shuffle) {

            // Shuffle toggles from the saved mode, not the list's, and shows a toast naming the
            // new state.
            final Playlist.ShuffleMode mode = getSavedShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (viewId == R.id.indicator_repeat) {

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each
            // step.
            final Playlist.RepeatMode mode = getSavedRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

            }

        }

    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener button_OnClick,
                                   final DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder builder
                = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, button_OnClick)
                .setNegativeButton(android.R.string.cancel, button_OnClick)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean play) {
        // Exactly one of play and pause is visible: pause only when asked and the service plays
        // this list. Example: with the service playing another list, play(true) still shows the
        // play button.
        final boolean playing = play && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The saved name defaults to SEQUENTIAL; an unknown stored name makes valueOf throw. The list,
     * then the service, then SEQUENTIAL are used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as the shuffle mode, with OFF as the default under the "REPEAT_MODE" key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Any unknown mode falls through to the SEQUENTIAL look. SHUFFLE keeps the current drawable
     * and switches only the color to the accent.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton indicator
                = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * ONE_TRACK uses its own icon; OFF and ALL_TRACKS share the repeat icon and differ in color,
     * tint for OFF and accent for ALL_TRACKS.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    /**
     * Applies the mode to the service, the local list, the icon and the preferences, in that
     * order; commit writes synchronously, so the mode is saved before returning. The toast is
     * skipped for a null or empty message.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor
                    = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * Switching to SHUFFLE reorders the local list. The service's list is shuffled only when its
     * order differs from the local one, so a list already sharing that order is not shuffled
     * again; with no local list it is always shuffled. Switching to SEQUENTIAL only sets the mode
     * here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode,
                                final String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList
                = (audioService != null) ? audioService.getPlaylist() : null;
        if ((serviceList != null)) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceList.hasSameOrder(playlist)) {
                        serviceList.shuffle();
                    }
                } else {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor
                    = prefs.edit();
            if (editor != null) {
                editor.putString(
                        "PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }

    }

    /**
     * The list's current index is set even if nothing plays. Playback starts only when the adapter
     * has an item at that position and a service is bound. The same intent binds the service if it
     * is not bound yet, otherwise the controls refresh at once; the title view reference is
     * dropped so the next setTrackTitle looks it up again.
     */
    private void playTrack(final int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter
                = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null) {
            if ((audioService != null)) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoResume(false);

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this,
                                                        audioService.getClass());
                playIntent
                        .putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", position);

                startService(playIntent);

                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }

    }

    /**
     * True only when a service is bound, a list exists and the service holds the same list.
     */
    private boolean isPlayingThisPlaylist() {
        return((audioService != null)
                && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the list's state
     * and current track, in this activity's own preferences, which differ from the getPrefs file.
     * refreshAdapter reads "listIndex" back.
     */
    void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        int firstCompletelyVisiblePosition
                = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstCompletelyVisiblePosition == RecyclerView.NO_POSITION) {
            firstCompletelyVisiblePosition = 0;
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstCompletelyVisiblePosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int trackNumber = item.getItemId();

        // View.NO_ID is -1, which can never be a track position given out by
        // onCreateItemContextMenu.
        if (trackNumber == View.NO_ID) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Deletes through the bound cache service, or sends a DELETE intent to it when not
            // bound; the menu item counts as handled either way.
            case MENU_ITEM_UNCACHE:
                if (playlist != null) {
                    AudioItem audioItem
                            = playlist.getItem(trackNumber);
                    if ((audioItem != null) && (audioCacheService != null)) {
                        audioCacheService.deleteCachedFile(audioItem.uri);
                    } else if (audioItem != null) {
                        Intent deleteIntent
                                = new Intent(
                                "com.mivorio.dev798759.app1026934.AudioCache.action.DELETE", null, getApplicationContext(),
                                            AudioCacheService.class);
                        deleteIntent
                                .putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }

                }
                return true;

            case MENU_ITEM_PLAY_FROM_CACHE:
            case MENU_ITEM_PLAY:

                playTrack(
                        trackNumber);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause and stop act only when the chosen track is the current one of this list in the
            // service; otherwise nothing is sent.
            case MENU_ITEM_PAUSE_FROM_CACHE:
                if (audioService != null) {
                    if ((playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist()))) {
                        if (playlist.isCurrentIndex(trackNumber)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(
                                    audioService.getPauseAction(), null, this,
                                                                audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                }
                return true;

            case MENU_ITEM_STOP_FROM_CACHE:
                if (audioService != null) {
                    if ((playlist != null)
                            && (playlist.isSameAs(audioService.getPlaylist()))) {
                        if (playlist.isCurrentIndex(trackNumber)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(
                                    audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                }
                return true;

            // For the current track of the playing list the player seeks to 0 and the stored
            // progress is reset; for any other track only the stored progress is reset, which
            // needs the cache service.
            case MENU_ITEM_SKIP_TO_START_FROM_CACHE:
                boolean updated = false;
                if (audioService != null) {
                    if (playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(trackNumber)) {
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(
                                        playlist.getUri(trackNumber), 0);
                            }
                            updated = true;

                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(trackNumber), 0);
                            updated = true;
                        }
                    }
                }
                if (updated) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Both cases need a downloadable, non-live item. Play-after-caching wraps a PLAY
            // intent for the track, with the list id, manager prefix, title and a playlist-load
            // PendingIntent, into a PendingIntent handed to the download.
            case MENU_ITEM_CACHE:
            case MENU_ITEM_PLAY_AFTER_CACHING:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackNumber);
                    if ((audioItem != null) && audioItem.isDownloadable()
                            && (!audioItem.type.isLiveStream())) {
                        final boolean shouldPlay
                                = (item.getGroupId() == MENU_ITEM_PLAY_AFTER_CACHING);
                        if (shouldPlay) {
                            // Each PendingIntent gets a fresh request code from IdGenerator, since
                            // PendingIntents with equal intents and request codes are reused
                            // instead of created anew.
                            int playRequestCode = IdGenerator.next();
                            Playlist pendingList = playlist;
                            String pendingName = audioItem.title;
                            Intent pendingStartAudioServiceIntent = new Intent(
                                    "com.mivorio.dev798759.app1026934.audio.action.PLAY", null,
                                    this, AudioService.class);
                            pendingStartAudioServiceIntent.putExtra(
                                    "com.mivorio.dev798759.app1026934.extra.TRACK_INDEX",
                                    trackNumber);
                            pendingStartAudioServiceIntent.putExtra(
                                    "com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE",
                                    0);
                            if (pendingList != null) {
                                pendingStartAudioServiceIntent.putExtra(
                                        "com.mivorio.dev798759.app1026934.extra.PLAYLIST_ID",
                                        pendingList.id);
                            }
                            pendingStartAudioServiceIntent.putExtra(
                                    "com.mivorio.dev798759.app1026934.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio587945_PlaylistManager.getActionPrefix());
                            if ((pendingName != null)
                                    && (!pendingName.isEmpty())) {
                                pendingStartAudioServiceIntent.putExtra(
                                        "com.mivorio.dev798759.app1026934.extra.TITLE",
                                        pendingName);
                            }
                            Intent loadIntent
                                    = Audio587945_PlaylistManager.createLoadIntent(this,
                                                        "Audio587945_playlist.json");
                            PendingIntent pendingPlaylistLoadIntent
                                    = PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, 0);
                            pendingStartAudioServiceIntent.putExtra(
                                    "com.mivorio.dev798759.app1026934.extra.PLAYLIST_LOAD_INTENT",
                                    pendingPlaylistLoadIntent);
                            final PendingIntent playPendingIntent
                                    = PendingIntent.getService(this, playRequestCode,
                                    pendingStartAudioServiceIntent, 0);
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                                        false, true, playPendingIntent);
                                } else {
                                    final Intent startServiceIntent = new Intent(
                                            "com.mivorio.dev798759.app1026934.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    startServiceIntent.putExtra(
                                            "com.mivorio.dev798759.app1026934.extra.FROM_URI",
                                            audioItem.uri);
                                    startServiceIntent.putExtra(
                                            "com.mivorio.dev798759.app1026934.extra.AUTOPLAY", true);
                                    startServiceIntent.putExtra(
                                            "com.mivorio.dev798759.app1026934.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(startServiceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            } else {
                                final Intent startServiceIntent = new Intent(
                                        "com.mivorio.dev798759.app1026934.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                startServiceIntent.putExtra(
                                        "com.mivorio.dev798759.app1026934.extra.FROM_URI",
                                        audioItem.uri);
                                startServiceIntent.putExtra(
                                        "com.mivorio.dev798759.app1026934.extra.AUTOPLAY", false);
                                startService(startServiceIntent);
                            }
                        }
                    }
                }
                break;

            case MENU_ITEM_CANCEL_CACHE:
                if ((playlist != null) && (audioCacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case MENU_GROUP_SHOW_TRACK_INFO:

                if (playlist != null) {
                    AudioItem detailItem = playlist.getItem(trackNumber);
                    if (detailItem != null) {
                        gettingTrackInfo = detailItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // The outer case groups the four entries; the inner switch picks the action. An entry
            // whose enabling flag is off falls through to the final return true without acting.
            case MENU_GROUP_SHARE:
            case MENU_GROUP_SET_AS_ALARM_SOUND:
            case MENU_GROUP_SET_AS_RINGTONE:
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                switch (item.getGroupId()) {
                    case MENU_GROUP_SHARE:
                        if (shareMenuEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                final AudioItem audioItem
                                        = playlist.getItem(trackNumber);
                                if (audioItem != null) {
                                    final String trackName
                                            = buildTrackDescription(audioItem);
                                    final String message
                                            = (trackName.length() != 0)
                                            ? trackName
                                            : getString(R.string.listening_to,
                                                AppInfo.getName(this, defaultColor));

                                    shareIntent
                                            = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(
                                            Intent.EXTRA_TEXT,
                                            message);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                                return true;
                            }
                        }
                        break;

                    // Writing system settings is ensured first, then storage permission; both
                    // paths report the item as handled.
                    case MENU_GROUP_SET_AS_ALARM_SOUND:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(MENU_GROUP_SET_AS_ALARM_SOUND,
                                        trackNumber);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_SET_AS_ALARM_SOUND,
                                        trackNumber);
                            }
                            return true;
                        }
                        break;

                    case MENU_GROUP_SET_AS_RINGTONE:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(MENU_GROUP_SET_AS_RINGTONE,
                                        trackNumber);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_SET_AS_RINGTONE,
                                        trackNumber);
                            }
                            return true;
                        }
                        break;

                    case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                ensureStoragePermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND,
                                        trackNumber);
                            } else {
                                requestWriteSettingsPermission(MENU_GROUP_SET_AS_NOTIFICATION_SOUND,
                                        trackNumber);
                            }
                            return true;
                        }
                        break;

                    default:
                        break;
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share text: the title, then album, artist and year joined by ", " in parentheses,
     * then the URI for web URLs, all formatted into the listening_to string. Example: title
     * "Song", album "A", no artist, year "Y" gives "Song (A, Y)". Without a title the URI is used,
     * or an empty name when that is empty too.
     */
    private String buildTrackDescription(final AudioItem item) {
        final String name;
        if ((item != null)
                && (item.title != null)
                && (item.title.length() > 0)) {
            final StringBuilder buf = new StringBuilder();
            buf.append(item.title);

            final String album = item.album;
            final String artist = item.artist;
            final String shoutcastInfo = item.year;
            final boolean hasAlbum = ((album != null)
                    && (album.length() > 0));
            final boolean hasArtist = ((artist != null)
                    && (artist.length() > 0));
            final boolean hasShoutcastInfo = ((shoutcastInfo != null)
                    && (shoutcastInfo.length() > 0));

            if (hasAlbum || hasArtist || hasShoutcastInfo) {
                buf.append(" (");
                if (hasAlbum) {
                    buf.append(album);
                    if (hasArtist) {
                        buf.append(", ").append(artist);
                    }
                    if (hasShoutcastInfo) {
                        buf.append(", ").append(shoutcastInfo);
                    }
                } else if (hasArtist) {
                    buf.append(artist);
                    if (hasShoutcastInfo) {
                        buf.append(", ").append(shoutcastInfo);
                    }
                } else if (hasShoutcastInfo) {
                    buf.append(shoutcastInfo);
                }
                buf.append(")");
            }

            if (item.isWebUrl()) {
                if (buf.length() > 0) {
                    buf.append(" ");
                }
                buf.append(item.uri);
            }

            name = buf.toString();
        } else {
            String url = null;
            if ((item != null)
                    && (item.uri != null)
                    && (item.uri.length() > 0)) {
                url = item.uri;
            }
            name = (url != null) ? item.uri : "";
        }

        return getString(R.string.listening_to, name);
    }

    private final static int WRITE_SETTINGS = 50;

    /**
     * Stores the pending pair first. With storage permission already granted the sound is set at
     * once and the pair cleared. Otherwise the permission is requested with the type as request
     * code, after a rationale dialog when the system asks for one; the answer arrives in
     * onRequestPermissionsResult.
     */
    private void ensureStoragePermission(final int type,
                                         final int trackNumber) {
        permissionRequestType = type;
        permissionRequestTrack = trackNumber;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio587945.this,
                                            new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                            }, permissionRequestType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestType = -1;
                                    permissionRequestTrack = -1;
                                    break;
                            }
                        }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionRequestTrack = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch(type) {
                case MENU_GROUP_SET_AS_RINGTONE:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MENU_GROUP_SET_AS_ALARM_SOUND:
                    setRingtoneFromItem(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionRequestTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types; the track comes from the stored field. The
        // pending pair is cleared for every request code, including ones passed to super.
        switch (requestCode) {
            case MENU_GROUP_SET_AS_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case MENU_GROUP_SET_AS_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case MENU_GROUP_SET_AS_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // On return from the system settings page, the grant is checked again; if granted and a
        // request is still pending, it continues to the storage check, else the pair is cleared.
        if (requestCode == WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionRequestTrack != -1) {
                    ensureStoragePermission(permissionRequestType, permissionRequestTrack);
                }
            } else {
                permissionRequestType = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio587945_activity_title);

        // Swaps in the player controls layout; NO_ID leaves the inflated view with its own id. The
        // stub is hidden if inflation returns nothing.
        ViewStub player = (ViewStub) findViewById(R.id.music_controls);
        if (player != null) {
            player.setLayoutResource(R.layout.music_controls);
            player.setInflatedId(View.NO_ID);
            View inflated = player.inflate();
            if (inflated == null) {
                player.setVisibility(View.GONE);
            }
        }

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

        // The recycler view must exist in the layout; it is used without a null check here and
        // elsewhere.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppInfo.getAccentColor(this);
        }

        boolean showingInfo = false;
        // A non-null gettingTrackInfo means the fetch dialog was showing, which counts as showing
        // info for the load below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml
                    = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo
                    = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY
                    = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A missing extra leaves -1, meaning no track to auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(
                    "AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        // While the manager is already loading, no second load is started; expandability is
        // recomputed only on a fresh start, and refresh progress shows while expanding.
        if (Audio587945_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio587945_track_types, R.array.Audio587945_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio587945_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio587945_track_types, R.array.Audio587945_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; while an info dialog is being restored, 0 is passed
                // instead.
                long maxAge
                        = (!showingTrackInfo && !showingInfo)
                        ? 86400000L
                        : 0L;

                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built synchronously from the resource arrays,
                // with the saved modes and the class name as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio587945/playlist_1026934_798759_587945";
                Playlist.PlaylistBuilder loadedBuilder = builder
                        .fromResources(this,
                                R.array.Audio587945_track_files,
                                R.array.Audio587945_track_titles,
                                R.array.Audio587945_track_descriptions,
                                R.array.Audio587945_track_types);
                loadedBuilder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
                loadedBuilder.shuffleMode = getSavedShuffleMode();
                loadedBuilder.repeatMode = getSavedRepeatMode();
                loadedBuilder.id = getClass().getName();
                playlist = loadedBuilder.build();
                refreshAdapter();

            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 lets the toolbar theme pick the accent color until the toolbar swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio587945_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {

        switch (id) {

            case DIALOG_TRACK_INFO:

                // The info view is inflated once per dialog creation and kept in trackInfoView,
                // which onPrepareDialog fills each time the dialog is shown. OK and cancel both
                // clear showingTrackInfo.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the pending fetch and removes the dialog,
                // so showTrackInfo is not reached for that item.
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    gettingTrackInfo = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }

    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Filled on every show. Each section's heading, line and text are hidden when its value is
        // null or empty.
        if (id == DIALOG_TRACK_INFO) {
            if (!showingTrackInfo || (trackInfoView == null)) {
                return;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String titleStr = ((trackInfoTitle == null)
                        || (trackInfoTitle.length() == 0))
                        ? getString(R.string.track_has_no_title)
                        : trackInfoTitle;
                textView.setText(titleStr);
            }

            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // Scrolling is posted so it happens after layout, when the restored offset can
                    // be applied.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0,
                                                trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Live streams are queried with a Downloader unless their URL failed last time, in
            // which case an empty result is shown directly. Assets are opened from the list's
            // folder, other files go to FileMetadataTask. Without an item, the dialog is removed
            // and an error toast shown.
            final AudioItem item = gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    final String testUrl = item.uri;
                    if (isNewBadHtml(testUrl)) {
                        gettingTrackInfo = item;
                        final Downloader task
                                = new Downloader(new TrackInfoTask.Listener() {
                                    @Override
                                    public void onResult(DownloadResult result) {
                                        // A stream with no usable status is not queried again.
                                        if (result == null || result == DownloadResult.empty()) {
                                            lastBadHtml = testUrl;
                                        }
                                        showTrackInfo(item, result);
                                    }
                                });

                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    gettingTrackInfo = item;
                    final TrackInfoTask.Listener metadataCallback
                            = new TrackInfoTask.Listener() {
                                @Override
                                public void onResult(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };
                    if (item.isAsset()) {
                        final AssetMetadataTask task
                                = new AssetMetadataTask(metadataCallback);

                        pendingTask = task;

                        try {
                            String assetUri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" give "music/a.mp3"; a null
                            // or empty folder leaves the URI as is.
                            String assetFilePath = ((folder != null)
                                    && (!"".equals(folder)))
                                    ? (folder + "/" + assetUri)
                                    : assetUri;
                            AssetFileDescriptor descriptor
                                    = getAssets().openFd(assetFilePath);
                            task.execute(new AssetFileDescriptor[] { descriptor });

                        } catch (final IOException e) {
                            e.printStackTrace();

                            pendingTask = null;
                            gettingTrackInfo = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        Toast.makeText(Audio587945.this, getString(
                                                        R.string.error_getting_metadata, item.uri),
                                                        Toast.LENGTH_LONG)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        final FileMetadataTask task
                                = new FileMetadataTask(metadataCallback);

                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            Toast.makeText(Audio587945.this, getString(
                                            R.string.error_getting_metadata, ""),
                                            Toast.LENGTH_LONG)
                                    .show();
                        }
                    });
                }
            }

        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, the share action is always shown on the toolbar with its icon; otherwise
        // it is removed.
        if (shareButtonEnabled) {
            final MenuItem shareItem
                    = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(
                            R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists; a progress request made before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the radio entries that match the saved modes each time the menu opens.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu menuParent = item.getSubMenu();
            if (menuParent != null) {
                item = menuParent.findItem(
                        (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu menuParent = item.getSubMenu();
            if (menuParent != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int menuId = 0;
                switch(mode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                item = menuParent.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handledResult = false;

        final int itemId = item.getItemId();
        switch (itemId) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handledResult = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                    handledResult = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, null);
                    handledResult = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                    handledResult = true;
                }
                break;

            // The scroll position is saved before expanding so the rebuilt list can return to it.
            case R.id.refresh:

                savePlaybackState();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handledResult = true;
                break;

            case R.id.share:
                final StringBuilder buf = new StringBuilder();
                String trackName = "";

                // Uses the service's now-playing text and, for web URLs, the stream URI; without a
                // track, the list's current item description. An empty result falls back to the
                // app name.
                if ((audioService != null) && audioService.hasTrack()) {
                    final String nowPlaying
                            = audioService.getNowPlayingText();
                    if ((nowPlaying != null)
                            && (nowPlaying.length() > 0)
                            && !nowPlaying.equals(
                                getString(R.string.no_track))) {
                        buf.append(getString(R.string.listening_to, nowPlaying));
                    }
                    AudioItem streamItem
                            = audioService.getCurrentItem();
                    if ((streamItem != null) && streamItem.isWebUrl()) {
                        if (buf.length() > 0) {
                            buf.append(" ");
                        }
                        buf.append(streamItem.uri);
                    }

                    trackName = buf.toString();

                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            trackName = buildTrackDescription(
                                    playlist.getCurrentItem());
                        }
                    }
                }

                trackName = (trackName.length() != 0)
                        ? trackName
                        : getString(R.string.listening_to,
                            AppInfo.getName(this, defaultColor));

                Intent shareIntent
                        = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent
                        .putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);

                handledResult = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                                                        audioService.getClass());
                    startService(stopIntent);
                }
                handledResult = true;
                break;

            default:
                break;
        }

        if (!handledResult) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Seeds the manager's static slot with a list built without tracks but with path, id and saved
     * modes, then sends the resource array ids to expand. The manager saves after expanding and
     * answers with PLAYLIST_EXPANDED. Refresh progress is shown until then.
     */
    private void expandPlaylist() {
        final Intent expandIntent
                = new Intent("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio587945_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio587945/playlist_1026934_798759_587945";
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = getClass().getName();
        Audio587945_PlaylistManager.setLastPlaylist(builder.build());

        expandIntent.putExtra(
                "com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio587945_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev798759.app1026934.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio587945_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev798759.app1026934.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio587945_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev798759.app1026934.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio587945_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME", "Audio587945_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev798759.app1026934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * A named preferences file holding the shuffle and repeat modes, separate from the activity
     * preferences used by savePlaybackState.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev798759.app1026934.AudioActivity", MODE_PRIVATE);
    }

    private int rotation = -1;

    /**
     * Clears the progress view and drops any pending progress request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressPending = false;
    }

    void showRefreshAction() {
        // Without the menu item yet, the request is remembered so onCreateOptionsMenu can show
        // progress later.
        final boolean pending = (refreshMenuItem == null);
        if (!pending) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
        startProgressPending = pending;
    }

    /**
     * Looks up the seek bar on each call. Without playback of this list, the controls reset and
     * the title shows the no-track text. Otherwise the bar spans the duration, the title is
     * replaced only when empty or no-track, the progress updater runs while playing, and user
     * drags seek only when the service plays this list.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null
                            || (statusText == null)
                            || statusText.equals(
                                    getString(R.string.no_track))) {
                        setTrackTitle(
                                audioService.getNowPlayingText());
                    }
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int total = audioService.getDuration();
                    setTotalTime((total != -1) ? TimeFormat.format(total) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onProgressChanged(
                                    final SeekBar seekBar,
                                    final int progress,
                                    final boolean fromUser) {
                                // Only user changes act, so progress set by the updater does not
                                // seek.
                                if (fromUser && (audioService != null)) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }

                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload: a manager status of EXPANDED expands again, SAVED reloads
        // with a 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status
                    = Audio587945_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        // -1 means the swatch has no vibrant color; the controls then keep their background while
        // their colors still follow the text color.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout playerControls = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    gettingTrackInfo);
        }

        // Saved under the key "LastBad7Html", matching the key onCreate reads.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        // The scroll offset is saved only while the dialog shows, since its view holds the current
        // value.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change before the base class returns its retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding happens once per start; the START intent carries player type 0.
        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev798759.app1026934.audio.action.START", null, this,
                                                    AudioService.class);
            startIntent
                    .putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE",
                    0);
            bindService(startIntent, playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service; its connection merges this screen's cache file and syncs the
        // list with the cache. onStop unbinds it.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created and registered only when none exists, so repeated starts do not
        // register it twice.
        if (audioReceiver == null) {
            IntentFilter serviceReceiverFilter
                    = new IntentFilter("com.mivorio.dev798759.app1026934.broadcast.STATE_CHANGED");
            serviceReceiverFilter
                    .addAction("com.mivorio.dev798759.app1026934.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceReceiverFilter.addAction("com.mivorio.dev798759.app1026934.broadcast.POSITION_CHANGED");
            serviceReceiverFilter.addAction("com.mivorio.dev798759.app1026934.broadcast.TRACK_CHANGED");
            serviceReceiverFilter.addAction("com.mivorio.dev798759.app1026934.broadcast.ERROR");
            serviceReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioReceiver, serviceReceiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter
                    = new IntentFilter("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter
                    .addAction("com.mivorio.dev798759.app1026934.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter manageFilter
                    = new IntentFilter("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.broadcast.PLAYLIST_LOADED");
            manageFilter
                    .addAction("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            manageFilter
                    .addAction("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.broadcast.PLAYLIST_SAVED");
            manageFilter.addAction("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            manageFilter.addAction("com.mivorio.dev798759.app1026934.Audio587945.PlaylistManager.broadcast.ERROR");
            manageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager
                        .registerReceiver(playlistReceiver, manageFilter);
            }
        }

        // Controls are set up now, and again once the service connects.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are saved on leaving, unless the manager is already saving.
        if (playlistExpandable && !Audio587945_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache task is cancelled before unbinding, so its loop stops at the next track.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        unbindService(cacheConnection);
        cacheBound = false;

        // A completed or pending binding is unbound. serviceBinding is cleared too, so onStart
        // binds again next time.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next start looks them up again, and refresh progress
        // is hidden.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {

        // Cancels an in-flight track-info fetch and drops references before the base class
        // finishes destruction.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Supplies the screen's layout when the base class asks for it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
