package com.mivorio.dev798759.app1026934;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The player. Screens bind to it, hand it their Playlist and send it start-service intents (play,
 * pause, stop, previous, next); it plays the list's tracks with a MediaPlayer, following the
 * list's shuffle and repeat modes, and reports through local broadcasts. While a track plays it
 * runs in the foreground with a notification that opens the playlist's screen.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The states whose names the STATE extra carries. */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev798759.app1026934.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String CHANNEL_ID = "audio_player";

    /** The running instance, which the playlist managers' static hooks reach. */
    private static volatile AudioService running;

    /** The list index played when a play request names no track of the list. */
    public int startIndex;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private Playlist playlist;
    private MediaPlayer player;
    /** The item in the player, which stays the same when another copy of the list is handed over. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean streaming;
    private String nowPlayingText = "";

    // A play-after-download request that waits for its playlist to be loaded.
    private boolean autoResume;
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver pendingReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null ? intent.getAction() : null);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                playWhenLoaded(intent, playlistId, index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            move(playlist != null && playlist.previous());
        } else if (ACTION_NEXT.equals(action)) {
            move(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        forgetPendingPlay();
        running = null;
        super.onDestroy();
    }

    /** A playlist manager has loaded this list; a play request that waited for it now plays. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = running;
        if (service != null && loaded != null) {
            // Managers call this from their worker thread; the player lives on the main thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playPending(loaded);
                }
            });
        }
    }

    /** A playlist manager has expanded this list; it is handled like a loaded one. */
    public static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The item in the player, or null when there is none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    /** The position in ms, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** The length in ms, -1 when no track is loaded or it is a live stream. */
    public int getDuration() {
        return hasTrack() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a prepared track is in the player, playing or paused. */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /** Whether the track comes over the network rather than from a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The current track's title, empty when there is no track. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /** Whether a play-after-download request may still start once its playlist is loaded. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays a track of the list; a paused or playing track asked for again just plays on. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (hasTrack() && item.matches(currentItem)) {
            if (isPaused()) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        prepare(item);
    }

    /** After previous or next: plays the list's new current track unless the player is stopped. */
    private void move(boolean moved) {
        if (moved && isStopped()) {
            broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        } else if (moved) {
            prepare(playlist.getCurrentItem());
        }
    }

    private void prepare(AudioItem item) {
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        try {
            setDataSource(item);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = playlist.folder;
            AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
            try {
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            } finally {
                fd.close();
            }
            streaming = false;
        } else {
            // A track downloaded to the cache plays from its file instead of the network.
            String cached = findCachedFile(item.uri);
            player.setDataSource(cached != null ? cached : item.uri);
            streaming = (cached == null);
        }
    }

    /** The downloaded file of a track in the shared cache, keyed by the track's URL, or null. */
    static String findCachedFile(String uri) {
        AudioCacheMap map = AudioCacheService.findMap("audio_cache.dat");
        if (map != null && map.isInCache(uri) && new File(map.getFilePath(uri)).exists()) {
            return map.getFilePath(uri);
        }
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    // The error is sent after the Stopped state, whose handlers clear the title the message takes.
    private void fail() {
        String title = nowPlayingText;
        stop();
        sendError(title);
    }

    private void sendError(String title) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        broadcaster.sendBroadcast(intent);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * A play-after-download request for a list this service does not hold: the list is loaded
     * through the request's load intent, and onPlaylistLoaded plays the track. A list the manager
     * cannot load drops the request with an error naming the track.
     */
    private void playWhenLoaded(Intent intent, String playlistId, int index) {
        forgetPendingPlay();
        autoResume = true;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        final String title = intent.getStringExtra(EXTRA_TITLE);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (managerPrefix != null) {
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent notLoaded) {
                    forgetPendingPlay();
                    sendError(title);
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(pendingReceiver, filter);
        }
        try {
            ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
        } catch (PendingIntent.CanceledException | RuntimeException e) {
            e.printStackTrace();
            forgetPendingPlay();
            sendError(title);
        }
    }

    private void playPending(Playlist loaded) {
        if (autoResume && loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            int index = pendingIndex;
            forgetPendingPlay();
            setPlaylist(loaded);
            play(index);
        }
    }

    private void forgetPendingPlay() {
        pendingPlaylistId = null;
        if (pendingReceiver != null) {
            broadcaster.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(R.id.audio_player_notification, notification());
        } else {
            stopForeground(true);
        }
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** The now-playing notification; a tap opens the screen whose class name is the list's id. */
    private android.app.Notification notification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
