/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives a
 * bound playback service and a bound cache service. onStart binds both services and registers
 * local broadcast receivers; when the playback service connects, its playlist and the activity's
 * playlist are reconciled, and later broadcasts keep the seek bar, buttons and title in step with
 * it. The list is built directly from resource arrays, or loaded, expanded and saved by a playlist
 * manager service that answers with broadcasts. Long-pressing a track offers ringtone,
 * notification and alarm setting behind permission steps, sharing, and an info dialog filled by
 * background tasks. onStop reverses the binding and registration done in onStart.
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
 * One object serves as click listener for every control button and as the adapter's item click and
 * long-click callback, so all list and control input arrives at the methods of this class.
 */
public class Audio482907 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.OnItemLongClickListener
{
    private static boolean initialized = true;

    /**
     * Static, so one checker serves every instance; isParentReachable passes it this activity and
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    /**
     * Background color from the toolbar swatch, painted onto the music controls bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it in, and the
     * share actions use it for fallback text when a track gives no description.
     */
    int appNameResId = -1;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) held while a permission dialog, the
     * system settings screen or the permission callback is outstanding; -1 means nothing is
     * pending, and every ending path resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode; it is set and cleared together with it, so
     * the two fields are always both valid or both -1.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from the player preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * across recreation and compared with the no_track string to decide whether a placeholder may
     * be overwritten.
     */
    private String statusText;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen rather than
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting ARGB tint; applyTheme replaces it. The primary color tints play, pause, previous,
     * next and the time and title text.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyTheme derives it
     * from the toolbar theme.
     */
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; it stops playTrack from
     * binding a second time.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, because the connection arrives later; onStart skips
     * binding while it is set, and onStop unbinds when either this flag or serviceBound is set.
     */
    private boolean serviceBinding = false;
    /**
     * Null until the playback connection delivers it and again after onDestroy, so every use
     * checks for null first.
     */
    private AudioService audioService;
    /**
     * Holds the return value of bindService for the cache service; onStop unbinds only when it is
     * true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null exactly while that receiver is registered: onStart creates
     * and registers it, onStop unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager localBroadcastManager;

    /**
     * The four menu flags decide which entries onItemLongClick adds and whether
     * onContextItemSelected acts on them; the ringtone entry also needs telephony.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item is pinned to the action bar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareIconEnabled = true;

    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean timeBlinkState = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * background task callbacks can safely show and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the starting intent's AutoPlayTrack extra; -1 means none. It is
     * played once, when the service connects or the list refreshes, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one is
     * tracked at a time.
     */
    private CacheUpdateTask cacheUpdateTask;
	/**
	 * True while the track info dialog is open; it is saved and restored so the dialog state
	 * survives recreation, and onCreate uses it to choose the playlist max age.
	 */
	boolean showingTrackInfo;
    /**
     * Scroll offset of the description inside the info dialog, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track info dialog; it is filled before showDialog so that onPrepareDialog
     * can copy it into the views, and saved so a recreated dialog shows the same content.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
    /**
     * Volatile because background tasks run on other threads; isNewStatus compares stream uris
     * against it, and it is saved and restored across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays must be expanded by the playlist manager; it makes onStop save
     * the list and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * When set and autoPlayTrack is -1, track 0 starts once both the list and the service are
     * ready; it is cleared after one use.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance (a configuration change) and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed;
     * showRefreshIcon can only put a spinner in it once it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Ids of the managed dialogs; showDialog with these ids leads to onCreateDialog and
     * onPrepareDialog below.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * View of the track info dialog, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched; it is saved across recreation so the progress dialog can
     * restart the fetch, and cleared when a result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    InfoTask pendingTask;
    /**
     * Remembers that a refresh spinner was wanted before the options menu existed;
     * onCreateOptionsMenu shows it once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Whether the refresh item stays in the options menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * The activity's list; it may be replaced by the service's own list object when both describe
     * the same playlist.
     */
    private Playlist playlist;
    private CacheStateListener cacheConnectionState;
    /**
     * Cached views are looked up lazily; onStop clears the title view and seek bar so the next use
     * finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection to the playback service; its callback runs on the main thread after bindService,
     * in onStart or playTrack.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Steps in order: keep the service, refresh the seek bar, start blinking when this
        // playlist is paused, reconcile playlists, then run any pending auto-play. A non-empty
        // service list for the same playlist is adopted so both sides share one object; an empty
        // or missing service list is replaced by ours; a different non-empty list keeps playing
        // untouched.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is expected to be a LocalBinder; serviceRef is dereferenced with get(),
            // so audioService can be null here, and every use below checks for that.
            audioService = (AudioService)((LocalBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBarUi();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlayState.Paused)
            {
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    if (playlist.isSamePlaylist(serviceList))
                    {
                        // From here the activity and the service hold the same Playlist object, so
                        // index and mode changes made by either side are seen by both.
                        playlist = serviceList;
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                else
                {
                    // Reached only when the service has no list or an empty one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track index wins over autoPlayPending; both flags are cleared so the
                // auto-play happens only once per start intent.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its reference, so the null checks elsewhere
        // do not cover a disconnected service.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // On connection the cache service is told which data file to use and to load this
        // playlist's cache file, then a CacheUpdateTask is started with a back reference to this
        // activity so it can reconcile cache entries with the list.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.requestLoad("Audio482907_cache.dat");
            cacheUpdateTask = new CacheUpdateTask();
            cacheUpdateTask.activity = Audio482907.this;
            cacheUpdateTask.execute();
        }

        // Drops the bound flag so onStop does not unbind a connection the system already lost.
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheConnectionState = null;
        }
    };

    // Toggles the current time display on and off while paused
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable()
    {
        // Example: with timeBlinkState false the time view is hidden and the state becomes true,
        // so the next tick shows it again; stopTimeBlink restores visibility when the blinking
        // ends.
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (timeBlinkState)
                {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else
                {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkState = !timeBlinkState;
            }
        }
    });

    private Runnable progressRunnable = new Runnable()
    {
        // Polls the service once a second while it plays: each run updates the bar and time text
        // and reposts itself only if still playing, so the loop ends on its own after a pause or
        // stop.
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position yet, so the time text falls back to
                    // 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    private static String getAnalyticsEventName()
    {
        // Lower-cases the activity type and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one track: the title, then artist, album and year in parentheses
     * when present, then the uri for remote items; an item with no title falls back to its uri,
     * and a null item to an empty name. Example: title Song, artist Ann, no album, year 1999 gives
     * "Song (Ann, 1999)", which is then placed into the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String name = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The branches join only the parts that exist with ", ", so no leading or doubled
                // separators appear; album and year alone give "Song (Album, 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                if (item.isRemote())
                    title = (title.length() > 0 ? title + " " : title) + item.uri;
                name = title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    name = item.uri;
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Maps a RingtoneManager type to its display label for error toasts; any other value throws
     * IllegalArgumentException, and the callers only pass the three constants.
     */
    private String getTypeName(int ringtoneType)
    {
        String result;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return result;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so true is returned; from
     * M on the user must allow it, which Settings.System.canWrite reports.
     */
    private boolean canWriteSettings()
    {
        boolean hasWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            hasWriteSettings = Settings.System.canWrite(this);
        }
        return hasWriteSettings;
    }

    /**
     * A device without a phone radio reports PHONE_TYPE_NONE and gives false; if the
     * TelephonyManager cannot be obtained, telephony is assumed present.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        // The pending pair is stored first because the dialog callbacks and
        // onRequestPermissionsResult read it later. Three paths follow: storage already granted,
        // so act now and clear; rationale needed, so ask through a dialog; otherwise request at
        // once using requestCode, which comes back to onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int selfPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (selfPermission != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an expanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingRequestCode instead of the parameter, since
                                        // this callback runs later; the result is handled in
                                        // onRequestPermissionsResult under cases 1 to 3.
                                        ActivityCompat.requestPermissions(Audio482907.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // The Cancel button and any other click abandon the
                                        // request, as does dismissing the dialog below.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Codes other than 1 to 3 do nothing here, but the pending pair is still cleared.
            switch (requestCode)
            {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user before opening the system screen that lets this app write settings. The screen
     * is started with request code 50; onActivityResult checks the setting again and, if it is now
     * allowed, continues into requestRingtonePermission with the stored pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI points the settings screen at this app's own
                                // entry rather than a list of every app.
                                intent.setData(Uri.parse("package:com.taltezo.songs.famsdev"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for a ringtone, that the device has telephony. It then
     * passes the item, the playlist folder and the type to SetRingtoneService; any failed check
     * shows a toast instead.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType)
    {
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String typeName = getTypeName(ringtoneType);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed on devices without telephony; only
                    // the ringtone type needs a phone.
                    if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.taltezo.songs.famsdev.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.taltezo.songs.famsdev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.taltezo.songs.famsdev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getTypeName(ringtoneType);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Records the text even when the view cannot be found, so statusText still reflects the latest
     * title and is saved with the instance state.
     */
    private void setTrackTitle(String value)
    {
        statusText = value;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(value);
        }
    }

    /**
     * Looks the view up lazily and quietly does nothing when the layout lacks it; setTimeTotal
     * works the same way.
     */
    private void setTimeCurrent(String value)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(value);
        }
    }

    private void setTimeTotal(String value)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null)
        {
            timeTotalView.setText(value);
        }
    }

    /**
     * False when either side is missing; otherwise Playlist.isSamePlaylist decides. This check
     * gates controls, broadcasts and the seek bar so another playlist's playback does not drive
     * this screen.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for any non-null string other than lastBadHtml; a null string counts as not new.
     */
    private boolean isNewStatus(String htmlStatus)
    {
        return htmlStatus != null && !htmlStatus.equals(lastBadHtml);
    }

    /**
     * May be called from a fetch task's thread, so it clears the pending fields at once and posts
     * the dialog work to the main-thread handler. The title gains the stream's current song after
     * a blank line, and stream status lines are built only for real data; artist, album and year
     * are emptied.
     */
    void showTrackInfo(final AudioItem item, final AudioData shoutcastInfo)
    {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastStatus = "";
                    // AudioData.empty() is compared by reference, as the marker for a stream that
                    // gave no data. Example: item title Radio and stream song Tune give "Radio", a
                    // blank line, then "Tune".
                    if (shoutcastInfo != null && shoutcastInfo != AudioData.empty())
                    {
                        String NL = System.getProperty("line.separator");
                        trackInfoTitle =
                                shoutcastInfo.getSongTitle().length() > 0
                                        ? item.title + NL + NL + shoutcastInfo.getSongTitle()
                                        : item.title;
                        // A non-zero status reads as online; the lines then give current and
                        // unique listeners, peak, maximum and bitrate, each on its own line.
                        shoutcastStatus =
                                getString(shoutcastInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                        + NL
                                        + getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                                        + NL
                                        + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                                        + NL
                                        + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                                        + NL
                                        + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastStatus;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // All dialog fields are set before this call because onPrepareDialog copies
                    // them into the views as the dialog is shown.
                    Audio482907.this.showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any other mode
     * reset the shuffle drawable with the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity's list and, for SHUFFLE, reorders it and redraws the list. The
     * service's list is reordered only when its order differs from ours or we have none, so a list
     * the two already share is not shuffled twice. The mode name is then stored under
     * PLAYLIST_MODE, the icon updated and the message toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        final Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !serviceList.hasSameOrder(playlist))
                {
                    serviceList.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with the secondary tint, ALL_TRACKS the same icon in the
     * primary tint, and ONE_TRACK the repeat-one icon in the primary tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and the list, then stores its name under REPEAT_MODE, where
     * getRepeatMode reads it back; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; back or an
     * outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog dialog =
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause stays visible. Example: playing is true but the service plays
     * another playlist, so playing becomes false and the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A fixed file name rather than getPreferences, so shuffle and repeat modes do not depend on
     * the activity class name; savePlaylistState uses the per-activity file instead.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences(
                "com.taltezo.songs.famsdev.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as default. Enum valueOf never returns null and throws
     * IllegalArgumentException on an unknown name, so the fallback to the list, then the service,
     * then OFF runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeStr = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup for PLAYLIST_MODE with SEQUENTIAL as default; the fallback chain runs only when
     * no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeStr = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) turned into 0, plus the list's
     * playback state and current track; refreshList scrolls back to listIndex. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit(); // Commit the edits!
                }
            }
        }
    }

    /**
     * Empty or null messages are ignored; the shared Toast is made once with empty text and then
     * reused with new text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // primaryColor of -1 means: take the color from the toolbar theme
    private void applyTheme(int primaryColor)
    {
        // With -1 the primary color comes from the toolbar theme's text color, and stays as before
        // if the theme attribute is absent; otherwise the passed color is used. The secondary
        // color starts equal to the primary and is derived from the toolbar theme when one is set;
        // every control found in the layout is then tinted.
        int toolbarTheme = 0;
        if (primaryColor == -1)
        {
            toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                this.primaryColor = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, toolbarTheme));
            }
        }
        else
        {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        toolbarTheme = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainTheme(this, toolbarTheme), this.primaryColor);
        }

        final ImageView imagePlayButton = (ImageView)this.findViewById(R.id.play);
        if (imagePlayButton != null)
            imagePlayButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView imagePauseButton = (ImageView)this.findViewById(R.id.pause);
        if (imagePauseButton != null)
            imagePauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        final TextView titleText = (TextView)this.findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(this.primaryColor);

        final TextView timeCurrentText = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrentText != null)
            timeCurrentText.setTextColor(this.primaryColor);

        final ImageView imagePrevButton = (ImageView)this.findViewById(R.id.prev);
        if (imagePrevButton != null)
            imagePrevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView imageNextButton = (ImageView)this.findViewById(R.id.next);
        if (imageNextButton != null)
            imageNextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView imageShuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageShuffleButton != null)
            imageShuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        final ImageView imageRepeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageRepeatButton != null)
            imageRepeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);

        final TextView timeTotalText = (TextView)this.findViewById(R.id.time_total);
        if (timeTotalText != null)
            timeTotalText.setTextColor(this.primaryColor);
    }

    /**
     * Replaces the refresh action with a ProgressBar. Without a menu item yet, progressPending
     * stays true, so onCreateOptionsMenu calls this again once the item exists.
     */
    private void showRefreshIcon()
    {
        progressPending = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            progressPending = false;
        }
    }

    /**
     * Clearing the action view restores the plain refresh icon; the pending flag is cleared even
     * when no menu exists yet.
     */
    private void hideRefreshIcon()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Moves the list's current index, then acts only if the adapter has an item at that index and
     * the service is present. The play intent carries the index and goes through startService, so
     * playback continues after unbinding; the service is then bound if needed, otherwise the seek
     * bar is refreshed now.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (AudioItem)(adapter != null ? adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.taltezo.songs.famsdev.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBarUi apply the service's
            // now-playing text.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBarUi();
            }
        }
    }

    private void stopTimeBlink()
    {
        if (blinkHelper != null && timeCurrentView != null)
        {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes under the same file name that loadPlaylist and expandPlaylist use, so a later load
     * finds this list.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.action.SAVE",
                null, this, Audio482907_PlaylistManager.class);
        intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME",
                "Audio482907_playlist.json");
        // Update the PlaylistManager with our current playlist, then
        // start the service, which will then save the playlist.
        Audio482907_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs newList in the service. When the service holds a different object for the same
     * playlist, its current track is carried over: its own index if that still points at its
     * current item, else a search for that item in newList, first by item and then by uri. A
     * service playing a different playlist is left untouched.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.verify();
                if (!serviceList.isSameObject(playlist))
                {
                    if (!serviceList.isSamePlaylist(newList))
                    {
                        return;
                    }
                    // Carry the service's current track over to the new list
                    int index = serviceList.getCurrentIndex();
                    // Example: service index 3 no longer holds the current item after a reorder,
                    // so that item is searched in newList; found at 5, newList's current index
                    // becomes 5, and a miss leaves -1, which sets nothing.
                    if (index == -1 || !AudioItem.areEqual(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newList.indexOf(current);
                            if (index == -1)
                            {
                                index = newList.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newList.isValidIndex(index))
                    {
                        newList.setCurrentIndex(index);
                    }
                }
                // The copied playback state lets newList report the service's state as soon as it
                // is installed.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 0;
        }
    }

    private void updateSeekBarUi()
    {
        // The seek bar is looked up again on every call because onStop clears the cached
        // reference.
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            // With a playing or paused track of this playlist, the bar gets the duration as its
            // maximum and the current position, and the one-second poll starts if playing. With
            // another playlist or no service, everything is reset to disabled, 0:00 and the
            // no_track title.
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPlayingOrPaused())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only when the view is not cached, no text is set or
                    // the placeholder shows, so an error message set by a broadcast is not
                    // overwritten.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTimeTotal(TimeFormat.format(duration));
                    else
                        setTimeTotal("0:00");
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser)
                    {
                        // Only user drags seek, so the poll's own setProgress calls do not send
                        // the service back to where it already is; a drag shows its time even when
                        // another playlist is playing.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds an empty list with the same path, modes and tag as the resource list in onCreate,
     * hands it to the manager, then asks the manager to fill it from the four resource arrays and
     * save it. The spinner shows until PLAYLIST_EXPANDED or an expanding error arrives in
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio482907_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.path = "Audio482907/playlist_914869_798291_482907";
        builder.loadType = Playlist.LoadType.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.tag = getClass().getName();
        Playlist playlist = builder.build();

        // Update the PlaylistManager with our current playlist, then
        // start the service, which will then expand the playlist.
        Audio482907_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio482907_track_files);
        intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio482907_track_titles);
        intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio482907_track_descriptions);
        intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio482907_track_types);
        intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME",
                "Audio482907_playlist.json");
        intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        showRefreshIcon();
    }

    /**
     * The manager answers PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the list on
     * the second.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent intent = new Intent("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.action.LOAD",
                null, this, Audio482907_PlaylistManager.class);
        intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME",
                "Audio482907_playlist.json");
        intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and only swaps its playlist afterwards, so the RecyclerView
     * keeps its adapter. It then restores the saved scroll row and runs any pending auto-play,
     * which happens only while the service is preparing or paused on another playlist; in any
     * other state the request is dropped without playing.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(this,
                            this, this,
                            playlist,
                            R.layout.audio_list_row_audio482907);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = this.getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (this.playlist != null && this.audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean playingThis = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing())
                {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused() && !playingThis)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean playingThis = this.playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing())
                {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !playingThis)
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onTrackSelected(int trackIndex)
    {
        // Negative positions are ignored.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemLongClick(ContextMenu menu, int trackIndex)
    {
        // The menu item id carries the track index so onContextItemSelected can read it back;
        // groups are 6 for track info, 1 ringtone (only with telephony), 2 notification, 3 alarm
        // and 4 share. An invalid index adds nothing.
        if (this.playlist != null && this.playlist.isValidIndex(trackIndex))
        {
            AudioItem item = this.playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 1 + 5 is 6, matching case 6 in onContextItemSelected.
                menu.add(1 + 5, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationMenuEnabled)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio482907_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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
    protected boolean isParentReachable()
    {
        // Asks the shared static checker whether a parent screen can be reached for the "material"
        // key.
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the code used when opening the write-settings screen. If writing is now allowed
        // and a request is pending, the flow continues to the storage permission step; otherwise
        // the pending pair is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        // Play hands our list to the service and starts the current track, or index 0 without a
        // list. Previous and next send service actions only while the service plays this playlist;
        // otherwise they just move the list's selection and redraw it.
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.taltezo.songs.famsdev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
            switch (getRepeatMode())
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onItemLongClick; -1 means the item is not one of
        // this list's track entries.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        // Every case that breaks still reaches the final return true, so only the default case and
        // id -1 go to super. Groups 1 to 3 take the storage permission route when settings are
        // writable, else the write-settings route first; groups 11 to 19 are not added by
        // onItemLongClick.
        switch (item.getGroupId())
        {
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        requestRingtonePermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationMenuEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        requestRingtonePermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmMenuEnabled)
                {
                    if (this.canWriteSettings())
                    {
                        requestRingtonePermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            case (6):
                if (this.playlist != null)
                {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // pendingTrackItem must be set before showDialog, because onPrepareDialog
                        // reads it to start the fetch.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;

            // Download then play: the play intent carries index, player type, playlist id, manager
            // prefix, title and a pending intent that reloads the saved playlist. The cache
            // service gets it directly when bound, otherwise through a DOWNLOAD intent with
            // auto-play on.
            case (11):
                if (this.playlist != null)
                {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        PendingIntent playPendingIntent = null;

                        // Each PendingIntent gets a fresh request code from IdGenerator; with
                        // flags 0 a matching code and equal intent would return an existing
                        // PendingIntent with its old extras.
                        int requestId = IdGenerator.next();
                        Playlist workingPlaylist = this.playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.taltezo.songs.famsdev.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.taltezo.songs.famsdev.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", 0);
                        if (workingPlaylist != null)
                        {
                            playIntent.putExtra("com.taltezo.songs.famsdev.extra.PLAYLIST_ID", workingPlaylist.id);
                        }
                        playIntent.putExtra("com.taltezo.songs.famsdev.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio482907_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.taltezo.songs.famsdev.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio482907_PlaylistManager.buildLoadIntent(this,
                                "Audio482907_playlist.json");
                        PendingIntent loadPendingIntent =
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.taltezo.songs.famsdev.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);

                        playPendingIntent =
                                PendingIntent.getService(this, requestId, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(trackItem.uri, false, true,
                                        playPendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.taltezo.songs.famsdev.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;

            // Download only: the bound cache service is called directly; without it a DOWNLOAD
            // intent with auto-play off is sent.
            case (12):
                if (this.playlist != null)
                {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(trackItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.taltezo.songs.famsdev.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;

            case (13):
                // Cancelling needs the bound cache service; without it the case falls through to
                // the final return true.
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null)
                    {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                break;

            case (14):
            case (15):
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            case (16): // pause
                // Pause, stop and reset act on the service only when it plays this playlist and
                // the chosen track is the current one.
                if (this.audioService != null && this.playlist != null)
                {
                    // If it's this playlist
                    boolean playingThisTrack =
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(index);
                    if (playingThisTrack)
                    {
                        this.audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case (17): // stop
                if (this.audioService != null && this.playlist != null)
                {
                    // If it's this playlist
                    boolean playingThisTrack =
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(index);
                    if (playingThisTrack)
                    {
                        this.audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;

            case (18): // reset
                // Reset seeks the current track to 0 and zeroes the cached progress; for any other
                // track only the cached progress is zeroed, which needs the cache service. The
                // list redraws when either happened.
                boolean requestListUpdate = false;
                if (this.audioService != null && this.playlist != null)
                {
                    // If it's this playlist
                    boolean playingThisTrack =
                            this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                                    this.playlist.isCurrentIndex(index);
                    if (playingThisTrack)
                    {
                        this.audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setProgress(this.playlist.getTrackUri(index), 0);
                        requestListUpdate = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(this.playlist.getTrackUri(index), 0);
                        requestListUpdate = true;
                    }
                    if (requestListUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Deletes the cached copy through the bound service, otherwise through a DELETE
            // intent.
            case (19):
                if (this.playlist != null)
                {
                    AudioItem trackItem = this.playlist.getItem(index);
                    if (trackItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.taltezo.songs.famsdev.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", trackItem.uri);
                            startService(cacheIntent);
                            return true;
                        }
                    }
                }
                break;

            case (4):
                if (shareMenuEnabled)
                {
                    Intent sendIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null)
                        {
                            // A track's share text comes from describeItem, with the app name used
                            // when that is empty.
                            String text = describeItem(trackItem);
                            if (text.length() == 0)
                            {
                                String title = AppInfo.getAppName(this, appNameResId);
                                text = getString(R.string.listening_to, title);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // If successful, send the intent
                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order: base class and toolbar, control stub, button listeners, list, restored
        // state, start intent, playlist source, volume stream, ad and theme.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio482907_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own id, so R.id.music_controls still finds it in
            // onToolbarSwatchReady.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
            {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes never resize the RecyclerView itself, so it can skip re-measuring when
        // items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // True when an info dialog was open or being fetched before recreation; onCreate then
        // passes a max age of 0 instead of one day to loadPlaylist.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null)
        {
            // -1 means no auto-play was requested.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already loading or expanding (for example after a rotation), no new
        // request is sent; the pending broadcast supplies the list, and only the expandable flags
        // and spinner are restored.
        if (!Audio482907_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio482907_track_types,
                    R.array.Audio482907_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the max age allowed for a saved playlist on a normal
                // start.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.path = "Audio482907/playlist_914869_798291_482907";
                // Lists that need no expansion are built at once from the four parallel resource
                // arrays and shown without the manager.
                Playlist.Builder resourceBuilder = builder.fromResources(this,
                        R.array.Audio482907_track_files,
                        R.array.Audio482907_track_titles,
                        R.array.Audio482907_track_descriptions,
                        R.array.Audio482907_track_types);
                resourceBuilder.loadType = Playlist.LoadType.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.tag = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio482907_track_types, R.array.Audio482907_track_files);
            }
            if (Audio482907_PlaylistManager.isExpanding(this))
            {
                showRefreshIcon();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies the swatch
        // color.
        applyTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs: the info dialog keeps its inflated view in trackInfoView, and OK or
        // cancel clear showingTrackInfo so it is not restored. Cancelling the progress dialog
        // stops the running fetch and removes the dialog so it is rebuilt next time.
        switch (id)
        {
            case DIALOG_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar when enabled, otherwise removed.
        if (shareIconEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable playlists; a spinner wanted before the menu
        // existed is shown now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                showRefreshIcon();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdFormat.CONTENT);
    }

    @Override
    protected void onDestroy()
    {
        // The fetch task is cancelled and the service reference dropped, so callbacks arriving
        // after destruction find nothing to act on.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh stores the scroll position before expanding so refreshList can return to
                // it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat items are handled only with a playlist; without one they pass to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.share:
            {
                // Share text comes first from the service's now-playing text, with a remote uri
                // appended; otherwise from the list's current item; and if still empty, from the
                // app name. Example: now playing Song on a remote item gives the listening_to text
                // for Song, a space and the uri.
                String text = "";
                if (audioService != null && audioService.isPlayingOrPaused())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote())
                    {
                        if (text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0)
                {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The shuffle items apply the mode and still pass the item on to super.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the scroll row on every pause so returning to the screen restores it.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO)
        {
            // Each section (artist, album, year, stream status, description) shows its heading,
            // line and text only when the text is non-empty, otherwise all three are hidden; an
            // empty title shows track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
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
                        // Restore the saved scroll position once the view is laid out
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so scrollTo runs after layout, when the description's height
                            // is known; ScrollView clamps a scroll beyond its content.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Picks the fetch for the pending item: a live stream with a new uri loads status
            // HTML, a live stream otherwise shows the dialog with empty data, an asset reads tags
            // through its file descriptor, and any other item reads its uri remotely. Each result
            // ends in showing the info dialog.
            final AudioItem item = this.pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewStatus(item.uri))
                    {
                        this.pendingTrackItem = item;
                        HtmlLoadTask.ResultListener shoutcastListener = new HtmlLoadTask.ResultListener()
                        {
                            @Override
                            public void onResult(AudioData info)
                            {
                                showTrackInfo(item, info);
                            }
                        };
                        HtmlLoadTask task = new HtmlLoadTask(shoutcastListener);
                        pendingTask = task;
                        task.execute(new String[] { item.uri });
                        return;
                    }
                    showTrackInfo(item, AudioData.empty());
                    return;
                }
                this.pendingTrackItem = item;
                InfoCallback infoListener = new InfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        // May run on a worker thread, so the pending fields are cleared at once
                        // and the dialog work is posted to the main thread.
                        pendingTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    // A non-empty title from the tags wins over the item title;
                                    // missing tag data leaves artist, album and year empty, and
                                    // the description always comes from the item.
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(infoListener);
                    pendingTask = task;
                    try
                    {
                        String fileName = item.uri;
                        String folder = playlist.folder;
                        // Example: folder music and uri a.mp3 give music/a.mp3; a null or empty
                        // folder gives a.mp3.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened as a
                        // descriptor; the dialog then shows info built from the item alone.
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteInfoTask task = new RemoteInfoTask(infoListener);
                pendingTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // Without an item there is nothing to fetch, so removing the progress dialog is posted
            // to run after this preparation finishes.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // The shuffle and repeat submenus check the entries that match the stored modes each time
        // the menu is shown.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1 to 3 are the ones requestRingtonePermission used; a grant sets the
        // stored track as ringtone, notification or alarm sound. The pending pair is cleared on
        // every result, granted or not.
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable lists are refreshed on return: an EXPANDED status triggers a new
        // expansion, SAVED a load accepting data up to one day old, and other statuses do nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Audio482907_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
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
        // Called only when the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keys match the reads in onCreate; the scroll offset is captured only while the info
        // dialog is showing, otherwise the last stored value is kept.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The playback service is bound with a START action unless a bind is done or in progress;
        // the cache service is bound on every start, matched by the unbind in onStop.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.taltezo.songs.famsdev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // bindService returns false when the service cannot be bound, which makes onStop skip the
        // unbind.
        cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.taltezo.songs.famsdev.broadcast.STATE_CHANGED");
            filter.addAction("com.taltezo.songs.famsdev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taltezo.songs.famsdev.broadcast.POSITION_CHANGED");
            filter.addAction("com.taltezo.songs.famsdev.broadcast.TRACK_CHANGED");
            filter.addAction("com.taltezo.songs.famsdev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.taltezo.songs.famsdev.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taltezo.songs.famsdev.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls in line with the service; before the connection arrives they show
        // the disabled, no-track state.
        updateSeekBarUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable list is saved on leaving unless the manager is already saving or expanding
        // it.
        if (playlistExpandable && !Audio482907_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheUpdateTask != null)
        {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // serviceBinding covers a bind still in flight, so a connection that has not arrived yet
        // is also released.
        if (serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
            unbindService(cacheConnection);
        cacheBound = false;
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so a recreated layout is looked up afresh, and any refresh
        // spinner is removed.
        trackTitleView = null;
        seekBar = null;
        hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means no background swatch color; the foreground is handed to applyTheme either way,
        // where -1 falls back to the theme.
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Distinguishes the success and error broadcasts from SetRingtoneService; neither branch
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.taltezo.songs.famsdev.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.taltezo.songs.famsdev.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            // LOADED and EXPANDED adopt the manager's list with the stored modes, sync it into the
            // service and redraw; LOADED also saves, refreshes the seek bar and restarts blinking
            // when paused. NOT_LOADED starts an expansion, and an expanding error hides the
            // spinner.
            boolean updateService;
            Playlist list;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            PlaylistStatus status;
            String action = intent.getAction();
            if ("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old activity list.
                updateService = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                list = Audio482907_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    // The stored modes override whatever the loaded list carries, so toggles made
                    // before loading survive.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylist();
                    if (updateService)
                    {
                        // Update the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBarUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayState.Paused)
                        {
                            if (blinkHelper != null)
                            {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            }
            else if ("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                updateService = audioService != null
                        && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                list = Audio482907_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (updateService)
                    {
                        // Update the AudioService
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshIcon();
            }
            else if ("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.taltezo.songs.famsdev.Audio482907.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr =
                        intent.getStringExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus.
                    status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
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

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service plays this playlist, so another
            // screen's playback cannot change these controls.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.taltezo.songs.famsdev.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.taltezo.songs.famsdev.extra.STATE");
                intent.getIntExtra("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", 0);
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateStr);
                switch (state)
                {
                    // Playing refreshes the whole seek bar, which also restarts the one-second
                    // poll, and stops blinking.
                    case Playing:
                        updateSeekBarUi();
                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                        break;

                    // Stopped resets bar and time and blanks a real title, but leaves the no_track
                    // placeholder alone.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the pause button so playback can be stopped while the track
                    // loads.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so row indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.taltezo.songs.famsdev.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Missing position extras read as 0.
                    int position = intent.getIntExtra("com.taltezo.songs.famsdev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            }
            else if ("com.taltezo.songs.famsdev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.taltezo.songs.famsdev.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; a real title sent after a stop
                // blanks the title instead.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    AudioService.PlayState state = audioService.getState();
                    if (state == AudioService.PlayState.Stopped)
                    {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.taltezo.songs.famsdev.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.taltezo.songs.famsdev.broadcast.ERROR".equals(action))
            {
                String errorStr =
                        intent.getStringExtra("com.taltezo.songs.famsdev.extra.ERROR_MESSAGE");
                if (errorStr != null)
                {
                    setTrackTitle(errorStr);
                }
            }
        }
    }

    /**
     * Runs on a worker thread and reads the activity's fields directly through activity. For each
     * track with a cache entry it checks that downloaded files still exist and fixes flags and
     * states; with a service it also starts queued downloads and sets the current track's state.
     * It returns whether anything changed so onPostExecute can redraw.
     */
    final class CacheUpdateTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * Set by the cache connection before execute is called.
         */
        Audio482907 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            CacheItem cacheItem;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean autoDownloadQueued = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // There is an audio service
                    boolean playingThis = this.activity.playlist.isSamePlaylist(
                            this.activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in for the current item when the service plays
                    // another playlist.
                    AudioItem current = playingThis ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, size = this.activity.playlist.size();
                         i < size && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;
                        boolean matchesCurrent = playlistItem.isSameAs(current);
                        if (activity.audioCacheService.containsItem(uri))
                        {
                            // This item has a cache object
                            cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // A cached entry whose file is gone, or whose flag is off in
                            // settings, loses its cached flag.
                            if (cacheItem.downloaded)
                            {
                                // A file counts as present only with storage available, a
                                // non-empty local file name and an existing file at the cache
                                // service's path for the uri.
                                boolean fileExists =
                                        storageAvailable &&
                                                activity.audioCacheService != null &&
                                                cacheItem.localFile != null &&
                                                cacheItem.localFile.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(uri))
                                                        .exists();
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true; // this item needs updated display
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists =
                                        storageAvailable &&
                                                activity.audioCacheService != null &&
                                                cacheItem.localFile != null &&
                                                cacheItem.localFile.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(uri))
                                                        .exists();
                                if (fileExists)
                                {
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true; // this item needs updated display
                            }
                            // Start downloading queued items when auto-download is on;
                            // items shown as playing that are no longer current become stopped
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading only when auto-download is on and the
                            // track is downloadable and not a live stream.
                            if (autoDownloadQueued && state == CacheItem.CacheState.QUEUED)
                            {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.downloadFile(playlistItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !matchesCurrent))
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        if (playingThis && matchesCurrent)
                        {
                            // Reflect the service's state on the current item
                            CacheItem.CacheState newState;
                            // The current track becomes STREAMING or PLAYING while playing and
                            // PAUSED while paused; in any other service state continue skips the
                            // update.
                            if (this.activity.audioService.isPlaying())
                            {
                                newState = this.activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            }
                            else if (this.activity.audioService.isPaused())
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else
                                continue;
                            activity.audioCacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // There is no audio service
                    for (int i = 0, size = this.activity.playlist.size();
                         i < size && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = this.activity.playlist.getItem(i);
                        if (playlistItem == null)
                            continue;
                        String uri = playlistItem.uri;
                        if (activity.audioCacheService.containsItem(uri))
                        {
                            // This item has a cache object
                            cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                boolean fileExists =
                                        storageAvailable &&
                                                activity.audioCacheService != null &&
                                                cacheItem.localFile != null &&
                                                cacheItem.localFile.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(uri))
                                                        .exists();
                                if (!fileExists)
                                {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true; // this item needs updated display
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists =
                                        storageAvailable &&
                                                activity.audioCacheService != null &&
                                                cacheItem.localFile != null &&
                                                cacheItem.localFile.length() > 0 &&
                                                new File(activity.audioCacheService.getCachePath(uri))
                                                        .exists();
                                if (fileExists)
                                {
                                    activity.audioCacheService.setCached(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true; // this item needs updated display
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The result is the Boolean built in doInBackground, unboxed here on the main thread.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }
}
