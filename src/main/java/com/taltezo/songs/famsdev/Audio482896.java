/*
 * Runs the audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView and
 * controls playback in a bound AudioService by sending it start-service intents for play, pause,
 * stop, next and previous. The service is bound in onStart and unbound in onStop; when it
 * connects, the local playlist and the service's playlist are reconciled and any pending autoplay
 * request is carried out. A second binding to AudioCacheService feeds a background CacheSyncTask
 * that matches each track's cache state against the files on storage. Local broadcast receivers
 * update the title, seek bar, buttons and list as service and playlist-manager events arrive, and
 * context menus offer track info, sharing, set-as-ringtone and cache actions.
 */
package com.taltezo.songs.famsdev;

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
 * Acts as the click listener for the transport and mode buttons and as the adapter's item-click
 * and long-click listener, so row taps reach onTrackSelected and row context menus are built by
 * onItemLongClick.
 */
public class Audio482896 extends
        com.taltezo.songs.famsdev.AndromoActivity
        implements View.OnClickListener,
        com.taltezo.songs.famsdev.PlaylistAdapter.OnItemClickListener,
        com.taltezo.songs.famsdev.PlaylistAdapter.OnItemLongClickListener {
	/**
	 * One ParentChecker is shared by every instance of this activity; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();
	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
	 * share actions reuse it.
	 */
	int appNameResId = -1;
	/**
	 * These four flags decide which context menu entries onItemLongClick adds, and
	 * onContextItemSelected checks them again before acting on a selection.
	 */
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	/**
	 * When true, onCreateOptionsMenu pins the share item to the toolbar with its icon; when false,
	 * the item is removed from the menu.
	 */
	private boolean showShareAction = true;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound is set only once onServiceConnected runs, while serviceBinding is set as soon
	 * as bindService is called. onStart binds only when both are false, and onStop unbinds when
	 * either one is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Reused by showToast, so a quick series of shuffle or repeat messages replaces the text of
	 * one toast instead of queuing several.
	 */
	private Toast toast = null;
	private String statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Decided in onCreate and saved across recreation. onRestart and onStop call the playlist
	 * manager only when this is true.
	 */
	private boolean playlistExpandable;
	/**
	 * When true and no explicit track was requested, refreshList or onServiceConnected starts
	 * track 0 and then clears the flag.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * refreshPending records a spinner request made before the refresh menu item existed.
	 * refreshNeeded decides whether that menu item is kept at all.
	 */
	private boolean refreshPending;
	private boolean refreshNeeded;
	private Playlist playlist;
	private boolean blinkState = false;
	/**
	 * Created when the activity is constructed, so its posted runnables run on the main thread.
	 * The dialog code uses it to step out of the current dialog callback.
	 */
	private final Handler handler = new Handler();
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder service)
		{
			// The binder is a LocalBinder that holds a reference to the service, and get() can
			// return null. Every use below is therefore guarded by a null check on audioService.
			audioService = (AudioService)((LocalBinder)service).serviceRef.get ();
			serviceBound = true;
			// update our UI
			refreshPlaybackUi ();
			if (audioService != null && isPlayingThisPlaylist ()
				&& audioService.getState () == AudioService.PlayState.Paused)
			{
				// A playlist that is already paused in the service makes the current-time label
				// blink, the same as a Paused broadcast does.
				if (blinkTimer != null)
					blinkTimer.start ();
			}
			if (playlist != null && audioService != null)
			{
				// check to see if service playlist is different from local one
				final Playlist servicePlaylist = audioService.getPlaylist ();
				// When the service already holds a non-empty list that isSamePlaylist matches, the
				// service's instance is adopted so the adapter shows the service's current index
				// and order. When it is a different playlist, the local one is kept and the
				// service is left alone.
				if (servicePlaylist != null && servicePlaylist.size () != 0)
				{
					if (playlist.isSamePlaylist (servicePlaylist))
					{
						// yes, so use service's version
						playlist = servicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay (false);
						PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter ();

						if (listAdapter != null)
							listAdapter.setPlaylist (servicePlaylist);
					}
				}
				else
				{
					// The service has no playlist or an empty one, so the local playlist is handed
					// to it without starting playback.
					audioService.setPlaylist (playlist);
					audioService.playerType = 0;
					audioService.setAutoPlay (false);
				}
				// now, if a track has been requested, go ahead and start playing it
				if (autoPlayTrack >= 0)
				{
					// A track index from the launching intent takes priority over autoPlayPending.
					// Both are cleared so a later reconnect does not start playback again.
					playTrackAt (autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt (0);
					autoPlayPending = false;
				}
			}
			// The indicators show the modes stored in preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator (getShuffleMode ());
			updateRepeatIndicator (getRepeatMode ());
		}

		@Override
		public void onServiceDisconnected (ComponentName className)
		{
			// Only the bound flag is cleared here. audioService keeps its last reference until
			// onDestroy clears it.
			serviceBound = false;
		}
	};
	/**
	 * Tracks the AudioCacheService binding; onStop clears it whether or not an unbind happened.
	 */
	private boolean cacheServiceBound;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get ();
			cacheServiceBound = true;
			// The cache service is told which file to use and asked to load this activity's cache
			// file before the sync starts. startCacheSync returns at once if the playlist has not
			// arrived yet, and refreshList starts it later.
			audioCacheService.selectFile ("audio_cache.dat");
			audioCacheService.requestLoad ("Audio482896_cache.dat");
			startCacheSync ();
		}

		@Override
		public void onServiceDisconnected (ComponentName className)
		{
			cacheServiceBound = false;
			loaderTask = null;
		}
	};

	/**
	 * swatchColor comes from onToolbarSwatchReady. primaryColor and secondaryColor start at a
	 * preset value that applyThemeColors replaces when the toolbar theme supplies one.
	 */
	private int swatchColor;
	private int primaryColor = -0x20000001;
	private int secondaryColor = -0x20000001;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private CacheStateListener loaderTask;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private SeekBar seekBar;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * -1 means no request is pending. Otherwise the type is 1, 2 or 3 (ringtone, notification,
	 * alarm, as in the context menu groups) and the track is the row index. Both survive the
	 * asynchronous permission round trips and are reset when the flow ends.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;
	/**
	 * Read from PodcastPreferences in onStart; the intents this activity sends carry the literal
	 * player type 0.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * At most one sync task runs at a time: startCacheSync cancels the previous one and onStop
	 * cancels the current one.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Each tick of the BlinkHelper runs this runnable. It shows the current-time label when
	 * blinkState is true and hides it otherwise, then flips the state, so successive ticks
	 * alternate between visible and hidden.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper (new Runnable () {
		@Override
		public void run ()
		{
			if (currentTimeView != null)
			{
				// toggle the time view between visible and invisible
				currentTimeView.setVisibility (blinkState == true
					? View.VISIBLE : View.INVISIBLE);
				// change blink state
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Polls the service once a second while it is playing. It reposts itself only while isPlaying
	 * is true, so polling stops on its own after a pause or stop; refreshPlaybackUi starts it
	 * again.
	 */
	private Runnable progressRunnable = new Runnable () {
		@Override
		public void run()
		{
			if (audioService == null)
				return;
			if (seekBar != null)
			{
				int seekPos = audioService.getCurrentPosition ();
				// -1 means the service has no position. The bar is still given -1, which the
				// SeekBar clamps to its minimum, and the label shows 0:00.
				if (seekPos != -1)
				{
					seekBar.setProgress (seekPos);
					setCurrentTimeText (TimeFormat.format (seekPos));
				}
				else
				{
					seekBar.setProgress (seekPos);
					setCurrentTimeText ("0:00");
				}
				if (audioService.isPlaying () == true)
					seekBar.postDelayed (progressRunnable, 1000);
			}
		}
	};
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means no track was
	 * requested.
	 */
	private int autoPlayTrack = -1;

	/**
	 * The shown track info is kept in these fields. onSaveInstanceState stores them and onCreate
	 * restores them, so onPrepareDialog can refill an open info dialog after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
	 * fills it each time it is shown.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog; onPrepareDialog and
	 * onSaveInstanceState look up its child views.
	 */
	private View trackInfoView;
	/**
	 * The item whose info is being looked up, or null when no lookup runs. It is saved as a
	 * parcelable so a recreated activity knows a lookup was in progress.
	 */
	AudioItem gettingTrackItem;
	/**
	 * Holds the uri of the last live stream whose status lookup returned nothing; isNewHtml skips
	 * querying that uri again. It is volatile because it is written from a task result listener.
	 */
	volatile String lastBadHtml;
	/**
	 * The lookup task currently running. It is cancelled in onDestroy or when the progress dialog
	 * is cancelled, and cleared when a result arrives.
	 */
	InfoTask infoTask;
	private static boolean enabled = true;

	private static String getEventName ()
	{
		// Builds the name "audio_event" by lowercasing the type word and adding the suffix.
		return "Audio".toLowerCase () + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics ()
	{
		return getString (R.string.Audio482896_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray ()
	{
		// The parent activity class names come from a string-array resource and are not hard-coded
		// here.
		return getResources ().getStringArray (R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity ()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable ()
	{
		return parentHelper.isReachable (this, "material");
	}

	@Override
	protected boolean isToolbarEnabled ()
	{
		return true;
	}

	@Override
	protected void setContentView ()
	{
		setContentView (R.layout.audio_main);
	}

	/**
	 * Negative positions mean the adapter has no row to report, so they are ignored.
	 */
	@Override
	public final void onTrackSelected (int position)
	{
		if (position < 0)
			return;

		playTrackAt (position);
		getEventName ();
		getActivityTitleForAnalytics ();
	}

	/**
	 * Each context entry's group id selects the action and its item id carries the row position;
	 * onContextItemSelected decodes both. Invalid positions produce no menu entries at all.
	 */
	@Override
	public final void onItemLongClick (ContextMenu menu, int position)
	{
		if (playlist == null)
			return;
		if (!playlist.isValidIndex (position))
			return;
		AudioItem item = playlist.getItem (position);
		if (item != null)
		{
			menu.setHeaderTitle (item.title);
			menu.add (6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle (R.string.audio_context_menu_title);

		// The ringtone entry also needs hasPhoneService, so devices whose telephony type is NONE
		// never offer it.
		if (allowRingtone && hasPhoneService ())
			menu.add (1, position, 0, R.string.audio_context_menu_ringtone);
		if (allowNotificationSound)
			menu.add (2, position, 0, R.string.audio_context_menu_notification_sound);
		if (allowAlarmSound)
			menu.add (3, position, 0, R.string.audio_context_menu_alarm_sound);
		if (allowShare)
			menu.add (4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the one requestSettingsPermission uses to open the system
		// write-settings screen. On return the set-as flow resumes only if the permission is now
		// granted and a request is still pending; otherwise the pending request is dropped.
		switch (requestCode)
		{
			case 50:
			{
				if (canWriteSettings ())
				{
					if (pendingPermissionType != -1 && pendingPermissionTrack != -1)
						requestSetAs (pendingPermissionType, pendingPermissionTrack);
				}
				else
				{
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
				}
				break;
			}
		}
		// The superclass receives every result, including code 50.
		super.onActivityResult (requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed ()
	{
		super.onBackPressed ();
	}

	@Override
	public void onClick (View v)
	{
		if (v == null)
			return;
		// Dispatches on the id of the tapped control; ids not listed here do nothing.
		int vid = v.getId ();
		if (vid == R.id.play)
		{
			if (audioService != null)
			{
				// Play hands the local playlist to the service and asks it to play the current
				// index, or index 0 when there is no playlist. With no service connected the tap
				// does nothing.
				audioService.setPlaylist (playlist);
				audioService.playerType = 0;
				// The intents are built from the service's own action strings and class, so the
				// action names are defined only by the service.
				Intent playIntent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
				// make sure we provide index for current track
				int trackIndex = playlist != null
					? playlist.getCurrentIndex () : 0;
				playIntent.putExtra ("com.taltezo.songs.famsdev.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra ("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", 0);
				startService (playIntent);
				getEventName ();
				getActivityTitleForAnalytics ();
			}
		}
		else if (vid == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
				startService (pauseIntent);
			}
		}
		else if (vid == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
				startService (stopIntent);
			}
		}
		else if (vid == R.id.prev)
		{
			// When the service is playing this playlist, the service moves to the other track.
			// Otherwise only the local cursor moves and the list redraws to show the new current
			// row. With no playlist a toast is shown.
			if (isPlayingThisPlaylist ())
			{
				Intent prevIntent = new Intent (audioService.getPreviousAction (), null, this, audioService.getClass ());
				startService (prevIntent);
			}
			else if (playlist != null)
			{
				playlist.previous ();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter ();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged ();
			}
			else
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
		}
		else if (vid == R.id.next)
		{
			if (isPlayingThisPlaylist ())
			{
				Intent nextIntent = new Intent (audioService.getNextAction (), null, this, audioService.getClass ());
				startService (nextIntent);
			}
			else if (playlist != null)
			{
				playlist.next (Playlist.AdvanceType.MANUAL);
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter ();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged ();
			}
			else
				Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
		}
		else
		if (vid == R.id.indicator_shuffle)
		{
			// Shuffle toggles between two modes: SEQUENTIAL turns into SHUFFLE, and any other mode
			// turns into SEQUENTIAL.
			Playlist.ShuffleMode mode = getShuffleMode ();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				String message = getString (R.string.audio_shuffle_is_on);
				setShuffleMode (Playlist.ShuffleMode.SHUFFLE, message);
			}
			else
			{
				String message = getString (R.string.audio_shuffle_is_off);
				setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, message);
			}
		}
		else
		if (vid == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode ();

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a toast names the
			// new mode.
			switch (mode)
			{
				case OFF:
				{
					String message = getString (R.string.repeating_current_song);
					setRepeatMode (Playlist.RepeatMode.ONE_TRACK, message);
					break;
				}
				case ONE_TRACK:
				{
					String message = getString (R.string.repeating_all_songs);
					setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, message);
					break;
				}
				case ALL_TRACKS:
				{
					String message = getString (R.string.repeat_is_off);
					setRepeatMode (Playlist.RepeatMode.OFF, message);
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		// Item id -1 means the entry carries no row index, so the superclass handles it. Every
		// group below that reaches break still returns true at the end, even when its checks made
		// it do nothing.
		int itemId = item.getItemId ();
		if (itemId == -1)
			return super.onContextItemSelected (item);
		switch (item.getGroupId ())
		{
			// Group 6 only records the item and opens the progress dialog; onPrepareDialog then
			// starts the lookup.
			case 6:
			{
				if (playlist == null)
					break;
				AudioItem selectedItem = playlist.getItem (itemId);
				if (selectedItem == null)
					break;
				selectedItem.type.isLiveStream ();
				gettingTrackItem = selectedItem;
				// The progress dialog comes first; onPrepareDialog starts the lookup for
				// gettingTrackItem and then shows the track info dialog with the result.
				showDialog (DIALOG_GETTING_TRACK_INFO);
				break;
			}
			case 1:
				// The set-as groups go straight to requestSetAs when system settings can be
				// written. Otherwise they first ask the user to grant that right. Either way the
				// selection is consumed.
				if (allowRingtone)
				{
					if (canWriteSettings ())
						requestSetAs (1, itemId);
					else
						requestSettingsPermission (1, itemId);
					return true;
				}
				break;
			case 2:
				if (allowNotificationSound)
				{
					if (canWriteSettings ())
						requestSetAs (2, itemId);
					else
						requestSettingsPermission (2, itemId);
					return true;
				}
				break;
			case 3:
				if (allowAlarmSound)
				{
					if (canWriteSettings ())
						requestSetAs (3, itemId);
					else
						requestSettingsPermission (3, itemId);
					return true;
				}
				break;
			case 4:
			{
				if (!allowShare)
					break;
				// Share reports a missing playlist or item as a toast. When an item exists, a
				// text/plain ACTION_SEND chooser is opened with describeItem's text, or with the
				// app-name text when that is empty.
				int errorId = -1;
				Intent intent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (itemId);
					if (audioItem != null)
					{
						String desc = describeItem (audioItem);
						String text = desc.length () != 0
							? desc
							: getString (R.string.listening_to,
							AppInfo.getAppName (this, appNameResId)
								);
						intent = new Intent (Intent.ACTION_SEND);
						intent.setType ("text/plain");
						intent.putExtra (Intent.EXTRA_TEXT, text);
					}
					else
						errorId = R.string.error_could_not_get_selected_item;
				}
				else
					errorId = R.string.error_no_playlist;
				if (errorId != -1)
					Toast.makeText (this, errorId,
						Toast.LENGTH_LONG).show ();
				if (intent != null)
				{
					startActivity (intent);
					return true;
				}
				break;
			}
			// Group 11 downloads a non-live track and then plays it. The play intent is wrapped in
			// a PendingIntent that the cache service fires when the download finishes.
			case 11:
			{
				if (playlist == null)
					break;
				AudioItem selectedItem = playlist.getItem (itemId);
				if (selectedItem == null)
					break;
				if (selectedItem.isDownloadable () && !selectedItem.type.isLiveStream ())
				{
					// create a pending intent that plays the track once it has been downloaded
					int requestCode = IdGenerator.next ();
					Playlist dlPlaylist = playlist;
					String itemTitle = selectedItem.title;
					Intent intent = new Intent ("com.taltezo.songs.famsdev.audio.action.PLAY",
						null, this, AudioService.class);
					intent.putExtra ("com.taltezo.songs.famsdev.extra.TRACK_INDEX", itemId);
					intent.putExtra ("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", 0);
					if (dlPlaylist != null)
						intent.putExtra ("com.taltezo.songs.famsdev.extra.PLAYLIST_ID", dlPlaylist.id);
					intent.putExtra ("com.taltezo.songs.famsdev.extra.PLAYLIST_MANAGER_PREFIX",
						Audio482896_PlaylistManager.getActionPrefix ());
					if (itemTitle != null && !itemTitle.isEmpty ())
						intent.putExtra ("com.taltezo.songs.famsdev.extra.TITLE", itemTitle);
					// A second PendingIntent, which makes the playlist manager load this
					// activity's JSON playlist, travels inside the play intent alongside the
					// playlist id and manager prefix.
					Intent managerIntent = Audio482896_PlaylistManager.createLoadIntent (this,
						"Audio482896_playlist.json");
					intent.putExtra ("com.taltezo.songs.famsdev.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService (this, IdGenerator.next (), managerIntent, 0));
					PendingIntent pendingIntent = PendingIntent.getService (this,
						requestCode, intent, 0);
					if (pendingIntent == null)
					{
						Toast.makeText (this, R.string.error_unable_to_start_audio_service,
							Toast.LENGTH_LONG).show ();
						return true;
					}
					// A bound cache service is called directly. Otherwise the same download is
					// requested by starting AudioCacheService with the DOWNLOAD action, the source
					// uri and the autoplay extras.
					if (audioCacheService != null)
						audioCacheService.startDownload (selectedItem.uri, false, true, pendingIntent);
					else
					{
						Intent downloadIntent = new Intent ("com.taltezo.songs.famsdev.AudioCache.action.DOWNLOAD", null,
							getApplicationContext (), AudioCacheService.class);
						downloadIntent.putExtra ("com.taltezo.songs.famsdev.extra.FROM_URI", selectedItem.uri);
						downloadIntent.putExtra ("com.taltezo.songs.famsdev.extra.AUTOPLAY", true);
						downloadIntent.putExtra ("com.taltezo.songs.famsdev.extra.AUTOPLAY_INTENT", pendingIntent);
						startService (downloadIntent);
					}
					getEventName ();
					getActivityTitleForAnalytics ();
				}
				break;
			}
			// Group 12 downloads without autoplay and ignores items that cannot be downloaded or
			// are live streams.
			case 12:
			{
				if (playlist == null)
					break;
				AudioItem selectedItem = playlist.getItem (itemId);
				if (selectedItem == null)
					break;
				if (selectedItem.isDownloadable () == false)
					break;
				if (selectedItem.type.isLiveStream ())
					break;
				if (audioCacheService != null)
				{
					audioCacheService.downloadFile (selectedItem.uri);
				}
				else
				{ // initiate download via service
					Intent intent = new Intent ("com.taltezo.songs.famsdev.AudioCache.action.DOWNLOAD", null,
						getApplicationContext (), AudioCacheService.class);
					intent.putExtra ("com.taltezo.songs.famsdev.extra.FROM_URI", selectedItem.uri);
					intent.putExtra ("com.taltezo.songs.famsdev.extra.AUTOPLAY", false);
					startService (intent);
				}
				break;
			}
			// Cancelling a download needs a bound cache service; without one nothing happens.
			case 13:
			{
				if (playlist == null)
					break;
				if (audioCacheService == null)
					break;
				AudioItem selectedItem = playlist.getItem (itemId);
				if (selectedItem == null)
					break;
				audioCacheService.cancelDownload (selectedItem.uri);
				break;
			}
			// Groups 14 and 15 both just play the selected row.
			case 14:
			case 15:
			{
				playTrackAt (itemId);
				getEventName ();
				getActivityTitleForAnalytics ();
				break;
			}
			case 16:
			{
				// Pause acts only when the service holds this playlist and the row is its current
				// track; otherwise the selection is consumed with no effect. Group 17 applies the
				// same test for stop.
				if (audioService != null && playlist != null)
				{
					boolean playingThisList = playlist.isSamePlaylist (audioService.getPlaylist ());
					boolean atThisIndex = playingThisList ? playlist.isCurrentIndex (itemId) : false;
					if (playingThisList && atThisIndex)
					{
						audioService.playerType = 0;
						audioService.setAutoPlay (false);
						Intent intent = new Intent (audioService.getPauseAction (), null, this, audioService.getClass ());
						startService (intent);
					}
				}
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null)
				{
					boolean playingThisList = playlist.isSamePlaylist (audioService.getPlaylist ());
					boolean atThisIndex = playingThisList ? playlist.isCurrentIndex (itemId) : false;
					if (playingThisList && atThisIndex)
					{
						audioService.playerType = 0;
						audioService.setAutoPlay (false);
						Intent intent = new Intent (audioService.getStopAction (), null, this, audioService.getClass ());
						startService (intent);
					}
				}
				break;
			}
			// Group 18 rewinds. For the track playing here it seeks the service to 0 and resets
			// the cached progress. For any other row it resets only the cached progress, which
			// needs the cache service. The list redraws only when something changed.
			case 18:
			{
				boolean handled = false;
				if (audioService != null && playlist != null)
				{
					boolean playingThisList = playlist.isSamePlaylist (audioService.getPlaylist ());
					boolean atThisIndex = playingThisList ? playlist.isCurrentIndex (itemId) : false;
					if (playingThisList && atThisIndex)
					{
						audioService.playerType = 0;
						audioService.setAutoPlay (false);
						audioService.seekTo (0);
						if (audioCacheService != null)
							audioCacheService.setProgress (playlist.getTrackUri (itemId), 0);
						handled = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setProgress (playlist.getTrackUri (itemId), 0);
						handled = true;
					}
					if (handled)
					{
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter ();
						if (listAdapter != null)
							listAdapter.notifyDataSetChanged ();
						return true;
					}
				}
				break;
			}
			case 19:
			{
				if (playlist == null)
					break;
				AudioItem selectedItem = playlist.getItem (itemId);
				if (selectedItem == null)
					break;
				String uri = selectedItem.uri;
				// A cached file is deleted directly through a bound cache service, or else by
				// starting the service with the DELETE action and the uri.
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile (uri);
				}
				else
				{
					Intent intent = new Intent ("com.taltezo.songs.famsdev.AudioCache.action.DELETE", null,
						getApplicationContext (), AudioCacheService.class);
					intent.putExtra ("com.taltezo.songs.famsdev.extra.FROM_URI", uri);
					startService (intent);
				}
				break;
			}
			default:
				return super.onContextItemSelected (item);
		}
		return true;
	}

	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance (this);
		setToolbarTitle (R.string.Audio482896_activity_title);
		// The transport controls live in a ViewStub that is swapped for the music_controls layout
		// before any button lookup.
		ViewStub stub = (ViewStub)findViewById (R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource (R.layout.music_controls);
			// NO_ID keeps the controls' own ids, so findViewById(R.id.play) and the
			// others find the buttons.
			stub.setInflatedId (View.NO_ID);
			View inflated = stub.inflate ();
			// If inflation yields no view, the stub is hidden so the empty slot takes no space.
			if (inflated == null)
				stub.setVisibility (View.GONE);
		}
		// Play and pause buttons are kept in fields for updatePlayPauseButtons; the other controls
		// only need their click listener.
		if (playButton == null)
			playButton = (ImageButton)findViewById (R.id.play);
		if (playButton != null)
			playButton.setOnClickListener (this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById (R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener (this);
		ImageButton ib =
			(ImageButton)findViewById (R.id.prev);
		if (ib != null)
			ib.setOnClickListener (this);
		ib = (ImageButton)findViewById (R.id.next);
		if (ib != null)
			ib.setOnClickListener (this);
		ib = (ImageButton)findViewById (R.id.indicator_shuffle);
		if (ib != null)
			ib.setOnClickListener (this);
		ib = (ImageButton)findViewById (R.id.indicator_repeat);
		if (ib != null)
			ib.setOnClickListener (this);
		// The recycler view must exist in audio_main; later code calls getAdapter on it without a
		// null check.
		recyclerView = (RecyclerView)findViewById (R.id.recycler);
		// Use this setting to improve performance if you know that changes in content
		// do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize (true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager (layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId (this);

		// restoringTrackInfo is true when the info dialog was open, or a lookup was in progress,
		// before recreation. In that case the playlist is loaded with a maximum age of 0 instead
		// of a day.
		boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys read here must match the ones onSaveInstanceState writes, spelling
            // included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString ("StatusText");
            // A saved title is shown at once, before the service reports anything.
            if (statusText != null)
                setTrackTitle (statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// When the playlist manager is idle, an expandable playlist is loaded from the manager's
		// JSON file, while a fixed one is built from the resource arrays and shown at once. When
		// the manager is busy, its later broadcast delivers the playlist.
		if (!Audio482896_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio482896_track_types, R.array.Audio482896_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;

				// 86400000 ms is 24 × 60 × 60 × 1000, one day, and is sent as the manager's
				// maximum age for the saved file.
				long lifetimeMillisecs = !showingTrackInfo && !restoringTrackInfo
						? 86400000L
						: 0L;
				loadPlaylist(lifetimeMillisecs);
			}
			else
			{
				// The fixed playlist takes its tracks from four resource arrays and its shuffle
				// and repeat modes from preferences, and is tagged with this class name.
				Playlist.Builder builder = new Playlist.Builder (this);
				builder.path = "Audio482896/playlist_914869_798291_482896";
				builder = builder.fromResources (this, R.array.Audio482896_track_files, R.array.Audio482896_track_titles,
					R.array.Audio482896_track_descriptions, R.array.Audio482896_track_types);
				builder.loadType = Playlist.LoadType.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.tag = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// On a fresh start while the manager is busy, only expandability is worked out; a
			// recreated activity keeps the values restored from its bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio482896_track_types, R.array.Audio482896_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio482896_PlaylistManager.isExpanding(this)) {
				// if playlist is still expanding, start refresh animation
				startRefreshAnimation();
			}
		}

		// set volume control stream to media
		this.setVolumeControlStream (android.media.AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById (R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);

		Display display = ((WindowManager) getSystemService (Context.WINDOW_SERVICE)).getDefaultDisplay ();
		// The display rotation is recorded in the rotation field.
		if (display != null)
			rotation = display.getRotation ();

		// -1 asks applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors (-1);
	}

	/**
	 * Asks the playlist manager service to load the JSON file no older than the given age. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter
	 * leads to expandPlaylist.
	 */
	private void loadPlaylist(long lifetimeMillisecs)
	{
		Intent loadIntent = new Intent("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.action.LOAD", null,
				this, Audio482896_PlaylistManager.class);
		loadIntent.putExtra ("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", "Audio482896_playlist.json");
		loadIntent.putExtra ("com.taltezo.songs.famsdev.PlaylistManager.extra.MAX_AGE_MILLISECS", lifetimeMillisecs);
		startService (loadIntent);
	}

    /**
     * False when either side is missing. Service broadcasts and UI refreshes are gated on this
     * test, so another playlist's playback leaves this screen's controls idle.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null || playlist == null)
            return false;

        final Playlist servicePlaylist = audioService.getPlaylist ();
        return playlist.isSamePlaylist (servicePlaylist);
    }

	@Override
	protected void onDestroy ()
	{
		// A running lookup is cancelled so its result does not try to show a dialog on a destroyed
		// activity.
		if (infoTask != null)
		{
			infoTask.cancel (true);
			infoTask = null;
		}
		gettingTrackItem = null;
        audioService = null;
		super.onDestroy ();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Saves the list scroll position and the playback cursor each time the activity leaves the
		// foreground.
		savePlaybackState();
		configChanging = false;
	}

	@Override
    protected void onRestart ()
    {
		// On return from the stopped state, the manager's stored status decides what happens:
		// EXPANDED expands the playlist again, SAVED reloads it with a one-day maximum age, and
		// any other status leaves the playlist as it is.
		super.onRestart ();

		if (playlistExpandable)
		{
			AdHelper.reset();
			PlaylistStatus status = Audio482896_PlaylistManager.readStatus (this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist ();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long lifetimeMillisecs = 86400000L; // a day
				loadPlaylist (lifetimeMillisecs);
			}
		}
	}

	/**
	 * The empty playlist built here becomes the manager's current playlist before the EXPAND
	 * service starts. The PLAYLIST_EXPANDED handler later adopts whatever getCurrentPlaylist
	 * returns.
	 */
	private void expandPlaylist ()
	{
		Intent intent = new Intent ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.action.EXPAND",
			null, getApplicationContext (), Audio482896_PlaylistManager.class);
		// set up Playlist instance
		Playlist.Builder builder = new Playlist.Builder (this);
		builder.path = "Audio482896/playlist_914869_798291_482896";
		builder.loadType = Playlist.LoadType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.tag = getClass().getName();
		Audio482896_PlaylistManager.setCurrentPlaylist (builder.build ());
		// construct playlist items
		intent.putExtra ("com.taltezo.songs.famsdev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482896_track_files);
		intent.putExtra ("com.taltezo.songs.famsdev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482896_track_titles);
		intent.putExtra ("com.taltezo.songs.famsdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482896_track_descriptions);
		intent.putExtra ("com.taltezo.songs.famsdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482896_track_types);
		// set filename and save flag
		intent.putExtra ("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", "Audio482896_playlist.json");
		// The manager is asked to save the expanded playlist to the JSON file, so the expanded
		// handler does not save it again.
		intent.putExtra ("com.taltezo.songs.famsdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService (intent);
		startRefreshAnimation ();
	}

	private void startCacheSync ()
	{
		// The sync needs both the cache service and the playlist, so it runs when either arrives.
		if (audioCacheService == null || playlist == null)
			return;
		// A sync still running from an earlier call is cancelled so only the newest scan reports
		// back.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel (true);
		cacheSyncTask = new CacheSyncTask ();
		// owner must be set before execute, because doInBackground reads the activity's fields
		// through it on a worker thread.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute ();
	}

	private void refreshList ()
	{
		// Creates the adapter on first use and afterwards only swaps its playlist. It then
		// restarts the cache sync, scrolls to the saved row and carries out any pending autoplay.
		if (recyclerView == null)
			return;
		// Sets up list view adapter.
		if (recyclerView.getAdapter () == null)
		{
			recyclerView.setAdapter (new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio482896));
		}
		else
		{
			// reset adapter data
			PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter ();
			if (listAdapter != null)
			{
				listAdapter.setPlaylist (playlist);
			}
		}
		startCacheSync ();
		SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// listIndex is the first fully visible row stored by savePlaybackState; the default is
			// 0, the top of the list.
			int selectedIndex = prefs.getInt ("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition (selectedIndex);
		}
		if (playlist != null && audioService != null)
		{
			// An intent-requested track plays only if the service is stopped, or paused on a
			// different playlist. The request is cleared either way, so a player already paused on
			// this playlist stays paused and the request is discarded.
			if (autoPlayTrack >= 0)
			{
				// only switch if the player is stopped, or paused on a different playlist
				boolean isSamePlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
				if (audioService.isStopped ()
					|| (audioService.isPaused () && !isSamePlaylist))
					playTrackAt (autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				// With nothing pending it returns without touching autoPlayPending; otherwise
				// track 0 gets the same stopped-or-paused-elsewhere test.
				if (!autoPlayPending)
					return;
				// only switch if the player is stopped, or paused on a different playlist
				boolean isSamePlaylist = playlist.isSamePlaylist (audioService.getPlaylist ());
				if (audioService.isStopped () || (audioService.isPaused () && !isSamePlaylist))
					playTrackAt (0);
			}
			autoPlayPending = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		MenuItem item;
		inflater.inflate (R.menu.audio_list_options_menu, menu);
		if (showShareAction)
		{
			item = menu.findItem (R.id.share);
			if (item != null)
			{
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem (R.id.share);
		// The refresh item survives only for expandable playlists. A spinner requested before the
		// menu existed starts now that refreshItem is known.
		if (refreshNeeded)
		{
			refreshItem = menu.findItem (R.id.refresh);
			if (refreshPending)
				startRefreshAnimation ();
		}
		else
		{
			refreshItem = null;
			menu.removeItem (R.id.refresh);
		}
		return super.onCreateOptionsMenu (inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Reloads the content ad when the superclass reports a delayed ad load.
		AdHelper.loadAd(this, (LinearLayout) findViewById (R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);
	}

	private void updateShuffleIndicator (Playlist.ShuffleMode mode)
	{
		ImageButton button = (ImageButton)findViewById (R.id
			.indicator_shuffle);
		if (button == null)
			return;
		// SEQUENTIAL resets the shuffle icon and tints it with the secondary color; SHUFFLE keeps
		// the icon and tints it with the primary color.
		switch (mode)
		{
			case SEQUENTIAL:
			{
				button.setImageDrawable (getResources ().
					getDrawable (R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case SHUFFLE:
			{
				button.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:
			{
				button.setImageDrawable (getResources ().getDrawable (R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}

	private void updateRepeatIndicator (Playlist.RepeatMode mode)
	{
		ImageView view = (ImageView)findViewById (R.id
			.indicator_repeat);
		if (view == null)
			return;
		// OFF shows the plain repeat icon in the secondary color, ONE_TRACK the repeat-one icon in
		// primary, and ALL_TRACKS the plain icon in primary.
		switch (mode)
		{
			case OFF:
			{
				view.setImageDrawable (getResources ().
					getDrawable (R.drawable.ic_repeat_black_24dp));
				view.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ONE_TRACK:
			{
				view.setImageDrawable (getResources ().
					getDrawable (R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			case ALL_TRACKS:
			{
				view.setImageDrawable (getResources ().
					getDrawable (R.drawable.ic_repeat_black_24dp));
				view.setColorFilter (ThemeAttrs.resolveColor (this,
					R.attr.colorPrimary));
				view.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
			default:
			{
				view.setImageDrawable (getResources ().
					getDrawable (R.drawable.ic_repeat_black_24dp));
				view.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}

	private void setShuffleMode (Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			// The local playlist takes the new mode, and only SHUFFLE reorders it; switching back
			// to SEQUENTIAL does not restore any earlier order here. The list redraws after a
			// reshuffle.
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle ();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter ();
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged ();
			}
		}

		Playlist servicePlaylist = audioService != null
			? audioService.getPlaylist () : null;
		// The service's playlist takes the same mode, so a track change in the service follows it
		// even without a new handoff.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// reshuffle the service's playlist unless it matches ours
				if (playlist != null ? !servicePlaylist.hasSameOrder (playlist) : true)
					servicePlaylist.shuffle ();
			}
		}

		updateShuffleIndicator (mode);

		// store shuffle mode
		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit ();
			if (prefsEditor != null)
			{
				// Stored by enum name under PLAYLIST_MODE, and getShuffleMode parses it back with
				// valueOf.
				prefsEditor.putString ("PLAYLIST_MODE", mode.name ());
				prefsEditor.commit ();
			}
		}
		if (message != null && message.length () > 0)
			showToast (message);
	}

	private void setRepeatMode (Playlist.RepeatMode mode, String message)
	{
		// The service, local playlist, indicator and preferences are all updated, in that order,
		// and a non-empty message is shown as a toast.
		if (audioService != null)
			audioService.setRepeatMode (mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator (mode);
		// store repeat mode
		SharedPreferences prefs = getPrefs ();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor =
				prefs.edit ();
			if (prefsEditor != null)
			{
				prefsEditor.putString ("REPEAT_MODE", mode.name ());
				prefsEditor.commit ();
			}
		}
		if (message != null && message.length () > 0)
			showToast (message);
	}

	private SharedPreferences getPrefs ()
	{
		// One preference file with a fixed name holds the modes. savePlaybackState instead writes
		// to getPreferences, which is specific to this activity.
		return getSharedPreferences ("com.taltezo.songs.famsdev.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode ()
	{
		SharedPreferences prefs = getPrefs ();
		Playlist.RepeatMode mode;
		// A stored name wins and OFF is the default for a missing key. The playlist and service
		// fallbacks are used only when no preferences object is returned. valueOf throws on a
		// stored name that is not a RepeatMode constant.
		if (prefs != null)
			mode = Playlist.RepeatMode.valueOf (prefs.getString ("REPEAT_MODE", Playlist.RepeatMode.OFF.name ()));
		else
			mode = null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.repeatMode;
			if (audioService != null)
				return audioService.getRepeatMode ();
			mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode ()
	{
		SharedPreferences prefs = getPrefs ();
		Playlist.ShuffleMode mode;
		// Same order as getRepeatMode, with SEQUENTIAL as the default.
		if (prefs != null)
			mode = Playlist.ShuffleMode.valueOf (prefs.getString ("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name ()));
		else
			mode = null;
		if (mode == null)
		{
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode ();
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaybackState ()
	{
		if (layoutManager == null)
			return;
		// -1 means no row is fully visible, for example while the list is empty, so 0 is stored
		// instead.
		int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition ();
		if (firstVisible == -1)
			firstVisible = 0;
		SharedPreferences prefs = getPreferences (Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit ();
			if (editor != null)
			{
				editor.putInt ("listIndex", firstVisible);
				// The playback state name and current index are stored together with the scroll
				// row, so all three are committed in one write.
				if (playlist != null)
				{
					editor.putString ("playerState", playlist.playbackState.name ());
					editor.putInt ("currentTrack", playlist.getCurrentIndex ());
				}
				editor.commit ();
			}
		}
	}

	private boolean canWriteSettings ()
	{
		// From API 23 on, writing system settings such as the default ringtone needs a separate
		// grant that Settings.System.canWrite reports. Older releases always allow it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite (this);
		return true;
	}

	private boolean hasPhoneService ()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService (Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
		return telephonyManager == null || telephonyManager.getPhoneType () != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void savePlaylist ()
	{
		Intent intent = new Intent ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.action.SAVE", null, this,
			Audio482896_PlaylistManager.class);
		intent.putExtra ("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", "Audio482896_playlist.json");
		// The playlist becomes the manager's current playlist before the SAVE service starts, so
		// the manager has it to write out.
		Audio482896_PlaylistManager.setCurrentPlaylist (playlist);
		startService (intent);
	}

	private void playTrackAt (int index)
	{
		// The local index is set first so the playlist handed to the service already points at the
		// chosen track.
		if (playlist != null)
			playlist.setCurrentIndex (index);
		PlaylistAdapter listAdapter = (PlaylistAdapter)recyclerView.getAdapter ();
		// The item comes from the adapter, so nothing plays until refreshList has created one, nor
		// without a connected service.
		AudioItem item = listAdapter != null ? (AudioItem)listAdapter.getItem (index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist (playlist);
			audioService.playerType = 0;
			audioService.setAutoPlay (false);
			Intent intent = new Intent (audioService.getPlayAction (), null, this, audioService.getClass ());
			intent.putExtra ("com.taltezo.songs.famsdev.extra.TRACK_INDEX", index);
			startService (intent);
			// Clearing titleView makes setTrackTitle look the view up again.
			titleView = null;
			// When not yet bound, the same play intent is also used to bind; onServiceConnected
			// then refreshes the UI, so this call returns early.
			if (!serviceBound)
			{
				serviceBinding = true;
				bindService (intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi ();
		}
	}

	// fills the track info fields from the item and its Shoutcast status, if any
	private void fillTrackInfo (AudioItem item, AudioData info)
	{
		String shoutcastText;
		// The check compares references, so only the exact object AudioData.empty() returns counts
		// as no data. With real data, a non-empty song title is added after a blank line, for
		// example "Radio", blank line, "Tune".
		if (info != null && info != AudioData.empty ())
		{
			String separator = System.getProperty ("line.separator");
			trackInfoTitle = info.getSongTitle ().length () > 0
				? item.title + separator + separator + info.getSongTitle ()
				: item.title;
			// The stream status block lists online or offline, current and unique listeners, peak,
			// maximum and bitrate, one item per line.
			shoutcastText = new StringBuilder ()
				.append (getString (info.status != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append (separator)
				.append (getString (R.string.metadata_current_listeners,
					Integer.valueOf (info.currentListeners), Integer.valueOf (info.uniqueListeners))).append (separator)
				.append (getString (R.string.metadata_peak_listeners,
					Integer.valueOf (info.peakListeners))).append (separator)
				.append (getString (R.string.metadata_max_listeners,
					Integer.valueOf (info.maxListeners))).append (separator)
				.append (getString (R.string.metadata_bitrate, Integer.valueOf (info.bitrate)))
				.toString ();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blank for streams, which makes onPrepareDialog hide those
		// sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void showTrackInfo (final AudioItem item, final AudioData info)
	{
		// Task state is cleared at once. The dialog work is posted to the handler so it runs on
		// the main thread, after the callback that delivered the result has returned.
		infoTask = null;
		gettingTrackItem = null;
		if (handler != null)
		{
			handler.post (new Runnable ()
			{
				@Override
				public void run ()
				{
					// The progress dialog is removed rather than dismissed, so a later lookup
					// builds a fresh one through onCreateDialog.
					removeDialog (DIALOG_GETTING_TRACK_INFO);
					fillTrackInfo (item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog (DIALOG_SHOW_TRACK_INFO);
					isNewHtml (item.uri);
				}
			});
		}
	}

	// keeps the service's playback position when it plays a playlist with the same tracks
	private void syncServicePlaylist (Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;
		// With no service playlist, the new playlist is simply handed over.
		Playlist servicePlaylist = audioService.getPlaylist ();
		if (servicePlaylist != null)
		{
			Playlist.verify ();
			// When the service holds the very object held in the playlist field, it keeps its
			// cursor. A different object for a different playlist stops the handoff altogether.
			if (!servicePlaylist.isSameObject (playlist))
			{
				if (!servicePlaylist.isSamePlaylist (newPlaylist))
					return;
				// try to match by current track item
				int currentIndex = servicePlaylist.getCurrentIndex ();
				if (currentIndex == -1 || !AudioItem.areEqual
					(servicePlaylist.getItem (currentIndex), audioService.getCurrentItem ()))
				{
					AudioItem playerItem = audioService.getCurrentItem ();
					if (playerItem != null)
					{
						currentIndex = newPlaylist.indexOf (playerItem);
						if (currentIndex == -1)
							currentIndex = newPlaylist.indexOf (playerItem.uri);
					}
					else
						currentIndex = -1;
				}
				if (newPlaylist.isValidIndex (currentIndex))
					newPlaylist.setCurrentIndex (currentIndex);
			}
			// The new playlist also takes the service's current play state before it replaces the
			// service's list.
			newPlaylist.playbackState = audioService.getState ();
		}
		audioService.setPlaylist (newPlaylist);
		audioService.playerType = 0;
	}

	@Override
	protected void onPrepareDialog (int id, Dialog dialog)
	{
		// Runs on every showDialog call, so the dialog is refilled from the fields each time,
		// including after recreation.
		super.onPrepareDialog (id, dialog);

		switch (id)
		{
			case DIALOG_SHOW_TRACK_INFO:
				// Filled only while track info should be shown; its view comes from
				// onCreateDialog.
				if (!showingTrackInfo || trackInfoView == null)
					break;
				TextView dialogText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (dialogText != null)
					dialogText.setText (trackInfoTitle != null && trackInfoTitle.length () > 0
							? trackInfoTitle
							: getString (R.string.track_has_no_title));
				// Each optional section (artist, album, year, status and description) shows its
				// heading, separator line and text together when the value is non-empty, and hides
				// all three otherwise.
				View heading = trackInfoView.findViewById (R.id.artist_heading);
				View line = trackInfoView.findViewById (R.id.artist_line);
				dialogText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length () > 0)
				{
					if (heading != null)
						heading.setVisibility (View.VISIBLE);
					if (line != null)
						line.setVisibility (View.VISIBLE);
					if (dialogText != null)
					{
						dialogText.setText (trackInfoArtist);
						dialogText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility (View.GONE);
					if (line != null)
						line.setVisibility (View.GONE);
					if (dialogText != null)
						dialogText.setVisibility (View.GONE);
				}

				heading = trackInfoView.findViewById (R.id.album_heading);
				line = trackInfoView.findViewById (R.id.album_line);
				dialogText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length () > 0)
				{
					if (heading != null)
						heading.setVisibility (View.VISIBLE);
					if (line != null)
						line.setVisibility (View.VISIBLE);
					if (dialogText != null)
					{
						dialogText.setText (trackInfoAlbum);
						dialogText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility (View.GONE);
					if (line != null)
						line.setVisibility (View.GONE);
					if (dialogText != null)
						dialogText.setVisibility (View.GONE);
				}

				heading = trackInfoView.findViewById (R.id.year_heading);
				line = trackInfoView.findViewById (R.id.year_line);
				dialogText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length () > 0)
				{
					if (heading != null)
						heading.setVisibility (View.VISIBLE);
					if (line != null)
						line.setVisibility (View.VISIBLE);
					if (dialogText != null)
					{
						dialogText.setText (trackInfoYear);
						dialogText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility (View.GONE);
					if (line != null)
						line.setVisibility (View.GONE);
					if (dialogText != null)
						dialogText.setVisibility (View.GONE);
				}

				heading = trackInfoView.findViewById (R.id.shoutcast_heading);
				line = trackInfoView.findViewById (R.id.shoutcast_line);
				dialogText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length () > 0)
				{
					if (heading != null)
						heading.setVisibility (View.VISIBLE);
					if (line != null)
						line.setVisibility (View.VISIBLE);
					if (dialogText != null)
					{
						dialogText.setText (trackInfoShoutcast);
						dialogText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility (View.GONE);
					if (line != null)
						line.setVisibility (View.GONE);
					if (dialogText != null)
						dialogText.setVisibility (View.GONE);
				}

				heading = trackInfoView.findViewById (R.id.description_heading);
				line = trackInfoView.findViewById (R.id.description_line);
				dialogText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length () > 0)
				{
					if (heading != null)
						heading.setVisibility (View.VISIBLE);
					if (line != null)
						line.setVisibility (View.VISIBLE);
					if (dialogText != null)
					{
						dialogText.setText (trackInfoDescription);
						dialogText.setVisibility (View.VISIBLE);
						// restore the saved scroll position
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted so it runs after layout, when the text's height is
						// known, and restores the offset saved in onSaveInstanceState.
						if (scrollView != null)
							scrollView.post(new Runnable()
								{
									@Override
									public void run ()
									{
										scrollView.scrollTo (0, trackInfoScrollY);
									}
								});
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility (View.GONE);
					if (line != null)
						line.setVisibility (View.GONE);
					if (dialogText != null)
						dialogText.setVisibility (View.GONE);
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// Three lookup paths: a live stream uses HtmlLoadTask unless its uri last failed,
				// a bundled asset uses AssetInfoTask on a file descriptor, and any other item uses
				// RemoteInfoTask on its uri.
				final AudioItem item = gettingTrackItem;
				if (item != null)
				{
					if (item.type.isLiveStream ())
					{
						if (isNewHtml (item.uri))
						{
							gettingTrackItem = item;
							HtmlLoadTask task = new HtmlLoadTask
									(new HtmlLoadTask.ResultListener ()
							{
								@Override
								public void onResult (AudioData info)
								{
									if (info == null)
									{
										// remember the stream so we don't query it again
										lastBadHtml = item.uri;
										showTrackInfo (item, AudioData.empty ());
									}
									else
										showTrackInfo (item, info);
								}
							});
							infoTask = task;
							task.execute (new String[]{item.uri});
						}
						else // use last failed HTML
							showTrackInfo (item, AudioData.empty ());
					}
					else // not a shoutcast stream, so just query the stream metadata
					{
						gettingTrackItem = item;
						InfoCallback resultListener =
							new InfoCallback ()
						{
							@Override
							public void onTrackInfo (TrackInfo result)
							{
								// Runs when the metadata task ends; it clears the progress state
								// before showing the track info dialog.
								infoTask = null;
								gettingTrackItem = null;
								removeDialog (DIALOG_GETTING_TRACK_INFO);
								if (result != null)
								{
									// An empty metadata title falls back to the playlist item's
									// title.
									trackInfoTitle = result.title != null && result.title.length () > 0
										? result.title : item.title;
									trackInfoArtist = result.artist;
									trackInfoAlbum = result.album;
									trackInfoYear = result.year;
								}
								else
								{
									trackInfoTitle = item.title;
									trackInfoArtist = "";
									trackInfoAlbum = "";
									trackInfoYear = "";
								}
								trackInfoShoutcast = "";
								trackInfoDescription = item.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog (DIALOG_SHOW_TRACK_INFO);
							}
						};
						if (item.isAsset ())
						{
							AssetInfoTask task = new AssetInfoTask (resultListener);
							infoTask = task;
							try
							{
								// get name of asset from URI
								String trackFilename = item.uri;
								// A non-empty playlist folder is put in front of the asset name,
								// for example folder "audio" and uri "a.mp3" give "audio/a.mp3".
								String folder = playlist.folder;
								String filename = folder != null &&
									!"".equals (folder)	? folder + "/" + trackFilename
										: trackFilename;
								// openFd throws IOException when the asset can't be opened as a
								// descriptor, and the catch then shows the info with empty data.
								AssetFileDescriptor afd = getAssets().openFd(filename);
								task.execute(new AssetFileDescriptor[]{afd});
							}
							catch (IOException e)
							{
								e.printStackTrace ();
								infoTask = null;
								gettingTrackItem = null;
								// This is sent to the UI thread via the handler to avoid
								// an "already removed dialog" exception.
								if (handler != null)
									handler.post (new Runnable()
									{
										@Override
										public void run ()
										{
											showTrackInfo (item,
												AudioData.empty ());
										}
									});
							}
						}
						else // remote
						{
							RemoteInfoTask task = new RemoteInfoTask (resultListener);
							infoTask = task;
							task.execute (new String[]{item.uri});
						}
					}
				}
				// This is sent to the UI thread via the handler to avoid
				// an "already removed dialog" exception.
				else if (handler != null)
				{
					handler.post (new Runnable()
					{
						@Override
						public void run ()
						{
							removeDialog (DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
		}
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
			case DIALOG_SHOW_TRACK_INFO:
				// Built once per id until removeDialog. OK and cancel both clear showingTrackInfo,
				// so the dialog is not restored after recreation.
				trackInfoView = LayoutInflater.from (this).inflate (R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder (this).setCancelable (true).setView (trackInfoView).setPositiveButton (android.R.string.ok, new DialogInterface.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener (new DialogInterface.OnCancelListener ()
				{
					@Override
					public void onCancel (DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create ();
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage (getString (R.string.getting_track_info));
				dialog.setIndeterminate (true);
				dialog.setOnCancelListener (new DialogInterface
					.OnCancelListener ()
				{
					@Override
					public void onCancel (DialogInterface dialog)
					{
						// With no task running, cancelling only dismisses the dialog; with a task,
						// the task is cancelled and the dialog removed so the next lookup starts
						// fresh.
						if (infoTask == null)
							return;
						infoTask.cancel (true);
						infoTask = null;
						gettingTrackItem = null;
						removeDialog (DIALOG_GETTING_TRACK_INFO);
					}
				});
				return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this,
                	R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
                break;
            case R.id.share:
            {
            	String text = "";
            	// While the service is playing or paused, the share text names its now-playing
            	// title unless that is the no-track placeholder. A remote item's uri is added
            	// after a space, or alone if there was no title.
            	if (audioService != null && audioService.isPlayingOrPaused ())
            	{
            		String title = audioService.getNowPlayingText ();
            		if (title != null && title.length () > 0
            			&& !title.equals (getString (R.string.no_track)))
            		{
            			text = getString (R.string.listening_to, title);
            		}
                	AudioItem current = audioService.getCurrentItem ();
                	if (current != null && current.isRemote ())
                	{
                		if (text.length () > 0)
                			text += ' ';
                		text += current.uri;
                	}
            	}
            	else if (playlist != null && playlist.getCurrentIndex () != -1)
            	{
            		// When nothing is playing, the local current item is described; an empty
            		// result falls back to the app name text.
            		text = describeItem (playlist.getCurrentItem ());
            	}
            	if (text.length () == 0)
            		text = getString (R.string.listening_to, AppInfo.getAppName (this, appNameResId));
            	Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
                break;
            }
			case R.id.refresh:
            {
				// The scroll position is saved before the playlist is rebuilt from resources, and
				// expandPlaylist starts the spinner.
				savePlaybackState ();
				expandPlaylist ();
				getEventName ();
				getActivityTitleForAnalytics ();
				handled = true;
                break;
            }
            case R.id.stop:
            {
            	if (audioService != null)
            	{
            		Intent intent = new Intent(audioService.getStopAction (), null, this,
            			audioService.getClass());
            		startService (intent);
            	}
				handled = true;
            	break;
            }
            case R.id.shuffle_mode_off:
            	handled = false;
            	setShuffleMode (Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
            	handled = false;
            	setShuffleMode (Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
            	if (playlist != null)
            	{
	            	setRepeatMode (Playlist.RepeatMode.OFF, null);
					handled = true;
            	}
            	break;
            case R.id.repeat_mode_single:
            	if (playlist != null)
            	{
            		setRepeatMode (Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
            	}
            	break;
            case R.id.repeat_mode_all:
            	if (playlist != null)
            	{
            		setRepeatMode (Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
            	}
            	break;
        }
		// Items this method does not handle go to the superclass, and its answer is returned.
		if (!handled)
		{
			if (super.onOptionsItemSelected (item))
                return true;
			else
			{
				return false;
			}
		}
		return true;
    }

	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Checks the radio items that match the stored shuffle and repeat modes each time the menu
		// is about to show.
		MenuItem item = menu.findItem (R.id.shuffle_mode);
		SubMenu subMenu;
		MenuItem subMenuItem;
		if (item != null)
		{
			subMenu = item.getSubMenu ();
			if (subMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode ();
				int subMenuItemId  = mode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				subMenuItem = subMenu.findItem (subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked (true);
			}
		}
		item = menu.findItem (R.id.repeat_mode);

		if (item != null)
		{
			subMenu = item.getSubMenu ();
			if (subMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode ();
				int subMenuItemId  = R.id.repeat_mode_off;
				switch (mode)
				{
					case OFF:
						subMenuItemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						subMenuItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						subMenuItemId = R.id.repeat_mode_all;
						break;
				}
				subMenuItem = subMenu.findItem (subMenuItemId);
				if (subMenuItem != null)
					subMenuItem.setChecked (true);
			}
		}
		return super.onPrepareOptionsMenu (menu);
	}

	@Override
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
	{
		// requestSetAs uses the set-as type as the permission request code, so codes 1 to 3 map
		// back to ringtone, notification and alarm for the pending track. A denial starts nothing.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == (PackageManager.PERMISSION_GRANTED))
					startSetRingtone (pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == (PackageManager.PERMISSION_GRANTED))
					startSetRingtone (pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == (PackageManager.PERMISSION_GRANTED))
					startSetRingtone (pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				super.onRequestPermissionsResult (requestCode, permissions, grantResults);
		}
		// Pending state is cleared after any result, including codes handled by the superclass.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance ();
	}

	@Override
    public void onSaveInstanceState (Bundle outState)
    {
		super.onSaveInstanceState (outState);
        // Only a lookup in progress is saved, which lets onCreate treat the restore as a
        // track-info restore.
        if (gettingTrackItem != null)
            outState.putParcelable ("GettingTrackInfo", gettingTrackItem);
        outState.putString ("LastBad7Html", lastBadHtml);
        outState.putBoolean ("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it is showing; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null)
		{
            View scrollView = trackInfoView.findViewById (R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY ();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
			}
		}
        outState.putString ("TrackInfoTitle", trackInfoTitle);
        outState.putString ("TrackInfoAlbum", trackInfoAlbum);
        outState.putString ("TrackInfoArtist", trackInfoArtist);
        outState.putString ("TrackInfoYear", trackInfoYear);
        outState.putString ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString ("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean ("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean ("NeedRefreshAction", refreshNeeded);
		outState.putBoolean ("PlaylistIsExpandable", playlistExpandable);
        outState.putString ("StatusText", statusText);
    }

	@Override
    protected void onStart()
	{
		super.onStart();
		// The player type is read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType (this);
		// Binding with the START action and player type 0 creates the service if needed; the
		// connection callback finishes the setup.
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			int playerType = 0; // local
			Intent audioIntent = new Intent ("com.taltezo.songs.famsdev.audio.action.START",
				null, this, AudioService.class);
			audioIntent.putExtra ("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", playerType);
			bindService (audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound)
			bindService (new Intent (this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and clears the field, so each start registers it once.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.taltezo.songs.famsdev.broadcast.STATE_CHANGED");
			filter.addAction ("com.taltezo.songs.famsdev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction ("com.taltezo.songs.famsdev.broadcast.POSITION_CHANGED");
			filter.addAction ("com.taltezo.songs.famsdev.broadcast.TRACK_CHANGED");
			filter.addAction ("com.taltezo.songs.famsdev.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver ();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver (audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter
					("com.taltezo.songs.famsdev.SetRingtoneService.RINGTONE_SET");
			filter.addAction ("com.taltezo.songs.famsdev.SetRingtoneService.ERROR");
			filter.addCategory (Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver ();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver (setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver ();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver (playlistManagerReceiver, filter);
		}
		// locate views and update them
		refreshPlaybackUi ();
	}

	private void setTrackTitle (String text)
	{
		// statusText is stored even when the title view is missing, so the text is still saved in
		// instance state and restored later.
		statusText = text;
		if (titleView == null)
			titleView = (TextView)findViewById (R.id.track_title);
		if (titleView != null)
			titleView.setText (text);
	}

	@Override
	protected void onStop ()
	{
		super.onStop ();
		// An expandable playlist is saved on every stop unless the manager is already saving or
		// expanding it.
		if (playlistExpandable)
		{
			// save, unless a save or expand is already in progress
			if (!Audio482896_PlaylistManager.isSavingOrExpanding (this))
				savePlaylist ();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel (true);
			cacheSyncTask = null;
		}
		// Unbinding while bound or while a bind is still pending; both flags are cleared so the
		// next onStart binds again.
		if (serviceBound || serviceBinding)
		{
			unbindService (audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// cacheServiceBound is cleared in every case so the next onStart binds again.
		if (cacheServiceBound)
			unbindService (cacheConnection);
		cacheServiceBound = false;
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The title view and seek bar are dropped so they are looked up again after a restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation ();
	}

	private TextView titleView;

	@Override
	protected void onToolbarSwatchReady (int defColor, int textColor)
	{
		// -1 means no swatch color, so the control frame keeps its background and only the text
		// colors are applied.
		if (defColor != -1)
		{
			swatchColor = defColor;
			LinearLayout controlFrame = (LinearLayout)
				findViewById (R.id.music_controls);
			if (controlFrame != null)
			{
				controlFrame.setBackgroundColor (swatchColor);
			}
		}
		applyThemeColors (textColor);
	}

	private void applyThemeColors (int primary)
	{
		// -1 takes the text color of the toolbar theme when that attribute resolves; if it
		// doesn't, the previous primaryColor stays.
		if (primary == -1)
		{
			int textTheme = ThemeAttrs.getThemeResId (this, R.attr.toolbar_theme);
			if (textTheme != 0)
			{
				primary = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, textTheme));
				primaryColor = primary;
			}
		}
		else
			primaryColor = primary;
		// secondaryColor defaults to the primary color and is replaced with the theme's secondary
		// color when the theme exists.
		secondaryColor = primaryColor;

		int textTheme = ThemeAttrs.getThemeResId (this, R.attr.toolbar_theme);
		if (textTheme != 0)
		{
			secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainTheme(this, textTheme), primaryColor);
		}
		// Playback buttons, title and times use the primary color, while shuffle and repeat use
		// the secondary color until their indicators are re-tinted for the current mode.
		ImageView imageView = (ImageView)findViewById (R.id.play);
		if (imageView != null)
			imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById (R.id.pause);
		if (imageView != null)
			imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN );
		TextView tv = (TextView)findViewById (R.id.track_title);
		if (tv != null)
			tv.setTextColor (primaryColor);
		tv = (TextView)findViewById (R.id.time_current);
		if (tv != null)
			tv.setTextColor (primaryColor);
		imageView = (ImageView)findViewById (R.id.prev);
		if (imageView != null)
			imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById (R.id.next);
		if (imageView != null)
			imageView.setColorFilter (primaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById (R.id.indicator_shuffle);
		if (imageView != null)
			imageView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById (R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter (secondaryColor, PorterDuff.Mode.SRC_IN);
		tv = (TextView)findViewById (R.id.time_total);
		if (tv != null)
			tv.setTextColor (primaryColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private int rotation = -1;

	private void requestSettingsPermission (int type, int trackIndex)
	{
		// The pending request is stored first because the confirm dialog and the settings screen
		// both return later. Only OK opens the system write-settings screen for this package with
		// request code 50, and onActivityResult resumes from there; any other button or a cancel
		// drops the request.
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		String message = getString (R.string.write_settings_permission_request);
		showConfirmDialog (message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData (Uri.parse ("package:com.taltezo.songs.famsdev"));
								startActivityForResult (intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel (DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
	}

	private void requestSetAs (int type, int trackIndex)
	{
		// The second step needs storage write permission. If it is missing, the user is asked,
		// with a rationale dialog first when the platform advises one, and
		// onRequestPermissionsResult continues. If it is granted, the set-as starts at once.
		pendingPermissionType = type;
		pendingPermissionTrack = trackIndex;
		if (ContextCompat.checkSelfPermission (this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale (this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString (R.string.file_save_permission_request);
				showConfirmDialog (message, new DialogInterface
					.OnClickListener ()
				{
					@Override
					public void onClick (DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// requestPermissions is asynchronous so
								// we'll need to rely on our callback method
								// getting invoked later
								ActivityCompat.
									requestPermissions (Audio482896.this,
									new String[]{ Manifest.permission
											.WRITE_EXTERNAL_STORAGE },
										pendingPermissionType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel (DialogInterface dialog)
					{
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission
				ActivityCompat.requestPermissions(Audio482896
					.this, new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
				// requestPermissions is asynchronous so
				// we'll need to rely on our callback method
				// getting invoked later
			}
		}
		else
		{
			// our app has permission to write storage, so we can call
			// startSetRingtone immediately
			switch (type)
			{
				case 1:
					startSetRingtone (trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone (trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone (trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Pending state is cleared once the set-as has been started directly.
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	private void startSetRingtone (int trackIndex, int ringtoneType)
	{
		// Checks run in this order: external storage mounted, playlist present, valid index, not a
		// live stream, and a phone for ringtones. Each failure shows its own toast and stops.
		if (!"mounted".equals (Environment.getExternalStorageState ()))
		{
			Toast.makeText (this, getString (R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
			return;
		}
		if (playlist == null)
		{
			Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
			return;
		}
		AudioItem item = playlist.isValidIndex (trackIndex) ? playlist.getItem (trackIndex) : null;
		if (item == null)
		{
			Toast.makeText (this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show ();
			return;
		}
		if (item.type.isLiveStream ())
		{
			Toast.makeText (this, getString (R.string.unable_to_set_live_stream,
				getRingtoneTypeName (ringtoneType)), Toast.LENGTH_LONG).show ();
			return;
		}
		if (!hasPhoneService () && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText (this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show ();
			return;
		}
		// SetRingtoneService receives the item, the playlist folder and the RingtoneManager type
		// constant.
		Intent intent = new Intent (this, SetRingtoneService.class);
		intent.putExtra ("com.taltezo.songs.famsdev.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra ("com.taltezo.songs.famsdev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra ("com.taltezo.songs.famsdev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService (intent);
	}

	private String getRingtoneTypeName (int ringtoneType)
	{
		int nameId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				// Only the three RingtoneManager types used in this class have names; any other
				// value throws.
				throw new IllegalArgumentException ("Invalid type: " + ringtoneType);
		}
		return getString (nameId);
	}

	private void showToast (String text)
	{
		if (text != null && text.length () > 0)
		{
			// One toast is created lazily and then reused with new text.
			if (toast == null)
				toast = Toast.makeText (this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText (text);
				toast.show ();
			}
		}
	}

	private  void showConfirmDialog (String message,
	                                     DialogInterface.OnClickListener onClickListener,
	                                     DialogInterface.OnCancelListener onCancelListener)
	{
		// OK and Cancel share one click listener, which tells them apart by the which argument.
		new android.support.v7.app.AlertDialog.Builder (this).setMessage (message).setPositiveButton (android.R.string.ok, onClickListener).setNegativeButton (android.R.string.cancel, onClickListener)
			.setOnCancelListener (onCancelListener).create ().show ();
	}

	/**
	 * Exactly one of play and pause is visible. For example, a true playState while the service
	 * plays another playlist still shows the play button.
	 */
	private void updatePlayPauseButtons (boolean playState)
	{
		// show the pause button while this playlist is playing, the play button otherwise
		boolean isPlayState = playState && isPlayingThisPlaylist ();

		if (playButton == null)
			playButton = (ImageButton)findViewById (R.id.play);
		if (playButton != null)
		{
			// show if stopped, hide if playing
			playButton.setVisibility ((isPlayState ? View.GONE : View.VISIBLE));
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById (R.id.pause);
		if (pauseButton != null)
		{
			// show if playing, hide if stopped
			pauseButton.setVisibility ((isPlayState ? View.VISIBLE : View.GONE));
		}
	}

	private boolean isNewHtml (String uri)
	{
		// False for a null uri and for the uri that failed last, so a failed stream is queried
		// again only after another stream has failed.
		return uri != null && !uri.equals (lastBadHtml);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			if ("com.taltezo.songs.famsdev.SetRingtoneService.RINGTONE_SET".equals (action))
			{
			}
			else if ("com.taltezo.songs.famsdev.SetRingtoneService.ERROR".equals
				(action))
			{
			}
		}
	}

	/**
	 * Receives the playlist manager's results and adopts the loaded or expanded playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			if ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals
				(action))
			{
				// Worked out before the playlist field is replaced, so it compares with the old
				// local playlist; a service without any playlist also counts as true.
				boolean wasPlayingPlaylist = false;
				if (audioService != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist ();
					boolean serviceAvail = servicePlaylist != null;
					wasPlayingPlaylist = !serviceAvail || (servicePlaylist.isSamePlaylist (playlist));
				}
				// keep the stored repeat and shuffle modes for the loaded playlist
				Playlist.RepeatMode repeat = getRepeatMode ();
				Playlist.ShuffleMode shuffle = getShuffleMode ();
				Playlist loadedPlaylist = Audio482896_PlaylistManager.getCurrentPlaylist ();
				if (loadedPlaylist != null)
				{
					// The loaded playlist takes the stored modes, is synced to the service, shown,
					// saved at once, handed to the service if it was playing it, and starts the
					// blink if the service is paused on it.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist (playlist);
					refreshList ();
					updateShuffleIndicator (getShuffleMode ());
					updateRepeatIndicator (getRepeatMode ());
					// save playlist immediately
					savePlaylist ();
					if (wasPlayingPlaylist && audioService != null)
					{
						audioService.setPlaylist (playlist);
						audioService.playerType = 0;
					}
					// make sure time-related views are refreshed, too
					refreshPlaybackUi ();
					// start blink if paused
					if (audioService != null && isPlayingThisPlaylist ()
						&& audioService.getState () == AudioService.PlayState.Paused)
					{
						if (blinkTimer != null)
							blinkTimer.start ();
					}
				}
			}
			else if ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals
					(action))
			{ // We need to create a new one
				// With no usable saved file, the playlist is rebuilt from the resource arrays.
				expandPlaylist ();
			}
			else if ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals
					(action))
			{
				// Same adoption as a load but without saving, since the expand request asked the
				// manager to save. The spinner stops even if no playlist was returned.
				boolean wasPlayingPlaylist = false;
				if (audioService != null)
				{
					boolean serviceAvail = audioService.getPlaylist () != null;
					wasPlayingPlaylist = !serviceAvail || (audioService.getPlaylist ().isSamePlaylist (playlist));
				}
				// keep the stored repeat and shuffle modes for the expanded playlist
				Playlist.RepeatMode repeat = getRepeatMode ();
				Playlist.ShuffleMode shuffle = getShuffleMode ();
				Playlist loadedPlaylist = Audio482896_PlaylistManager.getCurrentPlaylist ();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist (playlist);
					refreshList ();
					updateShuffleIndicator (getShuffleMode ());
					updateRepeatIndicator (getRepeatMode ());
					if (wasPlayingPlaylist && audioService != null)
					{
						audioService.setPlaylist (playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation ();
			}
			else if ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals
				(action))
			{
            }
            else if ("com.taltezo.songs.famsdev.Audio482896.PlaylistManager.broadcast.ERROR".equals
				(action))
            {
                // The status extra is a PlaylistStatus name, and valueOf throws on any other text.
                // Only expansion errors change the UI, by stopping the spinner.
                String error = intent.getStringExtra ("com.taltezo.songs.famsdev.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf (error);
                    switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
                        	break;
						case ERROR_EXPANDING:
							stopRefreshAnimation ();
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// We only need to handle state change broadcasts, where we update our UI.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			String action = intent.getAction ();
			// Every broadcast is ignored unless the service is playing this playlist.
			if (!isPlayingThisPlaylist ())
				return;
			if ("com.taltezo.songs.famsdev.broadcast.STATE_CHANGED".equals (action))
			{
				String stateName = intent.getStringExtra ("com.taltezo.songs.famsdev.extra.STATE");
				intent.getIntExtra ("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", 0);
				// The state extra must be present and name a PlayState constant, or valueOf
				// throws.
				AudioService.PlayState state = AudioService.PlayState.valueOf (stateName);
				switch (state)
				{
					case Preparing:
					{
						// Preparing shows the service's title and the pause button, stops the
						// blink and zeroes the bar and time.
						if (audioService != null)
							setTrackTitle (audioService.getNowPlayingText ());
						// update play/pause button states
						updatePlayPauseButtons (true);
						stopBlink ();
						if (seekBar != null)
							seekBar.setProgress (0);
						String zeroTime = "0:00";
						setCurrentTimeText (zeroTime);
						break;
					}
					case Stopped:
					{
						// Stopped may arrive before any refresh, so the seek bar is looked up
						// here. The title is cleared unless it already shows the no-track
						// placeholder.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById (R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress (0);
						String zeroTime = "0:00";
						setCurrentTimeText (zeroTime);
						// update play/pause button states
						updatePlayPauseButtons (false);
						stopBlink ();
						if (statusText != null && !statusText.equals(getString
							(R.string.no_track)))
						{
							setTrackTitle ("");
						}
						break;
					}
					case Playing:
					{
						// update the whole time slider, in case the duration changed
						refreshPlaybackUi ();
						// update play/pause button states
						updatePlayPauseButtons (true);
						stopBlink ();
						break;
					}
					case Paused:
					{
						// just update play/pause button states
						updatePlayPauseButtons (false);
						// blink while paused
						if (blinkTimer != null)
							blinkTimer.start ();
						break;
					}
				}
				// The list redraws after every state change so its rows reflect the new play
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter ();
				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
			else if ("com.taltezo.songs.famsdev.broadcast.POSITION_CHANGED".equals
				(action))
			{
				// track playback position and update our seeker
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					int position = intent.getIntExtra ("com.taltezo.songs.famsdev.extra.SEEK_POSITION", 0);
					seekBar.setProgress (position);
					setCurrentTimeText (TimeFormat.format (position));
				}
			}
			else if ("com.taltezo.songs.famsdev.broadcast.NOW_PLAYING_TEXT_CHANGED".
				equals (action))
			{
				// grab actual track title from service intent
				String nowPlaying = intent.getStringExtra ("com.taltezo.songs.famsdev.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track placeholder. While stopped, any other text
				// blanks the title, matching what the Stopped branch leaves.
				if (nowPlaying == null || nowPlaying.length () == 0)
					nowPlaying = getString (R.string.no_track);
				else if (audioService != null && audioService.getState () == AudioService.PlayState
					.Stopped && statusText != null && !statusText.equals
					(getString (R.string.no_track)))
				{
					nowPlaying = "";
				}
				setTrackTitle (nowPlaying);
			}
			else if ("com.taltezo.songs.famsdev.broadcast.TRACK_CHANGED".equals (action))
			{
			}
			else if ("com.taltezo.songs.famsdev.broadcast.ERROR".equals (action))
			{
				// grab error message and show it
				String errorMessage = intent.getStringExtra
					("com.taltezo.songs.famsdev.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle (errorMessage);
				}
			}
		}
	}

	private void startRefreshAnimation ()
	{
		// Without a menu item yet, the request is only recorded, and onCreateOptionsMenu starts
		// it. With one, the item's view is replaced by an indeterminate ProgressBar.
		refreshPending = refreshItem == null;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView (refreshItem, new android.widget.ProgressBar (this));
		}
	}

	private void stopRefreshAnimation ()
	{
		if (refreshItem != null)
		{
			// Clearing the action view brings back the item's normal icon.
			android.support.v4.view.MenuItemCompat.setActionView (refreshItem, (View) null);
		}
		refreshPending = false;
	}

	private void refreshPlaybackUi ()
	{
		// locate views and update them
		seekBar = (SeekBar)findViewById (R.id.seekbar);
		if (seekBar == null)
			return;
		boolean isService = audioService != null;
		boolean isPlayState = isService && isPlayingThisPlaylist ();
		// if audio service object is connected and the two playlists match,
		// refresh UI
		if (isPlayState)
		{
			seekBar.setEnabled (true);
			boolean isPlayingOrPaused = audioService.isPlayingOrPaused ();
			if (!isPlayingOrPaused)
			{
				seekBar.setProgress (0);
			}
			else
			{
				// The maximum is set to the duration before the progress, so the new position is
				// not clamped to an old maximum.
				seekBar.setMax (audioService.getDuration ());
				// The title is replaced only when unset or showing the placeholder, so text set
				// earlier, such as an error message, stays.
				if (titleView == null || statusText == null || statusText
					.equals (getString (R.string.no_track)))
				{
					setTrackTitle (audioService.getNowPlayingText ());
				}
				int seekPos = audioService.getCurrentPosition ();
				String timeString;
				if (seekPos != -1)
				{
					seekBar.setProgress (seekPos);
					timeString = TimeFormat.format (seekPos);
				}
				else
				{
					seekBar.setProgress (0);
					timeString = "0:00";
				}
				setCurrentTimeText (timeString);

				String duration;
				int totalTime = audioService.getDuration ();
				// A duration of -1 means unknown and shows as 0:00.
				if (totalTime != -1)
				{
					duration = TimeFormat.format (totalTime);
				}
				else
				{
					duration = "0:00";
				}
				setTotalTimeText (duration);
				if (audioService.isPlaying () == true)
				{
					seekBar.postDelayed (progressRunnable, 1000);
				}
			}
			// Only drags by the user seek the service. Updates from polling and broadcasts arrive
			// with fromUser false and just move the bar.
			seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener ()
			{
				@Override
				public void onStartTrackingTouch (SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch (SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged (SeekBar seekBar, int progress,
					boolean fromUser)
				{
					if (fromUser)
					{
						// fromUser will be false when we simply update
						// the seekbar due to a playback update
						if (audioService != null)
						{
							if (isPlayingThisPlaylist ())
							{
								// seek to the given offset
								audioService.seekTo (progress);
							}
							// still update UI to show current play time
							setCurrentTimeText (TimeFormat
								.format (progress));
						}
					}
				}
			});
			// update our play/pause buttons
			updatePlayPauseButtons (audioService.isPlaying ());
		}
		else
		{
			// When this playlist is not playing, the bar is disabled and zeroed, the times reset,
			// the placeholder title shown and the list redrawn.
			seekBar.setEnabled (false);
			seekBar.setProgress (0);
			// update our play/pause buttons
			updatePlayPauseButtons (false);
			setCurrentTimeText ("0:00");
			setTotalTimeText ("0:00");
			setTrackTitle (getString (R.string.no_track));
			stopBlink ();
			RecyclerView.Adapter adapter = recyclerView.getAdapter ();
			if (adapter != null)
				adapter.notifyDataSetChanged ();
		}
	}

	/**
	 * Runs on a worker thread and matches each playlist entry's cache record against the files on
	 * storage and the service's play state. It returns a Boolean saying whether any record
	 * changed, and onPostExecute uses it to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio482896 owner;

		@Override
		protected final Object doInBackground (Object[] args)
		{
			boolean modifiedCache = false;

			// scan playlist
			if (owner.playlist != null && owner.audioCacheService != null)
			{
				boolean storageAvailable = CacheSettings.isStorageAvailable ();
				boolean performDownloads = CacheSettings.isAutoDownloadEnabled ();
				// The service is copied to a local once so the whole scan uses the same reference.
				AudioService audioService = owner.audioService;
				if (audioService != null)
				{
					boolean isCurrent = owner.playlist.isSamePlaylist (audioService.getPlaylist ());
					// When the service plays another playlist, AudioItem.empty() stands in as the
					// current item, so no row is matched as current.
					AudioItem currentItem = isCurrent
						? audioService.getCurrentItem ()
						: AudioItem.empty ();
					// update states for all playlist items
					int items = owner.playlist.size ();
					for (int i = 0; i < items; i++)
					{
						if (isCancelled ())
							break;
						AudioItem item = owner.playlist.getItem (i);
						if (item != null)
						{
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameAs (currentItem);
							if (owner.audioCacheService.containsItem (itemUri))
							{
								CacheItem ci = owner.audioCacheService.getCacheItem (itemUri);
								// A file exists only if storage is available, the record names a
								// local file and a file is present at the cache path. A downloaded
								// record whose file is gone is unmarked.
								if (ci.downloaded)
								{
									boolean fileExists =
										storageAvailable && owner.audioCacheService != null
											&& ci.localFile != null && ci.localFile.length () > 0
											&& new File (owner.audioCacheService.getCachePath
											(itemUri)).exists ();
									if (!fileExists)
									{
										// the downloaded file is gone
										modifiedCache = true;
										owner.audioCacheService.setCached (itemUri, false);
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists =
										storageAvailable && owner.audioCacheService != null
											&& ci.localFile != null && ci.localFile.length () > 0
											&& new File (owner.audioCacheService.getCachePath
											(itemUri)).exists ();
									if (fileExists)
									{
										// mark this item as downloaded
										owner.audioCacheService.setCached (itemUri, true);
									}
									else
									{
										owner.audioCacheService.setItemState (itemUri,
											CacheItem.CacheState.NONE);
									}
									modifiedCache = true;
								}
								CacheItem.CacheState cacheState = ci.state;
								// With auto-download on, queued entries are requested again, but
								// only for downloadable tracks that are not live streams.
								if (performDownloads && cacheState == CacheItem
									.CacheState.QUEUED)
								{
									// reschedule download
									if (item.isDownloadable () && !item.type.isLiveStream ())
										owner.audioCacheService.downloadFile (item.uri);
								}
								else if (cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
								{
									// reset play state to STOPPED if we're not playing
									// the current item
									if (!isCurrent || !isCurrentItem)
									{
										modifiedCache = true;
										owner.audioCacheService.setItemState (itemUri, CacheItem.CacheState.STOPPED);
									}
								}
							}
							// The current track is marked STREAMING or PLAYING, or PAUSED, even
							// when it had no cache record. When the service is neither playing nor
							// paused, continue skips the change flag.
							if (isCurrent && isCurrentItem)
							{
								// mark the current item as playing, streaming or paused
								if (audioService.isPlaying ())
								{
									owner.audioCacheService.setItemState (itemUri, audioService.isStreaming ()
										? CacheItem.CacheState.STREAMING :
										CacheItem.CacheState.PLAYING);
								}
								else
								{
									if (!audioService.isPaused ())
										continue;
									owner.audioCacheService.setItemState (itemUri,
										CacheItem.CacheState.PAUSED);
								}
								modifiedCache = true;
							}
						}
					}
				}
				else
				{
					// update states for all playlist items
					int items = owner.playlist.size ();
					// Without a service, only the file checks run; no play states change and no
					// queued downloads are restarted.
					for (int i = 0; i < items; i++)
					{
						if (isCancelled ())
							break;
						AudioItem item = owner.playlist.getItem (i);
						if (item != null)
						{
							String itemUri = item.uri;
							if (owner.audioCacheService.containsItem (itemUri))
							{
								CacheItem ci = owner.audioCacheService.getCacheItem (itemUri);
								if (ci.downloaded)
								{
									boolean fileExists =
										storageAvailable && owner.audioCacheService != null
											&& ci.localFile != null && ci.localFile.length () > 0
											&& new File (owner
											.audioCacheService.getCachePath (itemUri)).exists ();
									if (!fileExists)
									{
										// the downloaded file is gone
										modifiedCache = true;
										owner.audioCacheService.setCached (itemUri, false);
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists =
										storageAvailable && owner.audioCacheService != null
											&& ci.localFile != null && ci.localFile.length () > 0
											&& new File (owner
											.audioCacheService.getCachePath (itemUri)).exists ();
									if (fileExists)
									{
										// mark this file as downloaded
										owner.audioCacheService.setCached (itemUri, true);
									}
									else
									{
										owner.audioCacheService.setItemState (itemUri,
											CacheItem.CacheState.NONE);
									}
									modifiedCache = true;
								}
							}
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.audioCacheService;
			}
			return new Boolean (modifiedCache);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute (Object results)
		{
			Boolean modifiedCache = (Boolean)results;
			// A cancelled task's result is discarded, and the list redraws only when a record
			// changed.
			if (isCancelled ())
				return;
			if (modifiedCache && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter ();
				if (adapter != null)
					adapter.notifyDataSetChanged ();
			}
		}
	}

	private void stopBlink()
	{
		// Does nothing until setCurrentTimeText has found the time view; otherwise the timer stops
		// and the label is left visible.
		if (blinkTimer != null && currentTimeView != null)
		{
			// stop blinking and leave the time view visible
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String text)
	{
		// The view is looked up once and kept, and the blink timer toggles the same view.
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById (R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText (text);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById (R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText (text);
	}

	private String describeItem (AudioItem item)
	{
		String title = "";
		// use the title with any extra details; without a title, use the URI
		if (item != null)
		{
			String baseTitle = item.title;
			if (baseTitle != null && baseTitle.length () > 0)
			{
				// Details go in parentheses in the order artist, album, year, for example "Song
				// (A, 1999)" with artist A and year 1999, "Song (Album, 1999)" without an artist,
				// and "Song (1999)" with only a year.
				boolean gotArtist = item.artist != null && item.artist.length () > 0;
				boolean gotAlbum = item.album != null && item.album.length () > 0;
				boolean gotYear = item.year != null && item.year.length () > 0;
				if (gotArtist || gotAlbum || gotYear)
				{
					String details = baseTitle + " (";
					if (gotArtist)
					{
						details += item.artist;
						if (gotAlbum)
							details += ", " + item.album;
						if (gotYear)
							details += ", " + item.year;
					}
					else if (!gotAlbum)
					{
						if (gotYear)
							details += item.year;
					}
					else
					{
						details += item.album;
						if (gotYear)
							details += ", " + item.year;
					}
					baseTitle = details + ")";
				}
				// A remote item's uri follows the title after a space. An item without a title is
				// described by its uri alone, and a null item by an empty string; each result is
				// wrapped in the listening_to text.
				title = item.isRemote ()
					? (baseTitle.length () > 0 ? baseTitle + " " : baseTitle) + item.uri
					: baseTitle;
			}
			else
			{
				if (item.uri != null && item.uri.length () > 0)
					title = item.uri;
			}
		}
		return getString (R.string.listening_to, title);
	}
}
