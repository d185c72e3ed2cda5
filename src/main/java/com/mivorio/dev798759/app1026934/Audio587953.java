/*
 * Shows one screen's list of audio tracks and plays them through a bound AudioService. It also
 * binds an AudioCacheService for caching and uses a playlist manager service to load the list.
 * onCreate either builds the list straight from array resources or, for an expandable list, asks
 * the manager to load or expand it; PlaylistManagerReceiver then installs the result. onStart
 * binds both services and registers the local-broadcast receivers, and onStop saves the list and
 * undoes all of that. When the player connects, its playlist and this screen's are reconciled, and
 * AudioServiceReceiver mirrors the service's state into the controls, but only while
 * isServiceOnThisPlaylist holds. Shuffle and repeat modes live in shared preferences and are
 * pushed into both lists, and row context menus start ringtone setting, sharing, track-info
 * dialogs and cache actions.
 */
package com.mivorio.dev798759.app1026934;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
 * The activity is its own click listener for the on-screen controls, and its own item-click
 * listener and context-menu creator for the adapter's rows. The protected hooks further down
 * supply every resource, file name and manager call, so a screen that extends this one changes its
 * content without touching the logic.
 */
public class Audio587953 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate; all three receivers are registered through it in onStart and
     * unregistered in onStop, so they only see broadcasts sent inside this process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The list shown in the RecyclerView. It is replaced when the manager reports PLAYLIST_LOADED
     * or PLAYLIST_EXPANDED. At connect time it can also be swapped for the service's own instance
     * when isSameAs matches, after which screen and service work on one shared object.
     */
    private Playlist playlist;

    // Colors
    private int toolbarColor;
    /**
     * -1 means not yet read; onCreate fills it from AppInfo once per instance. It is passed to
     * AppInfo.getName when share text falls back to the app name.
     */
    int accentColor = -1;

    // Screen orientation
    private int rotation = -1;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, -1 meaning none. It is
     * consumed once, either when the player connects or in refreshPlaylistView, and reset to -1
     * there so it cannot start playback twice.
     */
    private int autoPlayTrack = -1;
    /**
     * When set, asks for the first track (index 0) to be played at the same two points as
     * autoPlayTrack. autoPlayTrack wins when both are set, and both are cleared together.
     */
    private boolean autoPlayPending;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog's text. onSaveInstanceState reads it from the live
     * view, onCreate restores it, and onPrepareDialog reapplies it through a post so the scroll
     * lands after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are filled by showTrackInfo, read by onPrepareDialog to show or hide
     * each row, and carried across recreation in the saved-state bundle under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null while the "getting track info" dialog is up. It
     * is saved as a parcelable, so after recreation onCreate treats the dialog as showing and
     * onPrepareDialog starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task for pendingItem. Cancelling the progress dialog cancels it, as does
     * onDestroy, and showTrackInfo drops the reference once a result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose fetch came back empty; isNewHtml skips a second fetch for
     * that same URI. It is volatile because it is written from a task listener and read on the UI
     * thread, and it survives recreation under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether a newer title may replace it, and it
     * is saved across recreation.
     */
    private String statusText;

    /**
     * Inflated by onCreateDialog for the track-info dialog; onPrepareDialog fills its rows and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * True when the type and file resources describe a list the manager must expand. It selects
     * load-through-manager over build-from-resources in onCreate, and gates the save in onStop and
     * the reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Both are set up in onCreate. The layout manager's first fully visible position is what
     * savePlaybackState stores and refreshPlaylistView scrolls back to.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private boolean retainedInstance;

    /**
     * Ids for the showDialog, onCreateDialog and onPrepareDialog trio. DIALOG_GETTING_TRACK_INFO
     * is the progress dialog that starts the fetch, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /* Onscreen media controls */
    private ImageButton playButton;
    /**
     * Play and pause occupy one place: updatePlayPauseButtons makes exactly one of them VISIBLE
     * and the other GONE whenever both views are found.
     */
    private ImageButton pauseButton;

    /**
     * These views are looked up lazily by the setters and updatePlayerUi. onStop nulls seekBar so
     * the next use finds it again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * When true, onCreateOptionsMenu keeps the refresh item so the list can be expanded again. It
     * is saved across recreation.
     */
    private boolean needRefresh;

    /* Toolbar colors */
    private int activeColor = 0xdfffffff;
    /**
     * Both start at the same constant; applyToolbarColors replaces them from the toolbar theme or
     * the toolbar swatch.
     */
    private int inactiveColor = 0xdfffffff;

    /* Track title */
    private TextView titleView;

    /* Menu item for refresh */
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh spinner is wanted before the menu item exists. showRefreshAnimation
     * sets it true only when refreshItem is null, and onCreateOptionsMenu applies the spinner once
     * the item is found.
     */
    private boolean refreshAnimating;

    /* Audio service */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * playerBinding marks a bindService call in flight and playerBound a live connection. onStart
     * binds only when both are false, and onStop unbinds when either is true and then clears both.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;

    /* Receivers */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created and registered in onStart only when null, then unregistered and nulled in onStop, so
     * each start registers one fresh receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;

    /* Context menu values */
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which entries onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before acting on a choice.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /* Menu values */
    private boolean showShareAction = true;

    /**
     * Latest cache-sync task; onStop cancels it.
     */
    private CacheSyncTask cacheTask;

    /**
     * One Toast is created on first use and reused, so a new message replaces the text of the one
     * on screen.
     */
    private Toast toast = null;

    /* Blinker */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread; task results post dialog changes through it so
     * they run there.
     */
    private final Handler handler = new Handler();

    /**
     * Both hold a ringtone request across the permission dialogs and the system settings screen:
     * the type (1 ringtone, 2 notification, 3 alarm) and the track index. Both return to -1 once
     * the request is served, declined or cancelled.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionCode = -1;

    /**
     * Links the screen to AudioService and aligns the two playlists once the binder arrives.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from the binder's reference and may be null, so each later step
            // checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            playerBound = true;
            // Runs before the playlists are reconciled; if the service is on another list, this
            // shows the disabled, "no track" state.
            updatePlayerUi();
            if (audioService != null) {
                // A service already paused on this list starts the blinking of the current-time
                // label at once.
                if (isServiceOnThisPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // A service with no list or an empty list takes this one, starting from index 0 with
            // auto-resume off.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                    } else { // service already has a playlist
                        // When the service already holds a list that matches this one, the screen
                        // adopts the service's instance, so its current index and state appear in
                        // the rows. A different list in the service is left alone.
                        if (playlist.isSameAs(newPlaylist)) {
                            playlist = newPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(newPlaylist);
                            }
                        }
                    }
                    // Pending autoplay runs only after the lists are aligned, so the index refers
                    // to the list the service now holds. A specific track takes precedence over
                    // autoPlayPending.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators show the modes from preferences, not those on either playlist object.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            playerBound = false;
        }
    };

    /* Audio cache */
    private AudioCacheService cacheService;
    private AudioCacheApi cacheRequest;
    private boolean cacheBound;
    /**
     * Connection to the cache service that readies its records and syncs them with this list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // This order runs on every connect: switch the service to "audio_cache.dat", merge
            // this screen's "Audio587953_cache.dat", then start a sync, which does nothing until
            // the playlist exists.
            cacheService.switchFile("audio_cache.dat");

            cacheService.mergeCache("Audio587953_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its reference; only the request and the flag are cleared.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /* Blinks the current time while paused */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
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
     * Polls the service position into the seek bar and current-time label. It reschedules itself
     * one second later only while the service is playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    // -1 means the service has no position; the label then shows 0:00 and the
                    // SeekBar clamps the progress to its minimum.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio587953.this.progressUpdater, 1000); // Update every second
                    }
                }
            }
        }
    };

    /* What is this screen's own. A screen that reuses this one, Audio587949, overrides these. */
    protected int titleRes() { return R.string.Audio587953_activity_title; }
    protected int filesRes() { return R.array.Audio587953_track_files; }
    protected int titlesRes() { return R.array.Audio587953_track_titles; }
    protected int descriptionsRes() { return R.array.Audio587953_track_descriptions; }
    protected int typesRes() { return R.array.Audio587953_track_types; }
    protected int rowLayoutRes() { return R.layout.audio_list_row_audio587953; }
    /**
     * The file name is passed as FILENAME to every load, save and expand intent; the path is set
     * on both builders, in onCreate and in startPlaylistExpand.
     */
    protected String playlistFile() { return "Audio587953_playlist.json"; }
    protected String playlistPath() { return "Audio587953/playlist_1026934_798759_587953"; }

    /* Its playlist manager: the service, the prefix of its actions and broadcasts, and its calls. */
    protected Class<? extends Service> managerClass() { return Audio587953_PlaylistManager.class; }
    /**
     * Every manager action and broadcast name is this prefix plus a suffix, so the intents sent
     * here and the filter registered in onStart must use the same prefix.
     */
    protected String managerPrefix() { return Audio587953_PlaylistManager.getActionPrefix(); }
    protected Playlist managerPlaylist() { return Audio587953_PlaylistManager.getCurrentPlaylist(); }
    /**
     * The manager takes its list through this static setter. savePlaylist and startPlaylistExpand
     * set it before calling startService so the service finds the list in place.
     */
    protected void setManagerPlaylist(Playlist p) { Audio587953_PlaylistManager.setCurrentPlaylist(p); }
    protected Intent managerLoadIntent(String file) {
        return Audio587953_PlaylistManager.createLoadIntent(this, file);
    }
    protected PlaylistStatus managerStatus() { return Audio587953_PlaylistManager.getStatus(this); }
    protected boolean isManagerLoading() { return Audio587953_PlaylistManager.isLoading(this); }
    protected boolean isManagerExpanding() { return Audio587953_PlaylistManager.isExpanding(this); }
    protected boolean isManagerSaving() { return Audio587953_PlaylistManager.isSaving(this); }

    /* Overrides from MivorioActivity */

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent screens come from an array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Applies a shuffle mode to both lists, updates the indicator, persists it under PLAYLIST_MODE
     * for getShuffleMode, and shows message only when it is non-empty. The service list is
     * reshuffled only when its order differs from the local list or there is no local list. When
     * both are one object, the first shuffle has already changed it, hasSameOrder holds, and it is
     * not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode returns the new mode straight
                // after this call.
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Builds the share text for one item. A title with extras gives, for example, title "Song",
     * artist "A", no album, year "1999" → "Song (A, 1999)". A web-URL item then gets " " plus its
     * URI, and an item with no title falls back to its URI alone. The result is always wrapped in
     * the listening_to format, so even a null item returns formatted text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = title + " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                if (item.isWebUrl()) {
                    String link = item.uri;
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += link;
                }
            } else {
                String link = item.uri;
                if (link != null) {
                    if (link.length() > 0) {
                        nowPlaying = link;
                    }
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Sets a ringtone for track index once external-storage write permission is held. type is 1, 2
     * or 3 and doubles as the permission request code. It is stored first so the confirm dialog
     * and onRequestPermissionsResult can pick it up. With permission granted, it acts at once and
     * clears the pending values.
     */
    private void setRingtoneOrPermission(int type, int index) {
        // Need to check for permissions first
        pendingPermissionRequest = type;
        pendingPermissionCode = index;
        int grantStatus = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (grantStatus != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirm dialog comes first. OK requests the
            // permission with the stored type as request code, while Cancel or a dismiss clears
            // the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio587953.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionCode = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingPermissionRequest = -1;
                            pendingPermissionCode = -1;
                        }
                    }
                );
                return;
            }
            // Without a rationale, the request goes out directly; the result arrives in
            // onRequestPermissionsResult with type as its code.
            ActivityCompat.requestPermissions(
                this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
            return;
        }
        switch (type) {
            case 1:
                setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * Checks in order that storage is mounted, that there is a list, that the index is valid and
     * that the item is not a live stream. It then starts SetRingtoneService with the item, the
     * list folder and the RingtoneManager type. Each failed check shows its own toast and sends
     * nothing.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
          if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (!item.type.isLiveStream()) {
                  // A phone ringtone is refused on a device without telephony; notification and
                  // alarm sounds are still allowed there.
                  if (!hasPhoneHardware() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                  }
                  Intent intent = new Intent(this, SetRingtoneService.class);
                  intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.AUDIO_ITEM", item);
                  intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                  startService(intent);
                } else { // Live stream
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else { // No external storage
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the ringtone request, then on OK opens the system write-settings screen for this
     * package with request code 50. onActivityResult picks up the stored values from there, and
     * Cancel or a dismiss clears them.
     */
    private void requestWriteSettingsPermission(int type, int index) {
      pendingPermissionRequest = type;
      pendingPermissionCode = index;
      showConfirmDialog(
          getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent intent = new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(
                  Uri.parse("package:com.mivorio.dev798759.app1026934"));
              startActivityForResult(intent, 50);
              break;
            default:
              pendingPermissionRequest = -1;
              pendingPermissionCode = -1;
              break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          pendingPermissionRequest = -1;
          pendingPermissionCode = -1;
        }
        }
      );
    }

    /**
     * Null or empty messages show nothing; otherwise the one reused Toast gets the new text.
     */
    private void showToast(String message) {
      if (message != null) {
        if (message.length() > 0) {
          if (toast == null) {
               toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
          }
          if (toast != null) {
            toast.setText(message);
            toast.show();
          }
        }
      }
    }

    /**
     * Saves the list scroll and the playback state in this activity's own preferences
     * (getPreferences, a file separate from getPrefs). It does nothing until the layout manager
     * exists.
     */
    void savePlaybackState() {
      if (layoutManager != null) {
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // With no fully visible row, for example an empty list, index 0 is stored so the scroll
        // restores to the top.
        if (index == RecyclerView.NO_POSITION) {
          index = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
          SharedPreferences.Editor editor = prefs.edit();
          if (editor != null) {
            editor.putInt("listIndex", index);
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
     * Gate used by the receivers and UI updates: true only when a service and a list both exist
     * and the list isSameAs the service's playlist.
     */
    private boolean isServiceOnThisPlaylist() {
      return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From Android M (API 23), writing system settings needs the user's grant, checked with
     * Settings.System.canWrite. Earlier versions grant it with the install, so the method returns
     * true there.
     */
    private boolean canWriteSettings() {
      boolean granted = false;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        if (Settings.System.canWrite(this)) {
          granted = true;
        }
      } else {
        granted = true;
      }
      return granted;
    }

    /**
     * Defaults to true when no TelephonyManager is available; a PHONE_TYPE_NONE device reports
     * false.
     */
    private boolean hasPhoneHardware() {
      boolean hasPhone = true;
      TelephonyManager telMgr =
          (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      if (telMgr != null) {
        hasPhone = (telMgr.getPhoneType()
            != TelephonyManager.PHONE_TYPE_NONE);
      }
      return hasPhone;
    }

    /**
     * Shows the refresh spinner in the menu item when it exists. Otherwise it records the wish in
     * refreshAnimating for onCreateOptionsMenu.
     */
    void showRefreshAnimation() {
      boolean shouldAnimate = true;
      if (refreshItem != null) {
        shouldAnimate = false;
        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      }
      refreshAnimating = shouldAnimate;
    }

    private void hideRefreshAnimation() {
      if (refreshItem != null) {
        android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
      }
      refreshAnimating = false;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; a back-press or
     * outside tap goes to cancelListener.
     */
    private void showConfirmDialog(String message,
          DialogInterface.OnClickListener listener,
          DialogInterface.OnCancelListener cancelListener) {
      android.support.v7.app.AlertDialog.Builder b =
          new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
          .setOnCancelListener(cancelListener);
      b.create().show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
      return getString(titleRes());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
      return "Audio";
    }

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is ignored unless the
     * service is on this list, so playback of another screen's list does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!isServiceOnThisPlaylist()) {
          return;
        }
        if ("com.mivorio.dev798759.app1026934.broadcast.STATE_CHANGED".equals(action)) {
          String stateName = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.STATE");
          // The STATE extra must hold the name of an AudioService.PlaybackState constant for
          // valueOf to accept it.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
          switch (state) {
          // Preparing shows the pause button, stops blinking and resets the time to 0:00 before
          // the new track's length is known.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTitleBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // onStop nulls seekBar, so it is looked up again here. The title is blanked unless it
          // currently reads no_track, which stays on screen.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTitleBlink();
            if (statusText == null) {
              break;
            }
            if (!statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing refreshes everything through updatePlayerUi, which sets the bar's maximum from
          // the duration and restarts the one-second progress updater.
          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopTitleBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          default:
            break;
          }
          // Each state change redraws all rows so per-row playback markers follow the service.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.mivorio.dev798759.app1026934.broadcast.POSITION_CHANGED".equals(action)) {
          if (seekBar != null) {
            int pos = intent.getIntExtra("com.mivorio.dev798759.app1026934.extra.SEEK_POSITION", 0);
            seekBar.setProgress(pos);
            setCurrentTimeText(TimeFormat.format(pos));
          }
        } else if ("com.mivorio.dev798759.app1026934.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          // An empty text becomes no_track. A non-empty text is blanked while the service is
          // stopped and the title does not already read no_track. For example, stopped with the
          // title "Song" shown: the new text is dropped and the title becomes "".
          String extra = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.NOW_PLAYING_TEXT");
          if ((extra != null) && (extra.length() != 0)) {
            if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
              if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                extra = "";
              }
            }
          } else {
            extra = getString(R.string.no_track);
          }
          setTrackTitle(extra);
        } else if ("com.mivorio.dev798759.app1026934.broadcast.TRACK_CHANGED".equals(action)) {
        } else if ("com.mivorio.dev798759.app1026934.broadcast.ERROR".equals(action)) {
          // A null message leaves the title unchanged.
          String errorMessage = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.ERROR_MESSAGE");
          if (errorMessage != null) {
            setTrackTitle(errorMessage);
          }
        }
      }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev798759.app1026934.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) { }
    }

    /**
     * Installs lists that the playlist manager loads or expands. Both install paths recompute
     * updateService before replacing the playlist field, so the service's list is compared with
     * the list it held before.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ((managerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
          boolean updateService = false;
          if (audioService != null) {
            if (audioService.getPlaylist() == null) {
              updateService = true;
            } else {
              if (audioService.getPlaylist().isSameAs(playlist)) {
                updateService = true;
              }
            }
          }
          // The modes come from preferences and override those stored in the loaded list.
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist loadedPlaylist = managerPlaylist();
          if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // The sync first hands the list to the service, keeping its current track; the same
            // list is then saved through the manager.
            syncWithServicePlaylist(playlist);
            refreshPlaylistView();
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            savePlaylist();
            // updateService can only be true when audioService was non-null above, so this
            // dereference has a service.
            if (updateService) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
            updatePlayerUi();
            if (audioService != null) {
              if (isServiceOnThisPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                  if (titleBlinker != null) {
                    titleBlinker.start();
                  }
                }
              }
            }
          }
        } else if ((managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
          // A list that could not be loaded from file is rebuilt by expansion from the resources.
          startPlaylistExpand();
        } else if ((managerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
          boolean updateService = false;
          if (audioService != null) {
            if (audioService.getPlaylist() == null) {
              updateService = true;
            } else {
              if (audioService.getPlaylist().isSameAs(playlist)) {
                updateService = true;
              }
            }
          }
          Playlist.RepeatMode repeatMode = getRepeatMode();
          Playlist.ShuffleMode shuffleMode = getShuffleMode();
          Playlist expandedPlaylist = managerPlaylist();
          // Unlike the loaded path, there is no savePlaylist call here; the expand intent already
          // asks the manager to save after expanding.
          if (expandedPlaylist != null) {
            playlist = expandedPlaylist;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            syncWithServicePlaylist(playlist);
            refreshPlaylistView();

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

            if (updateService) {
              audioService.setPlaylist(playlist);
              audioService.startIndex = 0;
            }
          }
          // The spinner is hidden even when the manager returned no list.
          hideRefreshAnimation();
        } else if ((managerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
        } else if ((managerPrefix() + "broadcast.ERROR").equals(action)) {
          String extra = intent.getStringExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.STATUS");
          if (extra != null) {
            // Only ERROR_EXPANDING has a visible effect, hiding the spinner that
            // startPlaylistExpand showed.
            PlaylistStatus status = PlaylistStatus.valueOf(extra);
            switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              hideRefreshAnimation();
              break;
            default:
              break;
            }
          }
        }
      }
    }

    // Hands the new playlist to the service, keeping the service's current track and state
    private void syncWithServicePlaylist(Playlist newPlaylist) {
      // Callers assign newPlaylist to the playlist field first, so the isIdenticalTo test compares
      // the service's list with the new one. When the service's list is neither identical to it
      // nor isSameAs it, the method returns and the service keeps its list. When the service has
      // no list, the new one is handed over directly.
      if (audioService != null) {
        if (newPlaylist != null) {
          Playlist servicePlaylist = audioService.getPlaylist();
          if (servicePlaylist != null) {
            // Playlist.validate() runs before the comparison below.
            Playlist.validate();
            if (!servicePlaylist.isIdenticalTo(playlist)) {
              if (!servicePlaylist.isSameAs(newPlaylist)) {
                return;
              }
              // The service's current index is kept if that row still holds the service's current
              // item. Otherwise the item is searched in the new list, first as an item and then by
              // URI. For example, index 3 now holds another track and the playing one sits at 5 in
              // the new list, so the new current index becomes 5.
              int index = servicePlaylist.getCurrentIndex();
              if (index == -1
                  || !AudioItem.areSame(servicePlaylist.getItem(index),
                      audioService.getCurrentItem()))
              {
                AudioItem track = audioService.getCurrentItem();
                if (track != null) {
                  index = newPlaylist.indexOf(track);
                  if (index == -1) {
                    index = newPlaylist.indexOfUri(track.uri);
                  }
                } else {
                  index = -1;
                }
              }
              if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
              }
            }
            // The new list takes the service's playback state so row markers match the player.
            newPlaylist.playbackState = audioService.getPlaybackState();
          }
          audioService.setPlaylist(newPlaylist);
          audioService.startIndex = 0;
        }
      }
    }

    /**
     * Redraws the controls from the service. The seek bar is found again each time, since onStop
     * nulls it. With the service on this list, it sets max, position, times and buttons and
     * attaches the seek listener. Otherwise it disables the bar, resets the times to 0:00, shows
     * no_track and stops blinking.
     */
    private void updatePlayerUi() {
      this.seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (this.seekBar != null) {
        if ((this.audioService != null) && isServiceOnThisPlaylist()) {
          this.seekBar.setEnabled(true);
          if (this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());

            // The service's text is shown only when no title is on screen yet or it reads
            // no_track, so a title already set by a broadcast stays.
            if ((this.titleView == null) || (this.statusText == null) ||
                this.statusText.equals(getString(R.string.no_track))) {
              setTrackTitle(this.audioService.getNowPlayingText());
            }
            int pos = this.audioService.getCurrentPosition();
            if (pos != -1) {
              this.seekBar.setProgress(pos);
              setCurrentTimeText(TimeFormat.format(pos));
            } else {
              this.seekBar.setProgress(0);
              setCurrentTimeText("0:00");
            }
            int duration = this.audioService.getDuration();
            // A duration of -1 means it is not known yet, and the total time shows 0:00.
            if (duration != -1) {
              setTotalTimeText(TimeFormat.format(duration));
            } else {
              setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
              this.seekBar.postDelayed(progressUpdater, 1000); // Update every second
            }
          } else {
            this.seekBar.setProgress(0);
          }
          this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
              @Override
              public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek, and only when the service is on this list;
                // setProgress calls from the code pass fromUser false and are ignored.
                if (fromUser) {
                  if (audioService != null) {
                    if (isServiceOnThisPlaylist()) {
                      audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormat.format(progress));
                  }
                }
              }

              @Override
              public void onStartTrackingTouch(SeekBar seekBar) { }

              @Override
              public void onStopTrackingTouch(SeekBar seekBar) { }
          });
          // audioService is non-null on this branch, as checked above.
          updatePlayPauseButtons((this.audioService.isPlaying()));
        } else {
          this.seekBar.setEnabled(false);
          this.seekBar.setProgress(0);
          updatePlayPauseButtons(false);
          setCurrentTimeText("0:00");
          setTotalTimeText("0:00");
          setTrackTitle(getString(R.string.no_track));
          stopTitleBlink();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
              adapter.notifyDataSetChanged();
          }
        }
       }
     }

    /**
     * Called from the fetch task's listener, so the work is posted to the UI thread. Clearing
     * pendingTask and pendingItem first stops a later save from restarting the fetch.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult dr) {
      pendingTask = null;
      pendingItem = null;
      Handler handler = this.handler;
      if (handler != null) {
        handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              String separator = System.getProperty("line.separator");
              String text = "";
              // A null or empty result leaves only the item title and no status text.
              if ((dr == null) || (dr == DownloadResult.empty())) {
                trackInfoTitle = item.title;
                text = "";
              } else {
                String nowPlaying = dr.getSongTitle();
                trackInfoTitle = item.title;
                if (nowPlaying.length() > 0) {
                  // The song title goes under the item title after a blank line, for example
                  // "Morning Show", a blank line, then "Song X".
                  trackInfoTitle = trackInfoTitle +
                      separator + separator + nowPlaying;
                }
                // Only a live stream has a server status; a file's result holds its embedded title
                // alone.
                if (item.type.isLiveStream()) {
                  text = getString(dr.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                      getString(R.string.metadata_current_listeners, dr.currentListeners, dr.uniqueListeners) + separator +
                      getString(R.string.metadata_peak_listeners, dr.peakListeners) + separator +
                      getString(R.string.metadata_max_listeners, dr.maxListeners) + separator +
                      getString(R.string.metadata_bitrate, dr.bitrate);
                }
              }
              // Artist, album and year are blanked, so onPrepareDialog hides those three rows; the
              // description comes from the playlist item.
              trackInfoShoutcast = text;
              trackInfoArtist = "";
              trackInfoAlbum = "";
              trackInfoYear = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
           }
        });
      }
    }

    /**
     * False for a null URI or for the stream that last returned nothing, so that stream is shown
     * from cached empty data instead of being fetched again.
     */
    private boolean isNewHtml(String uri) {
      return (uri != null) && !uri.equals(lastBadHtml);
    }

    /**
     * Needs a cache service and a non-empty path; the path is mapped through the service before
     * the disk check.
     */
    private boolean cachedFileExists(String path) {
      return (cacheService != null) && (path != null) && (path.length() > 0)
          && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * A playing request is honoured only when the service is on this list. For example,
     * playing=true while the service plays another list still shows the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
      boolean isPlaying = false;
      if (playing) {
        if (isServiceOnThisPlaylist()) {
          isPlaying = true;
        }
      }
      if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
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
     * Reads REPEAT_MODE from preferences, defaulting to OFF. valueOf returns a constant or throws,
     * so the fallbacks to the list, the service and OFF run only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
        String mode =
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
        repeatMode = Playlist.RepeatMode.valueOf(mode);
      }
      if (repeatMode == null) {
          if (this.playlist != null) {
              repeatMode = this.playlist.repeatMode;
          } else {
              if (this.audioService != null) {
                  repeatMode = this.audioService.getRepeatMode();
              } else {
                  repeatMode = Playlist.RepeatMode.OFF;
              }
          }
      }
      return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;
      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
        String mode =
            prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
        shuffleMode = Playlist.ShuffleMode.valueOf(mode);
      }
      if (shuffleMode == null) {
          if (this.playlist != null) {
              shuffleMode = this.playlist.shuffleMode;
          } else {
              if (this.audioService != null) {
                  shuffleMode = this.audioService.getShuffleMode();
              } else {
                  shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
              }
          }
      }
      return shuffleMode;
    }

    /**
     * Unlike shuffle, repeat is set on the service itself rather than on its playlist. It is also
     * stored on the local list and in REPEAT_MODE, and a toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
          if (audioService != null) {
              audioService.setRepeatMode(repeatMode);
          }
          if (playlist != null) {
              playlist.repeatMode = repeatMode;
          }
          updateRepeatIndicator(repeatMode);
          SharedPreferences prefs = getPrefs();
          if (prefs != null) {
              SharedPreferences.Editor editor = prefs.edit();
              if (editor != null) {
                  editor.putString("REPEAT_MODE", repeatMode.name());
                  editor.commit();
              }
          }
          if (message != null) {
            if (message.length() > 0) {
                  showToast(message);
            }
          }
    }

    /**
     * Does nothing while the current-time view is not yet found; otherwise it stops the ticks and
     * leaves the label visible, whatever phase the blink was in.
     */
    void stopTitleBlink() {
        if (titleBlinker != null) {
            TextView timeView = this.currentTimeView;
            if (timeView != null) {
                titleBlinker.stop();
                timeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state follow the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the icon and uses the
     * active tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
      ImageButton shuffleButton =
          (ImageButton)findViewById(R.id.indicator_shuffle);
      if (shuffleButton != null) {
        int tint;
        switch (shuffleMode) {
        case SEQUENTIAL:
            shuffleButton.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            tint = inactiveColor;
            break;
        case SHUFFLE:
            tint = activeColor;
            break;
        default:
            shuffleButton.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        shuffleButton.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
      }
    }

    /**
     * ONE_TRACK uses its own repeat-one icon, and ONE_TRACK and ALL_TRACKS end tinted with
     * activeColor; OFF uses the plain icon with inactiveColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
      ImageView repeatIndicator =
          (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
        int tint;
        switch (repeatMode) {
        case OFF:
            repeatIndicator.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            tint = inactiveColor;
            break;
        case ONE_TRACK:
            repeatIndicator.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            tint = activeColor;
            break;
        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(
                ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
            tint = activeColor;
            break;
        default:
            repeatIndicator.setImageDrawable(
                getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            return;
        }
        repeatIndicator.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
      }
    }


    /**
     * Asks the manager to load the saved list file, accepting it only if it is no older than
     * maxAge milliseconds. It answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers expansion. 0 forces a reload; onCreate passes 1000*60*60*24 = 86,400,000 for one
     * day.
     */
    private void loadPlaylist(long maxAge) {
      Intent intent =
      new Intent(managerPrefix() + "action.LOAD", null, this, managerClass());
      intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME", playlistFile());
      intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
      startService(intent);
    }

    /**
     * The list goes to the manager through the static setter before the SAVE intent starts it.
     */
    private void savePlaylist() {
      Intent intent =
      new Intent(managerPrefix() + "action.SAVE", null, this, managerClass());
      intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME", playlistFile());
      setManagerPlaylist(playlist);
      startService(intent);
    }

    /**
     * Only the three RingtoneManager types used in this file have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
      int labelId;
      switch (ringtoneType) {
      case RingtoneManager.TYPE_NOTIFICATION:
          labelId = R.string.notification_sound;
          break;
      case RingtoneManager.TYPE_RINGTONE:
          labelId = R.string.ringtone;
          break;
      case RingtoneManager.TYPE_ALARM:
          labelId = R.string.alarm_sound;
          break;
      default:
          throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
      return getString(labelId);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
    }

    /**
     * Shows the current list. The adapter is created on the first call and given the new list on
     * later ones. A cache sync starts because the rows changed, the saved scroll position is
     * restored, and any pending autoplay is served.
     */
    private void refreshPlaylistView() {
      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new PlaylistAdapter(
        this,
        this, this,
        playlist,
        rowLayoutRes()));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      startCacheSync();

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        int index = prefs.getInt("listIndex", 0);
        if (layoutManager != null)
          layoutManager.scrollToPosition(index);
      }

      if (playlist != null) {
        if (audioService != null) {
            // Autoplay starts only while the service is stopped or paused on another playlist. The
            // request is cleared in every case so it never fires twice.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service paused on this same list is left alone, while one paused on
                // a different list or stopped lets the autoplay track start.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
      }
    }

    /**
     * Builds an empty list shell with path, modes and this class name as id, and hands it to the
     * manager. The EXPAND intent carries the resource ids to fill it from and asks for a save
     * afterwards. The answer is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, and both hide
     * the spinner shown here.
     */
    private void startPlaylistExpand() {
      Intent intent = new Intent(managerPrefix() + "action.EXPAND", null,
      getApplicationContext(),
      managerClass());
      Playlist.PlaylistBuilder builder =
          new Playlist.PlaylistBuilder(this);
      builder.path = playlistPath();
      builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.id = this.getClass().getName();
      setManagerPlaylist(builder.build());
      intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILES_RES_ID", filesRes());
      intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.TITLES_RES_ID", titlesRes());
      intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsRes());
      intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesRes());
      intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME", playlistFile());
      intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAnimation();
    }

    /**
     * Brings the cache records of the list's tracks into line with the files and the player, once
     * both the cache service and the list are there: an expandable list can arrive after the cache
     * service connected.
     */
    private void startCacheSync() {
      if ((cacheService != null) && (playlist != null)) {
        // A new task is made on each call; owner is set before execute because doInBackground
        // reads the playlist and services through it.
        cacheTask = new CacheSyncTask();
        cacheTask.owner = this;
        cacheTask.execute();
      }
    }

    /**
     * Shared file holding the shuffle and repeat modes, separate from the getPreferences file that
     * holds the scroll index.
     */
    private SharedPreferences getPrefs() {
      return getSharedPreferences(
        "com.mivorio.dev798759.app1026934.AudioActivity",
        Context.MODE_PRIVATE);
    }


    @Override
    public void onItemClick(int index) { // impl. ItemClickListener
      // A negative index, such as a row position that no longer exists, is ignored.
      if (index < 0) {
        return;
      }
      playTrackAt(index);

      getEventName();
      getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row index;
     * onContextItemSelected decodes both. Track info needs a real item, and the ringtone entry
     * also needs telephony hardware.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          AudioItem item = playlist.getItem(index);
          if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
          } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
          }
          if (ringtoneEnabled && hasPhoneHardware()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
          }
          if (notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
          }
          if (alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
          }
          if (shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
          }
          } // playlist is valid index
      } // playlist not null
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
      // The item id holds the row index set by onCreateItemContextMenu, and -1 marks a menu item
      // that does not belong to a row.
      int position = item.getItemId();
      if (position != -1) { // List context menu
        switch (item.getGroupId()) {
        // The three sound types share one route: the write-settings grant comes first, then
        // setRingtoneOrPermission checks the storage permission, with the group id passed on as
        // the type.
        case 1: // Set ringtone
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setRingtoneOrPermission(1, position);
            } else {
              requestWriteSettingsPermission(1, position);
            }
          }
          break;

        case 2: // Set notification
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setRingtoneOrPermission(2, position);
            } else {
              requestWriteSettingsPermission(2, position);
            }
          }
          break;

        case 3: // Set alarm
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setRingtoneOrPermission(3, position);
            } else {
              requestWriteSettingsPermission(3, position);
            }
          }
          break;

        case 4: // Share title and URL
          if (shareEnabled) {
            // Share text comes from buildNowPlayingText, with the app name as fallback; an intent
            // is started only when an item was found.
            Intent intent = null;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                String shareText = buildNowPlayingText(audioItem);
                if (shareText.length() == 0) {
                  shareText = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        // The fetch is not started here: showDialog calls onPrepareDialog, which reads pendingItem
        // and starts the right task.
        case 6: // Track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;

        case 11: // Autoplay mp3 or shoutcast stream
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                // A fresh request code gives each play request its own PendingIntent instead of
                // one that reuses an earlier request's extras.
                int playRequestCode = IdGenerator.next();
                Playlist plist = playlist;
                String title = audioItem.title;
                Intent playIntent = new Intent("com.mivorio.dev798759.app1026934.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
                if (plist != null) {
                  playIntent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_ID", plist.id);
                }
                playIntent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix());
                if ((title != null) && !title.isEmpty()) {
                  playIntent.putExtra("com.mivorio.dev798759.app1026934.extra.TITLE", title);
                }
                Intent loadIntent = managerLoadIntent(
                    playlistFile());
                // The play intent carries a pending intent that reloads this screen's list through
                // the manager, alongside the list id and manager prefix.
                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                playIntent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                if (playPendingIntent == null) {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                } else {
                  // The cache service downloads the file and then fires playPendingIntent. Without
                  // a bound cache service, the same request goes out as a DOWNLOAD intent with
                  // AUTOPLAY set.
                  if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                  } else {
                    Intent intent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", true);
                    intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(intent);
                  }
                  getEventName();
                  getActivityTitleForAnalytics();
                }
              }
            }
          }
          break;

        case 12: // Download mp3 or shoutcast stream
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              // Plain download, with no autoplay; live streams and items that are not downloadable
              // are skipped.
              if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                if (cacheService != null) {
                  cacheService.downloadFile(audioItem.uri);
                } else {
                  Intent intent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DOWNLOAD", null,
                      getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;

        case 13: // Cancel download mp3 or shoutcast stream
          if (playlist != null) {
            if (cacheService != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                cacheService.cancelDownload(audioItem.uri);
              }
            }
          }
            break;

        case 15: // Play mp3
        case 14: // Play shoutcast stream
          playTrackAt(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        // Pause and stop act only when the row is the current track of the list the service is
        // playing.
        case 16: // Pause
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass());
                  startService(intent);
                }
              }
            }
          }
          break;

        case 17: // Stop
          if (audioService != null) {
            if (playlist != null) {
              if (playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(position)) {
                  audioService.startIndex = 0;
                  audioService.setAutoResume(false);
                  Intent intent = new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
                  startService(intent);
                }
              }
            }
          }
          break;

        // For the current track on the service's list, playback also seeks to 0 and the stored
        // progress is zeroed. For any other row only the cache progress is zeroed, and that needs
        // a bound cache service.
        case 18: // Clear progress
          if (audioService != null) {
            if (playlist != null) {
              boolean notifyDataSetChanged = false;
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startIndex = 0;
                audioService.setAutoResume(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(position), 0);
                }
                notifyDataSetChanged = true;
              } else {
                if (cacheService != null) {
                  cacheService.setProgress(playlist.getUri(position), 0);
                  notifyDataSetChanged = true;
                }
              }
              if (notifyDataSetChanged) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;

        // Without a bound cache service the deletion is sent as a DELETE intent.
        case 19: // Delete mp3 or shoutcast stream
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DELETE", null,
                    getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
            break;

        default:
          return super.onContextItemSelected(item);
        }
        // Any handled group returns true, even when its guard skipped the action.
        return true;
      }
      return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
      super.onBackPressed();
    }

    /**
     * Handles the on-screen controls.
     */
    @Override
    public void onClick(View view) {
      if (view != null) {
        Intent intent = null;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and resumes at the list's current index, or
                // 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isServiceOnThisPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // With the service on another list, previous and next only move the local list's
                // cursor and redraw the rows; nothing plays.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isServiceOnThisPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. Repeat cycles OFF → ONE_TRACK → ALL_TRACKS →
            // OFF, each step with its toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
      }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
      // Request codes 1–3 are the ringtone types set by setRingtoneOrPermission, and the track
      // index comes from pendingPermissionCode. A denial does nothing, and in every path the
      // pending values are cleared afterwards.
      switch (requestCode) {
        case 1:
          if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case 2:
          if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneFromItem(pendingPermissionCode,
                RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case 3:
          if (grantResults.length > 0
              && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setRingtoneFromItem(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
          }
          break;
        default:
          super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
      pendingPermissionRequest = -1;
      pendingPermissionCode = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // 50 is the write-settings screen opened by requestWriteSettingsPermission. Once the grant
      // is there, the stored request resumes through setRingtoneOrPermission, which then checks
      // the storage permission. Otherwise the request is dropped.
      switch (requestCode) {
        case 50:
          if (canWriteSettings()) {
            if (pendingPermissionRequest != -1) {
              if (pendingPermissionCode != -1) {
                setRingtoneOrPermission(pendingPermissionRequest, pendingPermissionCode);
              }
            }
          } else {
            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
          }
          break;
      }
      super.onActivityResult(requestCode, resultCode, data);
    }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Setup order: base layout, toolbar and controls; saved state; autoplay request; then the
    // list, either requested from the manager or built from resources.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(titleRes());

    // The controls come from a ViewStub; if inflation yields no view, the stub is hidden.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);

      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (accentColor == -1) {
      accentColor = AppInfo.getAccentColor(this);
    }

    boolean showingTrackInfoDialog;
    // showingTrackInfoDialog is true when either dialog was up, the result dialog or the pending
    // fetch, and it forces a fresh list load below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfoDialog = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingItem != null) {
        showingTrackInfoDialog = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // The spinner wish, the refresh item and the expandable flag are restored from the bundle,
      // so a recreation during a manager load keeps them.
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      showingTrackInfoDialog = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    }

    autoPlayPending = false;

    // If the manager is already loading for this screen, nothing new is requested and the list
    // arrives through the broadcast.
    if (!isManagerLoading()) {
      playlistExpandable = Playlist.isExpandable(this,
          typesRes(),
          filesRes());

      if (playlistExpandable) {
        needRefresh = true;
        // Force reload when the track info was showing, else at most roughly 1 day old
        loadPlaylist(!showingTrackInfo && !showingTrackInfoDialog ? 1000L * 60 * 60 * 24 : 0L);
      } else {
        // A plain list is built synchronously from the four array resources, and this class name
        // is its id; refreshPlaylistView then shows it at once.
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);
        builder.path = playlistPath();
        builder = builder.fromResources(this,
                filesRes(),
                titlesRes(),
                descriptionsRes(),
                typesRes());
        builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        playlist = builder.build();

        refreshPlaylistView();
      }
    } else { // Playlist is loading
      if (savedInstanceState == null) {
        // On a first start during a manager load, the expandable flag is worked out again; after
        // recreation it came from the bundle.
        needRefresh = playlistExpandable = Playlist.isExpandable(this,
                typesRes(),
                filesRes());
      }
      if (isManagerExpanding()) {
        showRefreshAnimation();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Obtain screen rotation
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies real ones.
    applyToolbarColors(-1);
  }

  /**
   * swatchColor -1 takes the active colour from the toolbar theme's foreground; any other value is
   * used directly. The inactive colour is derived from the theme and the active one. Transport
   * controls and times get the active colour, while shuffle and repeat start inactive until their
   * indicators update.
   */
  private void applyToolbarColors(int swatchColor) {
    if (swatchColor == -1) {
      int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
      if (themeRes != 0) {
        swatchColor = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainTheme(this, themeRes));
        activeColor = swatchColor;
      }
    } else {
      activeColor = swatchColor;
    }

    inactiveColor = activeColor;
    int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
    if (themeRes != 0) {
      inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, themeRes), activeColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null) {
      trackTitleView.setTextColor(activeColor);
    }
    TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
    if (timeCurrentView != null) {
      timeCurrentView.setTextColor(activeColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView timeTotalView = (TextView)findViewById(R.id.time_total);
    if (timeTotalView != null) {
      timeTotalView.setTextColor(activeColor);
    }
  }

  /**
   * Creates the two dialogs of the track-info flow; the framework keeps each created dialog until
   * removeDialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog prog = new ProgressDialog(this);
      prog.setMessage(getString(R.string.getting_track_info));
      prog.setIndeterminate(true);
      // Cancelling the progress dialog stops the fetch and clears the pending item, so a later
      // save does not restart it.
      prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
            pendingItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
      dialog = prog;
      break;
    case DIALOG_TRACK_INFO:
      LayoutInflater inflater = LayoutInflater.from(this);
      trackInfoView =
          inflater.inflate(R.layout.audio_track_info, null);
      android.support.v7.app.AlertDialog.Builder b =
          new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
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
          ;
      dialog = b.create();
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }
      return dialog;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    // Runs on every showDialog, so the rows are filled from the current fields each time, not only
    // on creation.
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
    case DIALOG_TRACK_INFO:
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          TextView titleText =
              (TextView)trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            String nowPlaying = "";
            if (trackInfoTitle != null) {
              if (trackInfoTitle.length() > 0) {
                nowPlaying = trackInfoTitle;
              }
            }
            // A null or empty title shows track_has_no_title.
            if (nowPlaying.length() == 0) {
              nowPlaying = getString(R.string.track_has_no_title);
            }
            titleText.setText(nowPlaying);
          }
          View rowHeading = trackInfoView.findViewById(R.id.artist_heading);
          View rowValueLine = trackInfoView.findViewById(R.id.artist_line);
          TextView rowValue =
              (TextView)trackInfoView.findViewById(R.id.artist_text);
          // Artist, album, year, status and description use the same rule: an empty value hides
          // heading, divider and text, and a non-empty one shows all three with the text set.
          if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
            if (rowHeading != null) {
              rowHeading.setVisibility(View.GONE);
            }
            if (rowValueLine != null) {
              rowValueLine.setVisibility(View.GONE);
            }
            if (rowValue != null) {
              rowValue.setVisibility(View.GONE);
            }
          } else {
            if (rowHeading != null) {
              rowHeading.setVisibility(View.VISIBLE);
            }
            if (rowValueLine != null) {
              rowValueLine.setVisibility(View.VISIBLE);
            }
            if (rowValue != null) {
              rowValue.setText(trackInfoArtist);
              rowValue.setVisibility(View.VISIBLE);
            }
          }
          rowHeading = trackInfoView.findViewById(R.id.album_heading);
          rowValueLine = trackInfoView.findViewById(R.id.album_line);
          rowValue =
              (TextView)trackInfoView.findViewById(R.id.album_text);
          if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
            if (rowHeading != null) {
              rowHeading.setVisibility(View.GONE);
            }
            if (rowValueLine != null) {
              rowValueLine.setVisibility(View.GONE);
            }
            if (rowValue != null) {
              rowValue.setVisibility(View.GONE);
            }
          } else {
            if (rowHeading != null) {
              rowHeading.setVisibility(View.VISIBLE);
            }
            if (rowValueLine != null) {
              rowValueLine.setVisibility(View.VISIBLE);
            }
            if (rowValue != null) {
              rowValue.setText(trackInfoAlbum);
              rowValue.setVisibility(View.VISIBLE);
            }
          }
          rowHeading = trackInfoView.findViewById(R.id.year_heading);
          rowValueLine = trackInfoView.findViewById(R.id.year_line);
          rowValue =
              (TextView)trackInfoView.findViewById(R.id.year_text);
          if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
            if (rowHeading != null) {
              rowHeading.setVisibility(View.GONE);
            }
            if (rowValueLine != null) {
              rowValueLine.setVisibility(View.GONE);
            }
            if (rowValue != null) {
              rowValue.setVisibility(View.GONE);
            }
          } else {
            if (rowHeading != null) {
              rowHeading.setVisibility(View.VISIBLE);
            }
            if (rowValueLine != null) {
              rowValueLine.setVisibility(View.VISIBLE);
            }
            if (rowValue != null) {
              rowValue.setText(trackInfoYear);
              rowValue.setVisibility(View.VISIBLE);
            }
          }
          rowHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          rowValueLine = trackInfoView.findViewById(R.id.shoutcast_line);
          rowValue = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
          if ((trackInfoShoutcast == null) ||
              (trackInfoShoutcast.length() == 0)) {
            if (rowHeading != null) {
              rowHeading.setVisibility(View.GONE);
            }
            if (rowValueLine != null) {
              rowValueLine.setVisibility(View.GONE);
            }
            if (rowValue != null) {
              rowValue.setVisibility(View.GONE);
            }
          } else {
            if (rowHeading != null) {
              rowHeading.setVisibility(View.VISIBLE);
            }
            if (rowValueLine != null) {
              rowValueLine.setVisibility(View.VISIBLE);
            }
            if (rowValue != null) {
              rowValue.setText(trackInfoShoutcast);
              rowValue.setVisibility(View.VISIBLE);
            }
          }
          rowHeading = trackInfoView.findViewById(R.id.description_heading);
          rowValueLine = trackInfoView.findViewById(R.id.description_line);
          rowValue =
              (TextView)trackInfoView.findViewById(R.id.description_text);
          if ((trackInfoDescription == null) ||
              (trackInfoDescription.length() == 0)) {
            if (rowHeading != null) {
              rowHeading.setVisibility(View.GONE);
            }
            if (rowValueLine != null) {
              rowValueLine.setVisibility(View.GONE);
            }
            if (rowValue != null) {
              rowValue.setVisibility(View.GONE);
            }
          } else {
            if (rowHeading != null) {
              rowHeading.setVisibility(View.VISIBLE);
            }
            if (rowValueLine != null) {
              rowValueLine.setVisibility(View.VISIBLE);
            }
            if (rowValue != null) {
              rowValue.setText(trackInfoDescription);
              rowValue.setVisibility(View.VISIBLE);
              ScrollView sv =
                  (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (sv != null) {
                final ScrollView scroller = sv;
                // The scroll is posted so it runs after the dialog lays out the new text;
                // scrolling earlier would leave it at the top.
                scroller.post(new Runnable() {
                  @Override
                  public void run() {
                    scroller.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
        }
      }
      break;
    case DIALOG_GETTING_TRACK_INFO:
      AudioItem item = pendingItem;
      if (item != null) {
        // Live streams are queried over the network unless they are the URI that last returned
        // nothing, in which case showTrackInfo receives an empty result right away.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            TrackInfoTask.Listener resultListener =
                new TrackInfoTask.Listener() {
                  @Override
                  public void onResult(DownloadResult result) {
                    // A missing result is treated as empty, and a stream with no usable status is
                    // not queried again.
                    DownloadResult dr = (result != null) ? result : DownloadResult.empty();
                    // An empty result, including a null one, marks the stream as the last bad one.
                    if (dr == DownloadResult.empty()) {
                      lastBadHtml = item.uri;
                    }
                    showTrackInfo(item, dr);
                  }
                };
            Downloader task = new Downloader(resultListener);
            pendingTask = task;
            task.execute(item.uri);
          } else {
              showTrackInfo(item, DownloadResult.empty());
          }
        } else {
          pendingItem = item;
          TrackInfoTask.Listener resultListener =
              new TrackInfoTask.Listener() {
                @Override
                public void onResult(DownloadResult result) {
                  DownloadResult dr = (result != null) ? result : DownloadResult.empty();
                  showTrackInfo(item, dr);
                }
              };
          // Files are read by FileMetadataTask. Asset items are opened from the app assets, with
          // the list folder prefixed when set; for example, folder "audio" and URI "a.mp3" open
          // "audio/a.mp3".
          if (!item.isAsset()) {
            FileMetadataTask task = new FileMetadataTask(resultListener);
            pendingTask = task;
              task.execute(item.uri);
          } else { // Use asset metadata task
            AssetMetadataTask task = new AssetMetadataTask(resultListener);
            pendingTask = task;
            try {
              String name = item.uri;
                String folder = (playlist != null) ? playlist.folder : null;
                if ((folder != null) && !"".equals(folder)) {
                    name = folder + "/" + name;
                }
              task.execute(getAssets().openFd(name));
            } catch (IOException ioe) {
              ioe.printStackTrace();
              pendingTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(Audio587953.this, getString(R.string.error_unable_to_get_file_info, item.title),
                        Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          }
        }
      } else {
        // With no pending item there is nothing to fetch, and the progress dialog is removed
        // through a post to the handler rather than during the prepare call.
        if (handler != null) {
          handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
          });
        }
      }
    }
  }

  @Override
  protected void onPause() {
    // Saves the scroll position and playback state on each pause.
    super.onPause();
    savePlaybackState();
    retainedInstance = false;
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept across a configuration change; onPause sets the flag
    // back to false.
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Keys here match those read in onCreate. The info dialog's scroll is read from the live view
    // only while that dialog shows.
    if (this.pendingItem != null) {
        outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    if (this.showingTrackInfo && (this.trackInfoView != null)) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",
        this.refreshAnimating);
    outState.putBoolean("NeedRefreshAction",
        this.needRefresh);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }


  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // The share item is pinned to the toolbar or removed, and the refresh item is kept only while
    // needRefresh holds.
    if (this.showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      // A spinner asked for before the menu existed is applied now that refreshItem is found.
      if (refreshAnimating) {
          showRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Ticks the submenu entries to match the modes held in preferences, SEQUENTIAL mapping to off
    // and any other shuffle mode to on.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int resourceId;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          resourceId = R.id.shuffle_mode_off;
        } else {
          resourceId = R.id.shuffle_mode_on;
        }
        item = subMenu.findItem(resourceId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu subMenu = item.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // OFF and anything unlisted tick the off entry.
        int resourceId = R.id.repeat_mode_off;
        switch (repeatMode) {
        case ONE_TRACK:
          resourceId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          resourceId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }
        item = subMenu.findItem(resourceId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.ShuffleMode shuffleMode = null;
    switch (item.getItemId()) {
    // Shuffle choices leave handled false, so the superclass also receives them after the mode is
    // set.
    case R.id.shuffle_mode_off:
      shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setShuffleMode(shuffleMode,
        null);
      break;

    case R.id.shuffle_mode_on:
      shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setShuffleMode(shuffleMode,
        null);
      break;

    case R.id.repeat_mode_off:
      // Repeat choices act only when a list exists; without one they fall through to the
      // superclass.
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode,
            null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_single:
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode,
            null);
        handled = true;
      }
      break;

    case R.id.repeat_mode_all:
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode,
            null);
        handled = true;
      }
      break;

    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track,
          Toast.LENGTH_LONG).show();
      handled = true;
      break;

    // Share text prefers the service's now-playing text, skipping no_track, plus the link of a
    // web-URL item. Without a service track it uses the local current item, and the app name is
    // the last fallback.
    case R.id.share:
      String shareText = "";
      if ((audioService != null) && audioService.hasTrack()) {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
            !nowPlaying.equals(getString(R.string.no_track))) {
          shareText = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && currentItem.isWebUrl()) {
          String link = currentItem.uri;
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + link;
        }
      } else {
        if (playlist != null) {
            if (playlist.getCurrentIndex() != -1) {
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }
        }
      }
      if (shareText.length() == 0) {
        shareText = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(intent);
      handled = true;
      break;

    case R.id.refresh:
      // The scroll is saved first so the rebuilt list opens at the same rows.
      savePlaybackState();
      startPlaylistExpand();

      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;

    case R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null,
            this, audioService.getClass());
        startService(stopIntent);
      }
      handled = true;
      break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
    return handled;
  }

  @Override
  protected void onDestroy() {
    // Cancels the fetch and drops references; the services and receivers were already released in
    // onStop.
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }


  @Override
  protected void onRestart() {
    // Only expandable lists are refreshed on return. A list the manager only expanded is expanded
    // again, and a saved one is reloaded if it is no more than a day old.
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = managerStatus();
      if (status == PlaylistStatus.EXPANDED) {
        startPlaylistExpand();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(1000L * 60 * 60 * 24); // roughly 1 day
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    // Binds the player once, registers the three receivers, binds the cache and redraws the
    // controls; onStop undoes each step.
    super.onStart();

    this.playerType = PodcastPreferences.getPlayerType(this);
    // playerBound and playerBinding stop a second bind while one is live or in flight.
    if (!playerBound) {
      if (!playerBinding) {
        playerBinding = true;
        Intent intent = new Intent("com.mivorio.dev798759.app1026934.audio.action.START", null, this, AudioService.class);
        intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }

    // Bind to the cache service; its connection merges this screen's cache file and syncs the list
    // with the cache. onStop unbinds it.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

    // Each filter lists exactly the actions its receiver checks; the playlist filter uses
    // managerPrefix so it matches the manager of this screen.
    IntentFilter filter;
    if (audioReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev798759.app1026934.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev798759.app1026934.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev798759.app1026934.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev798759.app1026934.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev798759.app1026934.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev798759.app1026934.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      filter = new IntentFilter(managerPrefix() + "broadcast.PLAYLIST_LOADED");
      filter.addAction(managerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(managerPrefix() + "broadcast.PLAYLIST_SAVED");
      filter.addAction(managerPrefix() + "broadcast.PLAYLIST_EXPANDED");
      filter.addAction(managerPrefix() + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    // Until the connection arrives, this draws the controls from whatever service reference is
    // held.
    updatePlayerUi();
  }

  @Override
  protected void onStop() {
    // An expandable list is saved through the manager unless a save is already running.
    super.onStop();
    if (playlistExpandable) {
      if (!isManagerSaving()) {
        savePlaylist();
      }
    }
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }
    // The cache is unbound unconditionally, matching the unconditional bind in onStart.
    unbindService(cacheConnection);
    cacheBound = false;
    if (playerBound || playerBinding) {
      unbindService(playerConnection);
      playerBound = false;
      playerBinding = false;
    }
    if (audioReceiver != null) {
        broadcastManager.unregisterReceiver(audioReceiver);
        audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
        broadcastManager.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
        broadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }
    // Views are nulled so they are looked up again on the next start.
    titleView = null;
    seekBar = null;
    hideRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // -1 means no background colour; the foreground colour goes on to applyToolbarColors, where -1
    // selects the theme's colour.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() { }

  /**
   * Marks index as current on the local list and, when the adapter returns an item and a service
   * exists, hands the list to the service and starts it at that index. Without a service, only the
   * index changes.
   */
  private void playTrackAt(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", index);
        startService(intent);
        // The title view is nulled so the next setTrackTitle finds it again.
        titleView = null;
        // Not bound yet: binds with the play intent so onServiceConnected reconciles the lists.
        // Otherwise the controls are redrawn at once.
        if (!playerBound) {
          playerBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
          updatePlayerUi();
        }
      }
    }
  }

  /**
   * Brings the cache records of the list's tracks into line with the files on disk and with the
   * player, off the UI thread, reading the playlist and services through owner. onPostExecute
   * redraws the rows when a record changed and the task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
    Audio587953 owner;


    @Override
    protected void onCancelled() { }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean updated = false;
        if ((owner.playlist != null) && (owner.cacheService != null)) {
            // keepFiles says whether cached files are kept; autoMode whether queued items are
            // downloaded automatically.
            boolean keepFiles = CachePolicy.isCacheEnabled();
            boolean autoMode = CachePolicy.isAutoDownloadEnabled();
            if (owner.audioService != null) {
                boolean onThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                // When the service is on another list, an empty item stands for current, so no row
                // here counts as the current track.
                AudioItem current = onThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                int size = owner.playlist.size();
                for (int i = 0; i < size; i++) {
                    // Cancellation is checked per row, so onStop ends the loop at the next item.
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        boolean isCurrent = item.matches(current);
                        // - if the cache contains out-of-date pinned info,
                        // update it
                        // - if the cache contains out-of-date downloaded info,
                        // pin it
                        // - if the cache contains queued item, download it
                        // if auto-download is on
                        // - if the cache contains stale streaming info
                        // and if it is not current anymore, stop it
                        if (owner.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            CacheItem.CacheState state;
                            // A pinned record is unpinned when caching is off or its file is gone.
                            // A DOWNLOADED one is pinned if the file is kept and exists, and reset
                            // to NONE otherwise.
                            if (cacheItem.pinned) { // Has it been deleted?
                                if (!(keepFiles && owner.cachedFileExists(cacheItem.filePath))) {
                                    owner.cacheService.setPinned(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && owner.cachedFileExists(cacheItem.filePath)) {
                                    owner.cacheService.setPinned(uri, true);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            state = cacheItem.state;
                            // Queued items download only in auto mode, and only when downloadable
                            // and not a live stream.
                            if (autoMode && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        owner.cacheService.downloadFile(item.uri);
                                    }
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                if (!onThisPlaylist || !isCurrent) {
                                    // Not the current track, stop it
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's record takes the player's state: STREAMING or
                        // PLAYING while playing, PAUSED while paused. In any other state the row
                        // is skipped with no write.
                        if (onThisPlaylist && isCurrent) {
                            CacheItem.CacheState state;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (owner.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            owner.cacheService.setStatus(uri, state);
                            updated = true;
                        }
                    }

                }
            } else { // Do same as above if no player connection
                // Without a player, only the pin and unpin rules run; no state is written from
                // playback.
                int size = owner.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = owner.playlist.getItem(i);
                    if (item != null) {
                        String uri = item.uri;
                        if (owner.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                            if (cacheItem.pinned) {
                                if (!(keepFiles && owner.cachedFileExists(cacheItem.filePath))) {
                                    owner.cacheService.setPinned(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && owner.cachedFileExists(cacheItem.filePath)) {
                                    owner.cacheService.setPinned(uri, true);
                                } else {
                                    owner.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
        }
        return updated;
    }

    @Override
    protected void onPostExecute(Boolean updated) {
        // Rows are redrawn only for a completed run that changed at least one record.
        if (!isCancelled() && updated && owner.recyclerView != null) {
            RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
        }
      }
  }

}
