/*
 * Shows one screen's track list with player controls and hands playback to a bound AudioService,
 * while a bound AudioCacheService tracks downloads. The list is either built straight from
 * resource arrays in onCreate or requested from Audio587947_PlaylistManager, whose broadcasts
 * arrive at PlaylistManagerReceiver; that receiver swaps in the new list, passes it to the service
 * through syncWithServicePlaylist and redraws via refreshAdapter. Playback commands go out as
 * startService intents, and state comes back both from direct binder queries and from local
 * broadcasts caught by AudioServiceReceiver. The playlist and audioService fields are shared by
 * nearly every path, and isPlaylistPlaying decides whether the controls reflect the service or
 * stay idle. onStart binds both services and registers the receivers; onStop saves the list,
 * unbinds and unregisters, so those two calls must stay paired.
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

public class Audio587947 extends MivorioActivity implements 
		View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
	//----------------------------------------
	// Fields
	//----------------------------------------
	private static boolean enabled = true;
	/**
	 * Set when the cache binding connects and cleared only by a later connection; the context menu
	 * cache actions fall back to startService intents when it is null.
	 */
	private AudioCacheService cacheService;
	/**
	 * Started on every cache bind and cancelled in onStop, so at most one sync runs per start/stop
	 * cycle.
	 */
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	        /**
	         * These track info fields are filled by showTrackInfo, read by onPrepareDialog, and
	         * written to and read from the saved state bundle, so the info dialog can be redrawn
	         * after the activity is recreated. showTrackInfo sets artist, album and year to empty
	         * strings, which keeps those rows hidden.
	         */
	        String trackInfoArtist;
	        String trackInfoDescription;
	        String trackInfoAlbum;
	        String trackInfoYear;
	        String trackInfoShoutcast;
	        String trackInfoTitle;
	private ServiceConnection cacheConnection;
	private boolean retainingInstance;
	/**
	 * Inflated in onCreateDialog for the info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	        /**
	         * Scroll offset of the info dialog's description; captured in onSaveInstanceState,
	         * restored in onCreate and applied by a posted scroll in onPrepareDialog.
	         * showTrackInfo resets it to 0 for a fresh result.
	         */
	        int trackInfoScrollY;
	        /**
	         * The running metadata fetch. Cancelling the progress dialog and onDestroy both cancel
	         * it; showTrackInfo clears it once a result is delivered.
	         */
	        TrackInfoTask trackInfoTask;
	        /**
	         * Track whose info is being fetched. A non-null value makes onPrepareDialog start a
	         * fetch, and it is saved as a parcelable so a recreated activity reopens the progress
	         * dialog.
	         */
	        AudioItem pendingItem;
	        /**
	         * Compared against a live stream's URI by isNewBadHtml; when the two match,
	         * onPrepareDialog skips the download and shows an empty result. volatile makes a write
	         * from one thread visible to reads on another.
	         */
	        volatile String lastBadHtml;
	        /**
	         * True while the info dialog is up. Its OK button and cancel clear it. A restored true
	         * value makes onCreate load the playlist with a max age of 0.
	         */
	        boolean showingTrackInfo;
	
	private PlaylistManagerReceiver playlistReceiver;
	private int rotation = -1;
	/**
	 * Result of Playlist.isExpandable on the resource arrays. When true, the list comes from the
	 * playlist manager service; when false, it is built directly. onRestart and onStop only talk
	 * to the manager when it is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next point where both playlist and service are ready starts track 0. Those
	 * points are refreshAdapter and the service connection. onCreate clears it, and each consumer
	 * clears it after acting.
	 */
	private boolean pendingRefresh;
	private static MivorioActivity.ParentChecker parentHelper = new MivorioActivity.ParentChecker();
	
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing. Other code
	 * compares it with the no_track string to decide whether to overwrite the title, and it
	 * survives recreation through the saved state.
	 */
	private String statusText;
	
	/**
	 * Set from the binder on connect and cleared in onDestroy. Command paths check it for null
	 * before sending intents.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the list is
	 * expandable and saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Records that a refresh spinner was requested before the menu item existed;
	 * onCreateOptionsMenu sees it and starts the spinner once the item is found.
	 */
	private boolean refreshSpinning;
	private MenuItem refreshMenuItem;
	
	/**
	 * The list this screen shows. Load and expand broadcasts replace it, and it may end up being
	 * the very object the service holds (see onServiceConnected), so changes to it can also reach
	 * the service.
	 */
	private Playlist playlist;
	
	private AudioCacheApi cacheRequest;
	
	private AudioServiceReceiver audioServiceReceiver;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * One Toast is created lazily and reused, so a new message updates the toast already shown.
	 */
	private Toast toast = null;
	/**
	 * Both colours are overwritten by applyToolbarColor; the active one tints buttons and text,
	 * the inactive one the shuffle and repeat indicators in their off state.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private LocalBroadcastManager broadcastManager;
	private Audio587947.SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Permission kind (one of the REQUEST_*_PERMISSION codes) and track index held across the
	 * confirm dialog, the system settings screen and the runtime permission request; -1 means
	 * nothing pending, and every outcome path resets both.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Feature switches checked both when building the context menu and again when an item is
	 * selected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When true the share item is pinned to the toolbar with an icon; when false it is removed
	 * from the menu.
	 */
	private boolean shareAsAction = true;
	
	/**
	 * Drives the blinking of the current time while this list is paused; its tick runnable is set
	 * up in the constructor.
	 */
	private TitleBlinker blinker;
	private boolean blinkVisible = false;
	
	/**
	 * The activity is constructed on the main thread, so this handler posts to it; metadata
	 * callbacks use it to get dialog work back onto the UI thread.
	 */
	private final Handler mainHandler = new Handler();
	
	private int toolbarColor;
	
	/**
	 * Context menu group for track info; the group id selects the action and the item id carries
	 * the track index.
	 */
	private static final int TRACK_INFO_MENU = 6;
	/**
	 * Track to play as soon as the audio service is available; -1 if none.
	 */
	private int autoPlayTrack = -1;
	
	//----------------------------------------
	// Constructors
	//----------------------------------------
	public Audio587947()
	{
		// Each tick flips the current time view between visible and invisible, so two ticks make
		// one blink; it does nothing before the view has been looked up.
		blinker = new TitleBlinker(new Runnable() {
			
			@Override
			public void run()
			{
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});
		
		// Connection to AudioService. On connect it refreshes the controls, resumes blinking for a
		// paused track on this list, reconciles the service's playlist with this one and then
		// consumes any queued auto-play.
		serviceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				serviceBound = true;
				
				// Runs before the playlist handoff below, so the controls first reflect whatever
				// the service is already doing.
				updatePlayerUi();
				
				// A paused track on this list blinks its time; a new bind has no blinker running yet.
				if (audioService != null && isPlaylistPlaying() &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}
				
				// Three outcomes. If the service has no list or an empty one, it takes this list.
				// If it holds the same list, this activity adopts the service's object, so indices
				// and the current track agree and the adapter is re-pointed at it. If it holds a
				// different list, that list is left playing untouched.
				if (playlist != null && audioService != null)
				{
					Playlist current = audioService.getPlaylist();
					if (current == null || current.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoResume(false);
					}
					else
					{
						if (playlist.isSameAs(current))
						{
							playlist = current;
							audioService.startIndex = 0;
							audioService.setAutoResume(false);
							
							PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(current);
						}
					}
					
					// A queued AutoPlayTrack wins over pendingRefresh. For example, AutoPlayTrack
					// 3 plays track 3 and resets to -1, and clearing pendingRefresh stops a second
					// start of track 0.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						pendingRefresh = false;
					}
					else if (pendingRefresh)
					{
						playTrack(0);
						pendingRefresh = false;
					}
				}
				
				// Indicators are redrawn from the saved preferences, because the service's list
				// may have replaced the local one above.
				updateShuffleIndicator(getShuffleMode());
				updateRepeatIndicator(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				serviceBound = false;
			}
		
		};
		
		// Connection to AudioCacheService. It selects the shared cache file first, then merges
		// this screen's own cache file into it, and only after both starts the sync task, so the
		// sync reads merged records.
		cacheConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder binder)
			{
				cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				cacheBound = true;
				cacheService.switchFile("audio_cache.dat");
				cacheService.mergeCache("Audio587947_cache.dat");

				// Brings the cache records of the list's tracks into line with the files and the player.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio587947.this;
				cacheSyncTask.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				cacheBound = false;
				cacheRequest = null;
			}
		
		};
	}

	/**
	 * Builds the share text. The title is followed by whichever of artist, album and year are
	 * non-empty in parentheses, and a web URL is appended. For example, title "Song", artist "A",
	 * no album and year "1999" give "Song (A, 1999)". With no title the URI is used, and a null
	 * item passes an empty string. The result is always wrapped in the listening_to format string.
	 */
	private String describeItem(AudioItem item)
	{
		String resultText = "";
		if (item != null)
		{
			String line = item.title;
			if (line != null && line.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear)
				{
					line += " (";
					if (haveArtist)
					{
						line += artist;
						if (haveAlbum || haveYear)
							line += ", ";
					}
					if (haveAlbum)
					{
						line += album;
						if (haveYear)
							line += ", ";
					}
					if (haveYear)
						line += year;
					line += ")";
				}
				if (item.isWebUrl())
				{
					if (line.length() > 0)
						line += " ";
					line += item.uri;
				}
				resultText = line;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				resultText = item.uri;
			}
		}
		return getString(R.string.listening_to, resultText);
	}
	
	/**
	 * Second step of the permission chain, run once system settings may be written. type doubles
	 * as the runtime request code and as the sound kind. Without storage permission it shows a
	 * rationale dialog or requests directly, and returns; the outcome comes back through
	 * onRequestPermissionsResult. With permission already granted it sets the sound at once.
	 */
	private void setSoundWithPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// The rationale path keeps the pending type and index so the positive button can
				// request with the same code; the negative button or cancel drop them.
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener() {
							
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio587947.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingPermissionType);
								}
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionIndex = -1;
							break;
						}
					}
							
				},
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
							
				});
				return;
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]
						{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
				return;
			}
		}
		// Reached only when storage permission is already granted; the switch maps the request
		// code to the RingtoneManager sound type.
		switch (type)
		{
			case REQUEST_RINGTONE_PERMISSION:
				setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
			break;
			case REQUEST_NOTIFICATION_PERMISSION:
				setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
			case REQUEST_ALARM_PERMISSION:
				setAsRingtone(index, RingtoneManager.TYPE_ALARM);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}
	
	/**
	 * Asks the playlist manager service to load the saved list file. maxAgeMs goes with the
	 * request; onCreate passes 0 when the info dialog was up, otherwise 86,400,000 ms (24 × 60 ×
	 * 60 × 1000, one day). The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Intent intent = new Intent("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.action.LOAD", null, this, Audio587947_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME", "Audio587947_playlist.json");
		intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}
	
	/**
	 * Receives a fetched metadata result, possibly off the main thread, and posts the dialog work
	 * to mainHandler. The task and pending item are cleared right away, so a state save at this
	 * point will not restart the fetch.
	 */
	void showTrackInfo(AudioItem item, final DownloadResult result)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (mainHandler != null)
		{
			final AudioItem current = item;
			mainHandler.post(new Runnable() {
			
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String msg;
					// DownloadResult.empty() is compared by identity. It marks "no metadata" and
					// yields a bare title with an empty stream section.
					if (result != null && result != DownloadResult.empty())
					{
						// The station's song title is put under the track title after a blank
						// line. For example, "Morning" and "Live Set" give "Morning", an empty
						// line, then "Live Set".
						String eol = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = current.title + eol + eol + result.getSongTitle();
						else
							trackInfoTitle = current.title;
						// Only a live stream has a server status; a file's result holds its embedded
						// title alone. online 0 is shown as offline, any other value as online.
						msg = "";
						if (current.type.isLiveStream())
							msg = getString(result.online == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
								+ eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
								+ eol + getString(R.string.metadata_peak_listeners, result.peakListeners)
								+ eol + getString(R.string.metadata_max_listeners, result.maxListeners)
								+ eol + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else
					{
						trackInfoTitle = current.title;
						msg = "";
					}
					// Resetting the scroll offset and setting showingTrackInfo before showDialog
					// lets onPrepareDialog fill the view from these fields starting at the top.
					trackInfoShoutcast = msg;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = current.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and applies the active tint. Every other mode resets the
	 * drawable and applies the inactive tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}
	
	/**
	 * Applies the mode to this list and to the service's list. The service's list is reshuffled
	 * only when its order differs from the freshly shuffled local one, or when there is no local
	 * list. The mode is persisted under PLAYLIST_MODE, the key getShuffleMode reads, and commit
	 * writes it synchronously.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist current = (audioService != null ? audioService.getPlaylist() : null);
		if (current != null)
		{
			current.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !current.hasSameOrder(playlist))
					current.shuffle();
			}
		}

		updateShuffleIndicator(mode);
			
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}
	
	/**
	 * Picks the drawable per mode: the repeat-one icon for ONE_TRACK, the plain repeat icon
	 * otherwise. ONE_TRACK and ALL_TRACKS get the active tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			switch (mode)
			{
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}
	
	/**
	 * Sends the mode to the service and to the local list, then persists it under
	 * PLAYLIST_REPEAT_MODE so getRepeatMode and later screens see it.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		
		updateRepeatIndicator(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}
	
	/**
	 * One listener serves both buttons, so each caller's listener switches on the button id. The
	 * cancel listener handles back and outside taps, which press no button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
	
	/**
	 * The pause button shows only when the player is playing and its list is this one. Otherwise
	 * the play button shows, so a track playing from another screen leaves this screen's play
	 * button visible. Button views are looked up lazily and cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (isPlaying && isPlaylistPlaying())
		{
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else
		{
			if (playButton == null)
				playButton = (ImageButton)findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if (pauseButton == null)
				pauseButton = (ImageButton)findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only for a non-null URI that differs from lastBadHtml. For example, with lastBadHtml
	 * "a" a URI "b" gives true, while "a" or null gives false.
	 */
	private boolean isNewBadHtml(String html)
	{
		if (html != null && !html.equals(lastBadHtml))
			return true;
		return false;
	}
	
	/**
	 * First step of the permission chain. It stores the pending request and offers to open the
	 * system write-settings screen for this package. onActivityResult, with
	 * REQUEST_CODE_WRITE_SETTINGS, resumes the chain through setSoundWithPermission when writing
	 * is then allowed.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingPermissionType = type;
		pendingPermissionIndex = index;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The "package:" URI tells the settings screen which app to show.
							Uri uri = Uri.parse("package:com.mivorio.dev798759.app1026934");
							intent.setData(uri);
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						}
						break;
					default:
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};
		
		showConfirmDialog(msg, listener, cancelListener);
	}
	
	/**
	 * Empty or null text is ignored, so callers may pass a missing message.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() == 0)
			return;
		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}
	
	/**
	 * A colour of -1 asks for the foreground colour of the toolbar theme; any other value is used
	 * as the active colour. The inactive colour starts equal to the active one, and the theme then
	 * derives it from the active colour. Play, pause, prev, next and the time texts get the active
	 * colour; the shuffle and repeat indicators get the inactive one.
	 */
	private void applyToolbarColor(int color)
	{
		if (color == -1)
		{
			int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0)
			{
				color = ThemeAttrs.getForegroundColor(ThemeAttrs.obtainTheme(this, resId));
				this.activeColor = color;
			}
		}
		else
			this.activeColor = color;

		this.inactiveColor = this.activeColor;
		int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
		{
			inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.obtainTheme(this, resId), this.activeColor);
		}
		ImageView icon = (ImageView)findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(this.activeColor);
		text = (TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(this.activeColor);
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null)
			icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null)
			icon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null)
			icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null)
			icon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		text = (TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(this.activeColor);
	}

	/**
	 * Checks in order for mounted external storage, a list, a valid index, a non-live track and,
	 * for ringtones, telephony. Each failure shows a toast and stops. The copy and registration
	 * are left to SetRingtoneService, which gets the item, the list folder and the sound type.
	 */
	private void setAsRingtone(int selectedIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem item = null;
		if (playlist.isValidIndex(selectedIndex))
			item = playlist.getItem(selectedIndex);
		if (item == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (item.type.isLiveStream())
		{
			String text = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			return;
		}
		
		// A ringtone needs a phone radio, so devices reporting PHONE_TYPE_NONE are refused here,
		// matching the context menu, which hides the ringtone item on them.
		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
		{
			// Can't set ringtone on wifi-only device
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}
	
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}
	
	/**
	 * Marks the index current in the list, then sends the service this list and a play intent
	 * carrying the index. The track is taken from the adapter, so nothing is sent for an index the
	 * adapter has no item for, or when the service is not connected.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(index);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoResume(false);
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", index);
				startService(intent);
				
				// Clearing the cached title view makes updatePlayerUi treat the title as unset and
				// replace it with the service's now-playing text.
				trackTitleView = null;
				// If the service is not bound yet, the play intent is reused to bind, and the
				// connection callback redraws the controls once it arrives.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
					updatePlayerUi();
			}
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio587947_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getSoundTypeName(int type)
	{
		int id;
		switch (type)
		{
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}
	
	/**
	 * statusText is updated even when the title view cannot be found, so later comparisons against
	 * no_track still see the latest text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	/**
	 * Asks the playlist manager service to rebuild the list from the resource arrays. A template
	 * playlist with this screen's path, id and current modes is placed in the manager's static
	 * slot first, so the manager expands into it. The saved file name and SAVE_AFTER_EXPANDING let
	 * the manager store the result. The reply is a PLAYLIST_EXPANDED broadcast, and the spinner
	 * shown here is hidden when that or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio587947_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Audio587947/playlist_1026934_798759_587947";
		builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist template = builder.build();
		Audio587947_PlaylistManager.setCurrentPlaylist(template);
		intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587947_track_files);
		intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587947_track_titles);
		intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587947_track_descriptions);
		intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587947_track_types);
		intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME", "Audio587947_playlist.json");
		intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}
	
	/**
	 * Creates the adapter on first call and re-points it afterwards, then restores the saved
	 * scroll row. After that it honours a queued auto-play or refresh request. Playback only
	 * starts if the service is stopped, or paused on a different list, so a deliberate pause on the
	 * same list is not undone. The request flags are cleared either way.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;
		else if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587947));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		// listIndex comes from savePlaybackPosition's per-activity preferences, a different file
		// from getPrefs, and defaults to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				pendingRefresh = false;
			}
			else if (pendingRefresh)
			{
				boolean playlistChanged = !playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
					playTrack(0);
				pendingRefresh = false;
			}
		}
	}
	
	/**
	 * Stores the first fully visible row; -1 (no row fully visible) becomes 0. The list's playback
	 * state and current index go into the same per-activity preferences file.
	 */
	void savePlaybackPosition()
	{
		// Save current list position and playback state
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Named preferences file holding the shuffle and repeat modes, which setShuffleMode and
	 * setRepeatMode write and the getters read.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev798759.app1026934.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Reads the stored name, defaulting to OFF. The list and service fallbacks apply only when no
	 * preferences object is returned, because a stored name always yields a mode. Enum valueOf
	 * throws IllegalArgumentException for a name that is not a constant.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as default: the stored name decides, and the
	 * list or service is only consulted when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}
	
	/**
	 * True when the service is connected and its list isSameAs this one, whatever the playback
	 * state. The controls, the broadcast receiver and the prev/next buttons all use it to ignore a
	 * service busy with another screen's list.
	 */
	private boolean isPlaylistPlaying()
	{
		
		if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist()))
			return false;
		return true;
	}
	
	/**
	 * From API 23 writing system settings needs a separate grant checked through
	 * Settings.System.canWrite; older versions grant it with the manifest.
	 */
	private boolean canWriteSettings()
	{
		boolean allowed;
		if (Build.VERSION.SDK_INT >= 23)
		{
			allowed = Settings.System.canWrite(this);
		}
		else
			allowed = true;
		return allowed;
	}
	
	/**
	 * A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts as a
	 * device without a phone radio.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tm == null)
			return true;
		else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;
		return true;
	}
	
	/**
	 * The list is handed over through the manager's static slot before the intent, so the service
	 * finds it when it handles SAVE.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.action.SAVE", null, this, Audio587947_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.FILENAME", "Audio587947_playlist.json");
		Audio587947_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * If the menu item does not exist yet, only refreshSpinning is set, and onCreateOptionsMenu
	 * applies the spinner later. Once the spinner is applied the flag is cleared.
	 */
	void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshSpinning = false;
		}
		else
			refreshSpinning = true;
	}
	
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		refreshSpinning = false;
	}

	// Hands the loaded playlist to the audio service, keeping the current track if it is the same list
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist other = audioService.getPlaylist();
			if (other != null)
			{
				Playlist.validate();
				// When the service holds this activity's current list object, the index step is
				// skipped. When it holds a list that is not the same as the new one, the method
				// returns and the service keeps its own list. Otherwise the service list's current
				// index is kept if it still points at the service's current track. If it does not,
				// the track is found in the new list by item, then by URI. For example, a track at
				// index 4 before and at index 2 after becomes current at 2.
				if (!other.isIdenticalTo(playlist))
				{
					if (!other.isSameAs(newPlaylist))
						return;
					int index = other.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(other.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
							index = -1;
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new list takes the service's playback state, so row states drawn from it
				// match the player.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached without a service list or after the matching above; startIndex 0 mirrors the
			// other handoff sites.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The seek bar is looked up afresh because onStop clears it. When the service is absent or
	 * busy with another list, everything resets to zero with a no-track title and the list is
	 * redrawn. Otherwise the bar is sized to the duration, the times are filled, and the
	 * one-second progress ticks start if playing. The seek listener is attached on each call.
	 */
	private void updatePlayerUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is only overwritten when nothing meaningful is shown: no cached
					// view, no text yet, or the no-track text. A title set by a broadcast is
					// otherwise kept.
					if (trackTitleView == null || this.statusText == null ||
						this.statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					
					int progress = audioService.getCurrentPosition();
					String text;
					// -1 from the service means the position is unknown; it is shown as 0 and
					// "0:00".
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						text = TimeFormat.format(progress);
					}
					else
					{
						progress = 0;
						seekBar.setProgress(progress);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int duration = audioService.getDuration();
					if (duration != -1)
						text = TimeFormat.format(duration);
					else
						text = "0:00";
					setTotalTimeText(text);
					
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar view, int progress,
							boolean fromUser)
					{
						// Only moves made by the user seek, and only when this list is the one
						// playing; the time label follows the thumb in either case.
						if (fromUser && audioService != null)
						{
							if (isPlaylistPlaying())
								audioService.seekTo(progress);
							String text = TimeFormat.format(progress);
							setCurrentTimeText(text);
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar view)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar view)
					{
					}
					
				});
				boolean playing = false;
				if (audioService != null)
					playing = (audioService.isPlaying());
				updatePlayPauseButtons(playing);
			}
		}
	}

	/**
	 * Updates the bar and the current time once, then reposts itself 1000 ms later while the
	 * service reports playing, so the ticks stop on their own after a pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null && seekBar != null)
			{
				int progress = audioService.getCurrentPosition();
				String text;
				if (progress != -1)
				{
					seekBar.setProgress(progress);
					text = TimeFormat.format(progress);
				}
				else
				{
					seekBar.setProgress(progress);
					text = "0:00";
				}
				setCurrentTimeText(text);
				if (audioService.isPlaying())
					seekBar.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * The time view is forced visible after stopping, because the blinker may have left it hidden
	 * mid-cycle.
	 */
	void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private ServiceConnection serviceConnection;
	
	/**
	 * Set as soon as a bind is issued and cleared in onStop. It keeps onStart and playTrack from
	 * binding twice before the connection callback arrives.
	 */
	private boolean bindRequested = false;
	
	/**
	 * Preference keys in the getPrefs file; the repeat key's stored text differs from the
	 * constant's name.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Context menu group ids. onContextItemSelected switches on the group, while the item id
	 * carries the track index.
	 */
	private static final int RINGTONE_MENU = 1;

	private static final int NOTIFICATION_SOUND_MENU = 2;

	private static final int ALARM_SOUND_MENU = 3;

	private static final int SHARE_TRACK_MENU = 4;
	
	private static final int ADD_NEW_TO_CACHE_MENU = 11;
	
	private static final int ADD_TO_CACHE_MENU = 12;
	
	private static final int CANCEL_ADD_TO_CACHE_MENU =13;

	private static final int PLAY_MENU = 14;

	private static final int PLAYLIST_CONTEXT_PLAY_MENU = 15;

	private static final int PLAYLIST_CONTEXT_PAUSE_MENU = 16;

	private static final int PLAYLIST_CONTEXT_STOP_MENU = 17;

	private static final int RESET_TRACK_MENU = 18;

	private static final int REMOVE_FROM_CACHE_MENU = 19;

	/**
	 * Runtime permission request codes; setSoundWithPermission and onRequestPermissionsResult also
	 * use them to pick the sound type.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;

	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	
	private static final int REQUEST_ALARM_PERMISSION = 3;
	
	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * Ids for the two managed dialogs, built in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Routes the control buttons. Play sends this list and its current index to the service; pause
	 * and stop send intents and no list. Prev and next go through the service when it is on this
	 * list, and otherwise only move the local current track and redraw.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		switch (view.getId())
		{
			case R.id.play:
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						
						Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// Index 0 is used when there is no list; otherwise the list's current
						// index, which local prev/next may have moved.
						int index = 0;
						if (playlist != null)
							index = playlist.getCurrentIndex();
						intent.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", index);
						intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
						startService(intent);
						
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
			break;
			case R.id.pause:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			break;
			case R.id.stop:
				{
					if (audioService != null)
					{
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
			break;
			case R.id.prev:
				{
					if (isPlaylistPlaying())
					{
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			break;
			case R.id.next:
				if (isPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			break;
			// Toggles between the two modes; the toast text says which one is now on.
			case R.id.indicator_shuffle:
				{
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else
					{
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
				}
			break;
			case R.id.indicator_repeat:
				{
					// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, reading the stored mode each
					// time.
					Playlist.RepeatMode mode = getRepeatMode();
					switch (mode)
					{
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
						default:
						break;
					}
				}
			break;
		}
	}

	@Override
	public void onItemClick(int index)
	{
		// Negative positions, such as a RecyclerView's -1 for no position, are ignored.
		if (index < 0)
			return;
		playTrack(index);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index given in onCreateItemContextMenu; an id of -1 marks an
		// item not built there, which goes to the superclass.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);
		boolean handled = true;
		switch (item.getGroupId())
		{
		case NOTIFICATION_SOUND_MENU:
			if (!notificationAllowed)
				break;
			// Permission chain order: write-settings access first (API 23 and up), then storage
			// permission inside setSoundWithPermission, then the actual setting.
			if (!canWriteSettings())
				requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, index);
			else
				setSoundWithPermission(REQUEST_NOTIFICATION_PERMISSION, index);
		break;
		case ALARM_SOUND_MENU:
			if (!alarmAllowed)
				break;
			if (!canWriteSettings())
				requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, index);
			else
				setSoundWithPermission(REQUEST_ALARM_PERMISSION, index);
		break;
		case RINGTONE_MENU:
			if (!ringtoneAllowed)
				break;
			if (!canWriteSettings())
				requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, index);
			else
				setSoundWithPermission(REQUEST_RINGTONE_PERMISSION, index);
		break;
		case SHARE_TRACK_MENU:
			if (!shareAllowed)
				break;
			{
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(index);
					if (track != null)
					{
						// Builds the share text for the chosen row, falling back to the app name
						// when the text is empty.
						String message = describeItem(track);
						if (message.length() == 0)
							message = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, message);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
		break;
		case TRACK_INFO_MENU:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);
				if (track != null)
				{
					// Storing the item before showDialog is what makes onPrepareDialog start the
					// metadata fetch for it.
					pendingItem = track;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		break;
		case PLAY_MENU:
		case PLAYLIST_CONTEXT_PLAY_MENU:
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		break;
		case PLAYLIST_CONTEXT_PAUSE_MENU:
			// Pause and stop act only when this list is the service's and the chosen row is its
			// current track, so a context menu on another row does nothing.
			if (audioService != null && playlist != null)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (isCurrentPlaylist && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intentPause);
				}
			}
		break;
		case PLAYLIST_CONTEXT_STOP_MENU:
			if (audioService != null && playlist != null)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (isCurrentPlaylist && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intentStop);
				}
			}
		break;
		case RESET_TRACK_MENU:
			if (audioService != null && playlist != null)
			{
				// Resetting the current track seeks the player to 0 and clears the cached
				// progress. Any other row only clears its cached progress, and only when the cache
				// service is bound. The list is redrawn when either happened.
				boolean changed = false;
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (isCurrentPlaylist && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (cacheService != null)
						cacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}
				else if (cacheService != null)
				{
					cacheService.setProgress(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		break;
		case ADD_NEW_TO_CACHE_MENU:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);
				if (track != null && track.isDownloadable())
				{
					// Only non-live tracks are downloaded here.
					boolean local = !track.type.isLiveStream();
					if (local)
					{
						// Two ids from IdGenerator give the play and load PendingIntents distinct
						// request codes, so neither replaces an existing PendingIntent that has an
						// equal intent.
						int requestCode = IdGenerator.next();
						Playlist saved = playlist;
						String trackTitle = track.title;
						Intent intentPlay = new Intent("com.mivorio.dev798759.app1026934.audio.action.PLAY", null, this, AudioService.class);
						intentPlay.putExtra("com.mivorio.dev798759.app1026934.extra.TRACK_INDEX", index);
						intentPlay.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
						if (saved != null)
						{
							intentPlay.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_ID", saved.id);
						}
						// Once the download completes, the play intent tells the service which
						// list and track to play. It carries the list id, the manager's action
						// prefix, the title, and a PendingIntent that reloads the saved list file.
						intentPlay.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_MANAGER_PREFIX", Audio587947_PlaylistManager.getActionPrefix());
						if (trackTitle != null && !trackTitle.isEmpty())
							intentPlay.putExtra("com.mivorio.dev798759.app1026934.extra.TITLE", trackTitle);
						String fn = "Audio587947_playlist.json";
						Intent loadIntent = Audio587947_PlaylistManager.createLoadIntent(this, fn);
						PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
								loadIntent, 0);
						intentPlay.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
						PendingIntent resultPendingIntent = PendingIntent.getService(
								this, requestCode, intentPlay, 0);
						if (resultPendingIntent == null)
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						else
						{
							// Bound: the service's download call takes the autoplay PendingIntent
							// directly. Unbound: the same request goes out as a DOWNLOAD intent
							// with AUTOPLAY true.
							if (cacheService != null)
								cacheService.download(track.uri, false, true, resultPendingIntent);
							else
							{
								Intent intent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", track.uri);
								intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY_INTENT", resultPendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
			}
		break;
		case ADD_TO_CACHE_MENU:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);
				if (track != null && track.isDownloadable())
				{
					boolean local = !track.type.isLiveStream();
					if (local)
					{
						// Plain caching without autoplay; unbound, the DOWNLOAD intent carries
						// AUTOPLAY false.
						if (cacheService != null)
							cacheService.downloadFile(track.uri);
						else
						{
							Intent intent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", track.uri);
							intent.putExtra("com.mivorio.dev798759.app1026934.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
		break;
		case CANCEL_ADD_TO_CACHE_MENU:
			// Cancelling needs the bound service; no intent fallback exists for it.
			if (playlist != null && cacheService != null)
			{
				AudioItem track = playlist.getItem(index);
				if (track != null)
				{
					cacheService.cancelDownload(track.uri);
				}
			}
		break;
		case REMOVE_FROM_CACHE_MENU:
			if (playlist != null)
			{
				AudioItem track = playlist.getItem(index);
				if (track != null)
				{
					if (cacheService != null)
						cacheService.deleteCachedFile(track.uri);
					else
					{
						Intent intent = new Intent("com.mivorio.dev798759.app1026934.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev798759.app1026934.extra.FROM_URI", track.uri);
						startService(intent);
					}
				}
			}
		break;
		default:
			handled = super.onContextItemSelected(item);
		break;
		}
		return handled;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	int accentColor = -1;
	
	/**
	 * Inflates the control stub and wires the buttons, then sets up the recycler. After that it
	 * restores saved dialog and toolbar state, reads AutoPlayTrack, and chooses how to get the
	 * list. It finishes with volume stream, ads, display rotation and toolbar colours.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Audio587947_activity_title);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (inflated == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1)
			accentColor = AppInfo.getAccentColor(this);

		// A restored pending fetch counts as a visible info dialog too, which affects the load age
		// below.
		boolean showingInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				showingInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		
		pendingRefresh = false;
		// If the manager is already loading or expanding, no new request is started; its broadcast
		// reaches the receiver registered in onStart. Otherwise an expandable list is loaded from
		// file with a max age of 0 or one day, and a plain list is built from resources and shown
		// at once.
		if (!Audio587947_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio587947_track_types, R.array.Audio587947_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist((showingTrackInfo || showingInfo ? 0 : (24 * 60 * 60 * 1000)));
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Audio587947/playlist_1026934_798759_587947";
				builder = builder.fromResources(this, R.array.Audio587947_track_files, R.array.Audio587947_track_titles,
						R.array.Audio587947_track_descriptions, R.array.Audio587947_track_types);
				builder.loadPolicy = Playlist.LoadPolicy.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		}
		else
		{
			// On first creation during a running manager job the flags are derived from the
			// resources; after recreation the saved values are kept.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio587947_track_types, R.array.Audio587947_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio587947_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
		// -1 makes applyToolbarColor take the colour from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyToolbarColor(-1);
	}
	
	/**
	 * Managed dialogs, built once per id and refilled in onPrepareDialog. The info dialog's view
	 * is kept so it can be filled and scrolled; OK and cancel both clear showingTrackInfo.
	 * Cancelling the progress dialog cancels a running fetch and drops the pending item.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog result = null;
		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				result = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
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
			break;
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
				});
				result = dialog;
			}
			break;
			default:
				result = super.onCreateDialog(id);
		}
		return result;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		return parentHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	/**
	 * The share item is pinned or removed per shareAsAction. The refresh item is removed unless
	 * needed; when kept, a spinner requested earlier is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		if (!needRefreshAction)
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		else
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				showRefreshAction();
		}

		return super.onCreateOptionsMenu(inflater, menu, isDetailActivity());
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * After the settings screen, the chain continues only if writing is now allowed and a request
	 * is still pending; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// coming from set permissions
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingPermissionType != -1 && pendingPermissionIndex != -1)
					setSoundWithPermission(pendingPermissionType, pendingPermissionIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Cancels a running fetch so its callback does not post to a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Stop, goto, refresh and share are always marked handled. The shuffle items leave handled
	 * false, so the superclass also sees them. The repeat items count as handled only when a list
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
			break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			break;
			case R.id.refresh:
				// The scroll row is saved before expansion so refreshAdapter can return to it when
				// the expanded list arrives.
				savePlaybackPosition();
					
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
			break;
			case R.id.share:
				{
					String message = "";
					// Prefers the service's now-playing text (skipping the no-track text) plus a
					// web URL. Without a service track it describes the list's current item, and
					// the app name is the last fallback.
					if (audioService != null && audioService.hasTrack())
					{
						String title = audioService.getNowPlayingText();
						if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
							message = getString(R.string.listening_to, title);
						AudioItem current = audioService.getCurrentItem();
						if (current != null && current.isWebUrl())
						{
							if (message.length() > 0)
								message += " ";
							message += current.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						message = describeItem(playlist.getCurrentItem());
					}
					if (message.length() == 0)
						message = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
						
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, message);
					startActivity(intent);
				}
				handled = true;
			break;
			case R.id.shuffle_mode_off:
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				}
			break;
			case R.id.shuffle_mode_on:
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				}
			break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			break;
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			return false;
		}
		else
			return true;
	}
	
	/**
	 * Saves the scroll row and playback state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		
		savePlaybackPosition();
		retainingInstance = false;
	}
	
	/**
	 * GETTING_TRACK_INFO starts the fetch for pendingItem, and its callbacks end in showTrackInfo.
	 * A live stream is downloaded unless its URI matches lastBadHtml, which gives an empty result
	 * at once. An asset is opened from the list folder. For example, folder "sounds" and URI
	 * "a.mp3" open "sounds/a.mp3". Anything else is read as a file. With no pending item a
	 * runnable is posted instead.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_GETTING_TRACK_INFO:
			{
				if (pendingItem != null)
				{
					AudioItem item = pendingItem;
					if (item.type.isLiveStream())
					{
						if (isNewBadHtml(item.uri))
						{
							pendingItem = item;
							Audio587947_StreamMetadataCallback callback = new Audio587947_StreamMetadataCallback(this, item);
							Downloader task = new Downloader(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
						else
							showTrackInfo(item, DownloadResult.empty());
					}
					else
					{
						pendingItem = item;
						Audio587947_MetadataCallback callback = new Audio587947_MetadataCallback(this, item);
						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(callback);
							trackInfoTask = task;
							try
							{
								String file = item.uri;
								if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
									file = playlist.folder + "/" + file;
								AssetFileDescriptor fd = getAssets().openFd(file);
								task.execute(new AssetFileDescriptor[] { fd });
							}
							catch (IOException e)
							{
								e.printStackTrace();
								trackInfoTask = null;
								pendingItem = null;
								if (mainHandler != null)
								{
									mainHandler.post(new Audio587947_ShowTrackInfoFailure(this, item));
								}
							}
						}
						else
						{
							FileMetadataTask task = new FileMetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[] { item.uri });
						}
					}
				}
				else
				{
					if (mainHandler != null)
					{
						mainHandler.post(new Audio587947_NoPendingItemRunnable(this));
					}
				}
			}
			break;
			// Each section's heading, divider and text show only when its field is non-empty.
			// Title falls back to the no-title string, and the dialog is refilled from the fields
			// alone, so it looks the same after recreation.
			case DIALOG_SHOW_TRACK_INFO:
			{
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
							textView.setText(trackInfoTitle);
						else
							textView.setText(getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null)
							artistHeading.setVisibility(View.VISIBLE);
						if (artistLine != null)
							artistLine.setVisibility(View.VISIBLE);
						if (artistText != null){
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}else {
						if (artistHeading != null)
							artistHeading.setVisibility(View.GONE);
						if (artistLine != null)
							artistLine.setVisibility(View.GONE);
						if (artistText != null)
							artistText.setVisibility(View.GONE);
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null)
							albumHeading.setVisibility(View.VISIBLE);
						if (albumLine != null)
							albumLine.setVisibility(View.VISIBLE);
						if (albumText != null){
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}else {
						if (albumHeading != null)
							albumHeading.setVisibility(View.GONE);
						if (albumLine != null)
							albumLine.setVisibility(View.GONE);
						if (albumText != null)
							albumText.setVisibility(View.GONE);
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null)
							yearHeading.setVisibility(View.VISIBLE);
						if (yearLine != null)
							yearLine.setVisibility(View.VISIBLE);
						if (yearText != null){
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}else {
						if (yearHeading != null)
							yearHeading.setVisibility(View.GONE);
						if (yearLine != null)
							yearLine.setVisibility(View.GONE);
						if (yearText != null)
							yearText.setVisibility(View.GONE);
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.VISIBLE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.VISIBLE);
						if (shoutcastText != null){
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}else {
						if (shoutcastHeading != null)
							shoutcastHeading.setVisibility(View.GONE);
						if (shoutcastLine != null)
							shoutcastLine.setVisibility(View.GONE);
						if (shoutcastText != null)
							shoutcastText.setVisibility(View.GONE);
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.VISIBLE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.VISIBLE);
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posting defers the scroll until the view has laid out the new
								// text; scrolling earlier would be clipped to the old content
								// height.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
									
								});
							}
						}
					}else {
						if (descriptionHeading != null)
							descriptionHeading.setVisibility(View.GONE);
						if (descriptionLine != null)
							descriptionLine.setVisibility(View.GONE);
						if (descriptionText != null)
							descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		}
	}
	
	/**
	 * Checks the submenu item matching the stored modes. Any non-SEQUENTIAL shuffle mode checks
	 * "on", and any repeat mode other than the two named ones checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int resId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					resId = R.id.shuffle_mode_off;
				MenuItem sub = subMenu.findItem(resId);
				if (sub != null)
					sub.setChecked(true);
			}
		}
		
		item = menu.findItem(R.id.repeat_mode);
		if (item != null)
		{
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				switch (mode)
				{
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem sub = subMenu.findItem(resId);
				if (sub != null)
					sub.setChecked(true);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * A grant carries out the pending sound setting with the stored index; a denial or empty
	 * result does nothing. The pending request is cleared after every code, including ones passed
	 * to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
				{
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
						setAsRingtone(pendingPermissionIndex,
							RingtoneManager.TYPE_RINGTONE);
				}
			break;
			case REQUEST_NOTIFICATION_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionIndex,
							RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			case REQUEST_ALARM_PERMISSION:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingPermissionIndex,
							RingtoneManager.TYPE_ALARM);
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}
	
	/**
	 * On return to the screen, an expanded status expands again, and a saved status reloads the
	 * file with a one-day max age. Other statuses leave the current list alone.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio587947_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * pendingItem is saved only when present, so its absence restores as null. The scroll offset
	 * is read from the live dialog just before saving.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	/**
	 * Binds the audio service with a START intent unless already bound or binding. The cache
	 * service is bound on every start, since onStop always unbinds it. The three local receivers
	 * are registered only when absent, keeping registration one-to-one with onStop's
	 * unregistration. The controls are then redrawn.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev798759.app1026934.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev798759.app1026934.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the cache service; its connection merges this screen's cache file and syncs the
		// list with the cache. onStop unbinds it.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		IntentFilter in = new IntentFilter("com.mivorio.dev798759.app1026934.broadcast.STATE_CHANGED");
		in.addAction("com.mivorio.dev798759.app1026934.broadcast.NOW_PLAYING_TEXT_CHANGED");
		in.addAction("com.mivorio.dev798759.app1026934.broadcast.POSITION_CHANGED");
		in.addAction("com.mivorio.dev798759.app1026934.broadcast.TRACK_CHANGED");
		in.addAction("com.mivorio.dev798759.app1026934.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		if (audioServiceReceiver == null) {
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(this.audioServiceReceiver, in);
			}
		}
		in = new IntentFilter("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_SET");
		in.addAction("com.mivorio.dev798759.app1026934.SetRingtoneService.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		if (ringtoneReceiver == null)
		{
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, in);
			}
		}
		
		in = new IntentFilter("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.broadcast.PLAYLIST_LOADED");
		in.addAction("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		in.addAction("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.broadcast.PLAYLIST_SAVED");
		in.addAction("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		in.addAction("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlistReceiver == null)
		{
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, in);
			}
		}
		
		updatePlayerUi();
	}
	
	@Override
	protected void onStop()
	{
		// The list is saved only when the manager is not already saving or expanding, so a running
		// job is not overlapped.
		super.onStop();
		
		if (playlistExpandable)
		{
			if (!Audio587947_PlaylistManager.isSavingOrExpanding(this))
				savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		unbindService(cacheConnection);
		cacheBound = false;
		// Unbinding when bound or still binding. bindRequested is reset so onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Clearing cached views makes the next start look them up again.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	
	/**
	 * -1 means no background colour, so the control bar keeps its colour; the text colour always
	 * goes to applyToolbarColor, where -1 picks the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor)
	{
		if (backColor != -1)
		{
			toolbarColor = backColor;
			LinearLayout ll = (LinearLayout)findViewById(R.id.music_controls);
			if (ll != null)
			{
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
	
	/**
	 * Builds the long-press menu for a valid row. Each item uses the row index as item id, the
	 * track title heads the menu, and the ringtone entry is left out on devices without telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_MENU, index, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			if (ringtoneAllowed)
			{
				if (hasTelephony())
					menu.add(RINGTONE_MENU, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(NOTIFICATION_SOUND_MENU, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(ALARM_SOUND_MENU, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(SHARE_TRACK_MENU, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Reconciles the cache records of this list's tracks on a worker thread, reading the
	 * activity's fields directly. It returns whether any record changed, and onPostExecute then
	 * redraws the list. The loops check isCancelled so onStop can end the work early.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio587947 activity;
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean resultValue = false;
			
			if (activity.playlist == null || activity.cacheService == null)
				return new Boolean(resultValue);
			
			boolean cachingEnabled = CachePolicy.isCacheEnabled();
			boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
			
			if (activity.audioService != null)
			{
				boolean serviceOnThisList;
				AudioItem current;
				// When the service is on another list, an empty item is used so no row matches as
				// current.
				if (activity.playlist.isSameAs(activity.audioService.getPlaylist()))
				{
					current = activity.audioService.getCurrentItem();
					serviceOnThisList = true;
				}
				else
				{
					current = AudioItem.empty();
					serviceOnThisList = false;
				}
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i)
				{
					if (isCancelled())
						break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					String url = item.uri;
					boolean itemIsCurrent = item.matches(current);
					if (activity.cacheService.isTracked(url))
					{
						CacheItem cacheItem = activity.cacheService.getCacheItem(url);
						// A pinned record stays pinned only while caching is enabled and its file
						// exists; otherwise it is unpinned. For example, a pinned track whose file
						// was deleted is unpinned and counts as a change.
						if (cacheItem.pinned)
						{
							boolean exists = false;
							if (cachingEnabled && activity.cacheService != null &&
								cacheItem.filePath != null && cacheItem.filePath.length() > 0)
							{
								File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
								exists = file.exists();
							}
							if (!exists)
							{
								activity.cacheService.setPinned(url, false);
								resultValue = true;
							}
						}
						else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
						{
							boolean exists = false;
							if (cachingEnabled && activity.cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0)
							{
								File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
								exists = file.exists();
							}
							if (exists)
								activity.cacheService.setPinned(url, true);
							else
							{
								activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
							resultValue = true;
						}
						CacheItem.CacheState state = cacheItem.state;
						// Queued downloadable non-live tracks are started when auto-download is
						// on.
						if (autoDownload && state == CacheItem.CacheState.QUEUED)
						{
							if (item.isDownloadable() && !item.type.isLiveStream())
								activity.cacheService.downloadFile(item.uri);
						}
						else if (state == CacheItem.CacheState.PLAYING ||
								state == CacheItem.CacheState.STREAMING)
						{

							// A record still marked playing or streaming is set to STOPPED unless
							// it is the service's current track on this list.
							if (!serviceOnThisList || !itemIsCurrent)
							{
								activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
								resultValue = true;
							}
						}
					}
					CacheItem.CacheState nstate;
					// The service's current track on this list gets STREAMING, PLAYING or PAUSED
					// from the player; any other player state leaves its record untouched.
					if (serviceOnThisList && itemIsCurrent)
					{
						if (activity.audioService.isPlaying())
						{
							if (activity.audioService.isStreaming())
								nstate = CacheItem.CacheState.STREAMING;
							else
								nstate = CacheItem.CacheState.PLAYING;
						}
						else if (activity.audioService.isPaused())
							nstate = CacheItem.CacheState.PAUSED;
						else
							continue;
						activity.cacheService.setStatus(url, nstate);
						resultValue = true;
					}
				}
			}
			else
			{
				int count = activity.playlist.size();
				for (int i = 0; i < count; ++i)
				{
					if (isCancelled())
						break;
					AudioItem item = activity.playlist.getItem(i);
					if (item == null)
						continue;
					String url = item.uri;
					if (activity.cacheService.isTracked(url))
					{
						CacheItem cacheItem = activity.cacheService.getCacheItem(url);
						if (cacheItem.pinned)
						{
							boolean exists = false;
							if (cachingEnabled && activity.cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0)
							{
								File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
								exists = file.exists();
							}
							if (!exists)
								activity.cacheService.setPinned(url, false);
							else
								continue;
						}
						else
						{
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
							boolean exists = false;
							if (cachingEnabled && activity.cacheService != null &&
									cacheItem.filePath != null && cacheItem.filePath.length() > 0)
							{
								File file = new File(activity.cacheService.getFilePath(cacheItem.filePath));
								exists = file.exists();
							}
							if (exists)
								activity.cacheService.setPinned(url, true);
							else
							{
								activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
							}
						}
						resultValue = true;
					}
				}
			}
			return new Boolean(resultValue);
		}
		
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean updated = (Boolean)result;
			if (isCancelled())
				return;
			if (updated && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev798759.app1026934.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev798759.app1026934.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Ignore this if it's not the same playlist!
			String action = intent.getAction();
			// Every broadcast is dropped while the service is on another list, so another screen's
			// player never moves these controls.
			if (!isPlaylistPlaying())
				return;

			if ("com.mivorio.dev798759.app1026934.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.STATE");
				// Enum valueOf throws IllegalArgumentException for a missing or unknown state
				// name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				
				switch (state)
				{
				// Pause shows the play button and starts the time blinking; playing, preparing and
				// stopped all stop it.
				case Paused:
					{
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
					}
				break;
				case Playing:
					{
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopBlinking();
					}
				break;
				case Preparing:
					{
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				break;
				case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, a real track title is cleared to an empty string, while the
						// no-track text is left in place.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
					}
				break;
				default:
				break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev798759.app1026934.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int progress = intent.getIntExtra("com.mivorio.dev798759.app1026934.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					String text = TimeFormat.format(progress);
					setCurrentTimeText(text);
				}
			}
			else if ("com.mivorio.dev798759.app1026934.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no-track string. A non-empty text is blanked while the
				// player is stopped and a real title is showing, so a late update cannot revive
				// the title of a stopped track.
				String text = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				else
					text = getString(R.string.no_track);
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev798759.app1026934.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev798759.app1026934.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.mivorio.dev798759.app1026934.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}
	
	/**
	 * Applies the playlist manager's results. A loaded or expanded list replaces the local one,
	 * keeps the stored modes, goes to the service and is redrawn. A missing file triggers
	 * expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local list is replaced. It is true when there is no service,
				// or when the service holds a list not the same as the old local one; a service
				// with no list counts as unchanged.
				boolean playlistChanged = (audioService == null || 
					(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands over the loaded list through its static slot.
				Playlist other = Audio587947_PlaylistManager.getCurrentPlaylist();
				if (other != null)
				{
					playlist = other;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is saved straight back, with the stored modes applied.
					savePlaylist();
					// When the service was on the old version of this list, it now gets the new
					// object as well.
					if (!playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerUi();

					if (audioService != null && isPlaylistPlaying() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			else if ("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistChanged = (audioService == null ||
						(audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist other = Audio587947_PlaylistManager.getCurrentPlaylist();
				if (other != null)
				{
					playlist = other;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (!playlistChanged)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev798759.app1026934.Audio587947.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev798759.app1026934.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Enum valueOf throws IllegalArgumentException for an unknown status name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
					break;
					case ERROR_LOADING:
					case ERROR_SAVING:
					break;
					default:
					break;
					}
				}
			}
		}
	}
}
