/*
 * Hosts the audio player screen: it builds or loads a Playlist, shows it in a RecyclerView through
 * PlaylistAdapter, and drives a bound AudioService by sending it play, pause, stop, previous and
 * next intents. Playback state comes back through local broadcasts handled by
 * AudioServiceReceiver, which updates the title, seek bar, time labels and play/pause buttons,
 * while progressUpdater polls the position once a second during playback. Expandable playlists go
 * through Audio482903_PlaylistManager: onCreate asks it to load, a NOT_LOADED broadcast triggers
 * an expand, and LOADED or EXPANDED broadcasts install the result and hand it to the service.
 * Services are bound and receivers registered in onStart, then released in onStop, so code paths
 * guard audioService and cacheService against null. Context menu actions set ringtone,
 * notification or alarm sounds behind write-settings and storage permissions, manage the download
 * cache, and open a track-info dialog filled by background tasks.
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

public class Audio482903 extends AndromoActivity
                           implements View.OnClickListener,
                                      PlaylistAdapter.OnItemClickListener,
                                      PlaylistAdapter.OnItemLongClickListener
{
    /**
     * Resource id of the app name, -1 until onCreate resolves it through AppInfo; the share
     * actions use it to build the fallback "listening to" text.
     */
    int appNameResId = -1;
    private static boolean defaultEnabled = true;
    /**
     * Shared across instances; isParentReachable delegates to it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Request kind held while a permission dialog or the system write-settings screen is open: 1
     * ringtone, 2 notification, 3 alarm, -1 none. The same numbers double as the
     * storage-permission request codes.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist index of the track the pending request applies to, -1 when nothing is pending.
     * Every outcome of the dialogs and permission callbacks resets it together with
     * pendingPermissionType.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new message replaces the text of the same Toast
     * instance.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause, previous and next buttons, the title and time texts and active
     * indicators; applyThemeColors, called from onCreate, replaces this initial value.
     */
    private int primaryColor = -0x20000001;
    /**
     * Tint for inactive shuffle and repeat indicators, derived from primaryColor by
     * applyThemeColors.
     */
    private int secondaryColor = -0x20000001;
    /**
     * Background colour of the music controls, taken from the toolbar swatch when one is supplied.
     */
    private int toolbarColor;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; together with
     * serviceBinding it keeps onStart and playTrackAt from binding twice.
     */
    private boolean serviceConnected = false;
    /**
     * Set when bindService is called and cleared only in onStop, so a bind that is still under way
     * is also unbound there.
     */
    private boolean serviceBinding = false;
    /**
     * Gates the ringtone entry both when the context menu is built and when its item is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    /**
     * Gates the notification-sound entry in the context menu and its handling.
     */
    private boolean notificationMenuEnabled = true;
    /**
     * Gates the alarm-sound entry in the context menu and its handling.
     */
    private boolean alarmMenuEnabled = true;
    /**
     * Gates the per-track share entry in the context menu and its handling.
     */
    private boolean shareMenuEnabled = true;
    /**
     * When true the toolbar share action is forced to show as an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareActionEnabled = true;
    /**
     * Null means not registered; onStart registers it and onStop unregisters it and sets it back
     * to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Flipped by each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted from track-info callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up lazily or on each refreshPlaybackState; onStop clears it so the next lookup finds
     * the current view.
     */
    private SeekBar      seekBar;
    private TextView     currentTimeView;
    private TextView     totalTimeView;
    private ImageButton  playButton;
    private ImageButton  pauseButton;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it is saved in the
     * instance state and compared with the no_track string to decide whether to overwrite the
     * title.
     */
    private String       statusText;
    /**
     * Cached lookup of the title view; playTrackAt and onStop clear it, which also makes
     * refreshPlaybackState rewrite the title.
     */
    private TextView     trackTitleView;
    /**
     * Set by cacheConnection when the cache service binds; cache actions fall back to startService
     * intents while it is null.
     */
    private AudioCacheService cacheService;
    private CacheStateListener cacheServiceRef;
    /**
     * Holds the bindService result from onStart, is set again on connection, and is cleared on
     * disconnect and in onStop.
     */
    private boolean cacheServiceBound;
    /**
     * Playlist shown in the list; onServiceConnected may replace it with the service's own object
     * when both describe the same playlist.
     */
    private Playlist playlist;
    /**
     * At most one sync runs: startCacheSync cancels the previous task before starting a new one,
     * and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * When true, refreshPlaylistView or onServiceConnected starts track 0 if the service is idle;
     * onCreate sets it to false.
     */
    private boolean playFirstTrack;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service consumes
     * it and resets it to -1.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance;
    /**
     * Whether the track arrays must be expanded through the playlist manager; it decides whether
     * onStop saves and onRestart reloads, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and saved in the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item of the current options menu, null before the menu is created or when refresh
     * was removed; the refresh spinner is attached to it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is there.
     */
    private boolean startProgressWhenReady;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * True only when the service is bound and holds a playlist that isSamePlaylist reports as this
     * screen's list; broadcasts, seek changes and the previous/next buttons act on the service
     * only in that case.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        if (audioService == null)
            return false;

        if (playlist == null)
            return false;

        Playlist serviceList = audioService.getPlaylist();

        if (playlist.isSamePlaylist(serviceList))
            return true;

        return false;
    }

    /**
     * Lower-cases "Audio" and appends the suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reports whether the device has a phone radio. A null TelephonyManager counts as having
     * telephony, which keeps the ringtone entry in the context menu; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null)
            return true;

        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            return true;

        return false;
    }

    /**
     * From Marshmallow on, writing system settings needs a runtime grant that
     * Settings.System.canWrite reports; on earlier releases there is no such check, so the method
     * returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives; dismissing with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Ignores null or empty text. The Toast is created once with empty text and then reused, so
     * repeated calls update one instance.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the request kind and track, then asks the user to allow writing system settings. OK
     * opens the system screen for this package with request code 50, which onActivityResult picks
     * up to continue the flow; Cancel or dismissal clears the pending values.
     */
    private void requestWriteSettings(final int type, final int track)
    {
        pendingPermissionType = type;
        pendingTrackIndex = track;

        final String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dlg, int button)
                {
                    switch (button)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI is built from the Java package of this class.
                            String packageName = Audio482903.class.getPackage().getName();
                            Uri uri = Uri.parse("package:" + packageName);
                            intent.setData(uri);
                            // Request code 50 is the value onActivityResult tests for to resume
                            // the pending sound request.
                            startActivityForResult(intent, 50);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dlg)
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            };

        showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * Builds the share text for one item. With a title it adds artist, album and year in brackets
     * when present, for example title "Song", artist "A", year "1999" gives "Song (A, 1999)", and
     * a remote item gets a space and its URI appended. Without a title the URI alone is used, and
     * a null item leaves the text empty. The result is always wrapped in the listening_to format
     * string.
     */
    private String nowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;

                if (artist != null && artist.length() > 0)
                    haveArtist = true;

                if (album != null && album.length() > 0)
                    haveAlbum = true;

                if (year != null && year.length() > 0)
                    haveYear = true;

                String fullName;

                // Only fields that are non-null and non-empty are joined, separated by ", ", so a
                // missing artist does not leave a leading comma: album "B" with year "2001" gives
                // "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear)
                {
                    fullName = item.title + " (";

                    if (haveArtist)
                    {
                        fullName += artist;

                        if (haveAlbum)
                        {
                            fullName += ", " + album;
                        }
                        if (haveYear)
                        {
                            fullName += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        fullName += album;
                        if (haveYear)
                        {
                            fullName += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        fullName += year;
                    }

                    fullName += ")";
                }
                else
                {
                    fullName = item.title;
                }

                // Remote items carry their URI so the shared text points to the stream or file.
                if (item.isRemote())
                {
                    if (fullName.length() > 0)
                        fullName += " ";

                    fullName += item.uri;
                }

                nowPlayingText = fullName;
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Second step of setting a sound, after write-settings access is confirmed. Without
     * WRITE_EXTERNAL_STORAGE it shows the rationale dialog when the platform asks for one, or
     * requests the permission directly with the request kind as the request code; the result
     * returns in onRequestPermissionsResult. With the permission already granted it starts the
     * ringtone service immediately and clears the pending values.
     */
    private void requestSoundPermission(final int type, final int track)
    {
        pendingPermissionType = type;
        pendingTrackIndex = track;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int button)
                        {
                            switch (button)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Uses the field rather than type, which holds the same value
                                    // here because only Cancel or dismissal clears it.
                                    ActivityCompat.requestPermissions(Audio482903.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dlg)
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    };

                showConfirmDialog(message, confirmListener, cancelListener);
            }
            else
            {
                // The request code is the kind (1, 2 or 3) so onRequestPermissionsResult can map
                // it back to a RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Maps the request kind to the RingtoneManager type; any other value starts nothing.
            switch (type)
            {
                case 1:
                    startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound kinds used by requestSoundPermission, and the track comes
     * from pendingTrackIndex saved before the request. An empty grantResults array, as on a
     * cancelled request, is treated as denied. Other codes go to the superclass, and the pending
     * values are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system "modify system settings" screen
        if (requestCode == 50)
        {
            // When settings became writable and a request is still pending, the storage-permission
            // step runs next with the saved kind and track; otherwise the request is dropped.
            if (canWriteSettings())
            {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                {
                    requestSoundPermission(pendingPermissionType, pendingTrackIndex);
                }
            }
            else
            {
                pendingPermissionType = -1;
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

    private void unsetCacheService()
    {
        cacheServiceRef = null;
    }

    /**
     * Needs a bound cache service and a non-empty path; the cache service maps the item URI to its
     * cache file path, and the file's presence on disk decides the result.
     */
    private boolean cachedFileExists(String path)
    {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Shows exactly one of the play and pause buttons. Playback counts only when the service plays
     * this screen's playlist, so another list playing in the background still shows play here.
     * Both buttons are looked up lazily and skipped when absent from the layout.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlayState = playing && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlayState)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlayState)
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
     * Reconciles the cache service's per-item records for every track of the playlist with storage
     * and playback state off the UI thread, returning whether anything changed so onPostExecute
     * can redraw the rows. The activity field must be set before execute, as startCacheSync does,
     * and each loop checks isCancelled so a cancelled task stops early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
    {
        Audio482903 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean changed = false;

            // Nothing is checked until both the playlist and the cache service exist; the result
            // is then false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Without mounted storage, cached entries count as invalid even when the file exists,
                // so unmounting it clears every cached flag.
                boolean online = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();

                // With a bound service the pass also updates playing, streaming and paused states;
                // without one only the storage checks run.
                if (activity.audioService != null)
                {
                    boolean playingCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem current;

                    // When another playlist is playing, items are compared against an empty item
                    // rather than the other list's current track.
                    if (playingCurrentList)
                        current = activity.audioService.getCurrentItem();
                    else
                        current = AudioItem.empty();

                    int items = activity.playlist.size();
                    for (int i = 0; i < items && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(current);

                        if (activity.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            // An item flagged as downloaded loses the flag when storage is
                            // unavailable or its file is gone.
                            if (cacheItem.downloaded)
                            {
                                if (!(online && activity.cachedFileExists(uri)))
                                {
                                    activity.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (online && activity.cachedFileExists(uri))
                                    activity.cacheService.setCached(uri, true);
                                else
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download enabled, queued items start downloading unless
                            // they are live streams or not downloadable; a queue start alone does
                            // not mark a change.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingCurrentList || !isCurrent))
                            {
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets the service's live state, STREAMING or PLAYING
                        // while playing and PAUSED while paused; in any other state continue skips
                        // the update and leaves changed untouched.
                        if (playingCurrentList && isCurrent)
                        {
                            CacheItem.CacheState newState;

                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            activity.cacheService.setItemState(uri, newState);
                            changed = true;
                        }
                    }
                }
                else
                {
                    int items = activity.playlist.size();
                    for (int i = 0; i < items && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item == null)
                            continue;

                        String uri = item.uri;

                        if (activity.cacheService.containsItem(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                            if (cacheItem.downloaded)
                            {
                                // Downloaded items whose file is still reachable need no update.
                                if (online && activity.cachedFileExists(uri))
                                    continue;

                                activity.cacheService.setCached(uri, false);
                            }
                            else
                            {
                                // Only items in the DOWNLOADED state without the flag are fixed
                                // here; all other states are left as they are.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (online && activity.cachedFileExists(uri))
                                    activity.cacheService.setCached(uri, true);
                                else
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the UI thread; the list is redrawn only when the pass changed something and
            // was not cancelled.
            if (!isCancelled() && result && activity.recyclerView != null)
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

    /**
     * Gives a freshly loaded playlist to the service while carrying over its position. If the
     * service holds a different playlist, one that is neither this screen's object nor the same
     * playlist as loaded, it returns without touching the service. Otherwise it looks up the
     * service's current track in the loaded list, first by item and then by URI, when the
     * service's own index no longer points at that track, copies the play state, and installs
     * loaded. With no playlist in the service it just installs loaded.
     */
    private void syncPlaylistWithService(Playlist loaded)
    {
        if (audioService != null && loaded != null)
        {
            Playlist current = audioService.getPlaylist();
            if (current != null)
            {
                Playlist.verify();

                // When the service already holds this screen's object, the index is left alone and
                // only the play state below is copied.
                if (!current.isSameObject(playlist))
                {
                    if (!current.isSamePlaylist(loaded))
                        return;

                    // Update from service
                    int index = current.getCurrentIndex();
                    // Example: the service list's index is 3 but its current item is now found at
                    // 5 in loaded, so index becomes 5; an index of -1 also triggers the search,
                    // and a null current item leaves -1.
                    if (index == -1 || !AudioItem.areEqual(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        // See if we can pick a better 'current' setting
                        if (currentItem != null)
                        {
                            index = loaded.indexOf(currentItem);
                            if (index == -1)
                                index = loaded.indexOf(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not found stays -1 and is not applied, so loaded keeps its
                    // own current index.
                    if (loaded.isValidIndex(index))
                    {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playbackState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.playerType = 0;
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the returned playlist
     * and sync it with the service, NOT_LOADED starts an expansion, and ERROR stops the refresh
     * spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares against the list
                // shown so far; a service with no playlist counts as playing this one.
                boolean playingThisPlaylist;

                if (audioService == null)
                    playingThisPlaylist = false;
                else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                    playingThisPlaylist = true;
                else
                    playingThisPlaylist = false;

                // The saved shuffle and repeat choices overwrite whatever modes the loaded
                // playlist carries.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The loaded playlist is handed over through the manager's static holder rather
                // than the broadcast intent.
                Playlist loaded = Audio482903_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // Loaded playlists are written back through the manager; the EXPANDED branch
                    // skips this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    // When the service was on the old copy of this list, it is switched to the new
                    // object even if the sync above returned early.
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackState();
                    // A paused track on this list restarts the time blinking, which the state
                    // refresh above may have stopped.
                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no playlist loaded, the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingThisPlaylist;

                if (audioService == null)
                    playingThisPlaylist = false;
                else if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))
                    playingThisPlaylist = true;
                else
                    playingThisPlaylist = false;

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loaded = Audio482903_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // The spinner started by expandPlaylist stops even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be a PlaylistStatus name; valueOf throws for any other
                // string.
                String playlistStatusString = intent.getStringExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.STATUS");
                if (playlistStatusString != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Records the text in statusText before the view lookup, so the value is saved and compared
     * later even when the view is not in the layout.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Selects and starts one track. The index is set on the local playlist, but the item is read
     * from the adapter, so nothing plays when the adapter is missing or returns null. The playlist
     * goes to the service with auto-play off, and the play intent is sent with startService so
     * playback is not tied to the binding. Clearing trackTitleView makes the next refresh rewrite
     * the title. When not connected it binds and returns, leaving the refresh to
     * onServiceConnected.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.taltezo.songs.famsdev.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            if (!serviceConnected)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlaybackState();
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            // Play always hands this screen's playlist to the service and plays its current index,
            // or index 0 when there is no playlist.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    int trackIndex = 0;
                    if (playlist != null)
                        trackIndex = playlist.getCurrentIndex();

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.taltezo.songs.famsdev.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local selection moves and the rows are redrawn, with no
                // playback started.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous: the service advances only while it plays this list,
                // otherwise the local selection moves with a MANUAL advance.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else
                {
                    if (playlist != null)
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
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from
                // preferences rather than from the playlist.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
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
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, announcing each
                // step with a toast.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

                switch (repeatMode)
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
                }
            }
        }
    }

    /**
     * Runnable driven by BlinkHelper while playback is paused; each tick toggles the current-time
     * label. blinkVisible starts false, so the first tick hides the label and sets it to true, and
     * the next tick shows it again.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
        {
            @Override
            public void run()
            {
                if (currentTimeView != null)
                {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);

                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Stops blinking only when the time view has been found, and forces the label visible so it
     * cannot stay hidden after an invisible tick.
     */
    private void stopTimeBlink()
    {
        if (blinker != null)
        {
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Applies the service's broadcasts to the controls; everything is ignored while the service
     * plays a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.taltezo.songs.famsdev.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.taltezo.songs.famsdev.extra.STATE");

                intent.getIntExtra("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlayState constant; valueOf throws otherwise.
                AudioService.PlayState state = AudioService.PlayState.valueOf(stateString);

                switch (state)
                {
                    // Preparing shows the new title and the pause button and resets the seek bar
                    // and elapsed time to zero before the track starts.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets position and buttons and blanks the title, unless the title
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlaybackState, which sets the duration and
                    // restarts progressUpdater.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                }
                // Rows are redrawn on every state change so per-track indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.taltezo.songs.famsdev.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates apply only when the seek bar is already cached.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.taltezo.songs.famsdev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.taltezo.songs.famsdev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.taltezo.songs.famsdev.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a non-empty text arriving while stopped blanks the
                // title instead, matching the Stopped branch, unless the title already shows
                // no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.taltezo.songs.famsdev.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.taltezo.songs.famsdev.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.taltezo.songs.famsdev.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Polls the service each second while it plays: the position goes to the seek bar and
     * elapsed-time label, and the runnable reposts itself through the seek bar only while
     * isPlaying is true, so the loop ends on pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public void run()
            {
                boolean keepUpdating = false;

                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getCurrentPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            keepUpdating = true;
                        }

                        if (keepUpdating)
                            seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        };

    private void startCacheSync()
    {
        // The sync needs both the cache service and the playlist, so it runs when either arrives.
        if (cacheService == null || playlist == null)
            return;
        // Cancelling with interruption lets the running loop stop at its next isCancelled check,
        // keeping one sync per activity.
        if (cacheSyncTask != null)
            cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Shows the current playlist and decides whether to start playback. It first starts a cache
     * sync, then creates the adapter on the first call or swaps in the new playlist, and restores
     * the scroll position savePlaylistPosition wrote. Auto-play needs both a playlist and a
     * service; without them the pending request waits for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;
        startCacheSync();

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                                                        this,
                                                        this,
                                                        playlist,
                                                        R.layout.audio_list_row_audio482903));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll from last session
        int listIndex = 0;
        // getPreferences is private to this activity, a different store from the shuffle and
        // repeat preferences in getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // See if we have something to play
        if (playlist != null && audioService != null)
        {
            // A pending auto-play track plays only when the service is stopped, or paused on
            // another playlist, so current playback of this list is not interrupted; the request
            // is cleared either way.
            if (pendingAutoPlayTrack >= 0)
            {
                // A play action was requested before service was fully up
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrackAt(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            }
            else if (!playFirstTrack)
                return;
            else
            {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Same rule for playFirstTrack: track 0 starts only when the service is stopped or
                // paused on a different playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist))
                {
                    playTrackAt(0);
                }
            }
            playFirstTrack = false;
        }
    }

    @Override
    public void onTrackSelected(int trackIndex)
    {
        // Negative indexes from the adapter are ignored.
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private SharedPreferences getPrefs()
    {
        // Shared preferences file holding the shuffle and repeat modes as enum names.
        return getSharedPreferences("com.taltezo.songs.famsdev.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the shuffle mode stored by setShuffleMode, defaulting to SEQUENTIAL. Because of that
     * default the result is non-null whenever the preferences exist, and the playlist, service and
     * SEQUENTIAL fallbacks apply only when no preferences object is returned. valueOf throws if
     * the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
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
     * Same scheme for repeat: the stored name defaults to OFF, and the playlist, service and OFF
     * fallbacks are used only without a preferences object.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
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
     * SEQUENTIAL and unknown modes reset the shuffle icon and tint it with secondaryColor; SHUFFLE
     * keeps the current icon and tints it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicatorView != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in secondaryColor; ONE_TRACK switches to
     * the repeat-one icon, and ALL_TRACKS uses the plain icon, both tinted with primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicatorView = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicatorView != null)
        {
            switch (mode)
            {
                case OFF:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    // This call replaces the filter set just above, so primaryColor is the tint
                    // that shows.
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, the service's playlist, the indicator and
     * preferences, then shows the optional toast. Enabling shuffle reorders the local list and
     * redraws it. The service list is reshuffled only when hasSameOrder reports it differs from
     * the local list, or there is no local list. Switching to SEQUENTIAL only changes the mode
     * field in both lists.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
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

        Playlist serviceList = null;
        if (audioService != null)
            serviceList = audioService.getPlaylist();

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

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String name = mode.name();
                editor.putString("PLAYLIST_MODE", name);
                // commit writes synchronously, so the next getSavedShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The service gets the mode through its setter, the local playlist through its field; the
     * indicator, preference and toast follow the same pattern as setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String name = mode.name();
                editor.putString("REPEAT_MODE", name);
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Resolves the control colours and tints every control. A color of -1 means no swatch colour,
     * so the toolbar theme's text colour is used; if no toolbar theme is set, primaryColor keeps
     * its previous value. secondaryColor equals primaryColor unless a toolbar theme exists, in
     * which case it is derived from the theme and primaryColor. onCreate calls it with -1 and
     * onToolbarSwatchReady with the swatch's foreground colour.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeAttrs.getTextColor(ThemeAttrs.obtainTheme(this, themeId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeId = ThemeAttrs.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.obtainTheme(this, themeId), primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(primaryColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(primaryColor);
    }

    /**
     * Builds the long-press menu for one track. The group id selects the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back through getItemId. An invalid index adds nothing, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onItemLongClick(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(0 + 6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled)
            {
                if (hasTelephony())
                {
                    menu.add(0 + 1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationMenuEnabled)
            {
                menu.add(0 + 2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(0 + 3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(0 + 4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it stays set after onStop
     * unbinds.
     */
    private AudioService audioService;

    /**
     * Reconciles the bound service with this screen. It refreshes the controls and resumes
     * blinking when paused. When the service holds a non-empty list that isSamePlaylist matches,
     * this screen adopts the service's object so both share one current index; a service with no
     * or an empty list receives this screen's playlist; a different non-empty list is left alone.
     * Pending auto-play or playFirstTrack then starts, and the indicators show the saved modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The binder must be a LocalBinder whose serviceRef yields the AudioService; the
                // cast fails otherwise.
                audioService = (AudioService)((LocalBinder)service).serviceRef.get();
                serviceConnected = true;
                refreshPlaybackState();
                if (audioService != null && isPlayingCurrentPlaylist())
                {
                    if (audioService.getState() == AudioService.PlayState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }

                if (playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;

                            audioService.playerType = 0;
                            audioService.setAutoPlay(false);

                            // The adapter is switched to the same object so the rows follow the
                            // service's current index.
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                    }

                    // An intent-requested track takes precedence over playFirstTrack, and both
                    // flags are cleared once either starts.
                    if (pendingAutoPlayTrack >= 0)
                    {
                        playTrackAt(pendingAutoPlayTrack);
                        pendingAutoPlayTrack = -1;
                        playFirstTrack = false;
                    }
                    else if (playFirstTrack)
                    {
                        playTrackAt(0);
                        playFirstTrack = false;
                    }
                }

                updateShuffleIndicator(getSavedShuffleMode());
                updateRepeatIndicator(getSavedRepeatMode());
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceConnected = false;
            }
        };

    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                // The cache service is used for file checks and downloads once the two data files
                // are selected and loaded.
                cacheService = (AudioCacheService)((LocalBinder)service).serviceRef.get();
                cacheServiceBound = true;

                cacheService.selectFile("audio_cache.dat");
                cacheService.requestLoad("Audio482903_cache.dat");
                // The sync also needs a playlist; if none exists yet, refreshPlaylistView starts
                // it when the playlist arrives.
                startCacheSync();
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // A disconnect clears the bound flag, so the next onStart binds the cache service
                // again.
                cacheServiceBound = false;
                unsetCacheService();
            }
        };

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio482903_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the screen in a fixed order: broadcastManager first, because onStart registers
     * receivers with it; the controls stub is inflated before the button lookups, because those
     * buttons live in the inflated layout. Then it restores saved state, reads the auto-play extra
     * and either asks the playlist manager to load, builds the playlist from resources, or waits
     * for a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio482903_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated layout's own root declares instead of
            // overriding it.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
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

        // The layout must contain this RecyclerView; later code calls it without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // A saved infoItem means a track-info fetch was running at recreation, so the restored
        // screen treats the info dialog as showing.
        boolean initialShowingTrackInfo = showingTrackInfo;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            initialShowingTrackInfo = showingTrackInfo;
            // The key must match the one onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
            {
                initialShowingTrackInfo = true;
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
                setTrackTitle(statusText);

            // Restores a refresh spinner that was requested before the menu existed;
            // onCreateOptionsMenu replays it.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrack = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and a
        // fixed one is built directly from the resource arrays. When a load or expand is already
        // running, its result arrives by broadcast instead.
        if (!Audio482903_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio482903_track_types,
                                            R.array.Audio482903_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, passed as the maximum age of the
                // saved playlist.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // While the track-info dialog is showing or being fetched, a maximum age of 0 is
                // passed instead.
                if (initialShowingTrackInfo || showingTrackInfo)
                    maxAgeMillis = 0;
                loadPlaylistIfStale(maxAgeMillis);
            }
            else
            {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.path = "Audio482903/playlist_914869_798291_482903";
                expander = expander.fromResources(this,
                        R.array.Audio482903_track_files,
                        R.array.Audio482903_track_titles,
                        R.array.Audio482903_track_descriptions,
                        R.array.Audio482903_track_types);
                expander.loadType = Playlist.LoadType.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.tag = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // On recreation the restored flags stand; only a fresh start computes them again.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio482903_track_types,
                                                R.array.Audio482903_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the spinner for an expansion still running, so EXPANDED or ERROR can stop
            // it later.
            if (Audio482903_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdFormat.BANNER);

        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            lastRotation = display.getRotation();

        // Applies the theme-derived colours now; onToolbarSwatchReady may override them later.
        applyThemeColors(-1);
    }

    /**
     * The intent carries only the file name, so the playlist itself is first placed in the
     * manager's static holder for the save to read.
     */
    private void savePlaylist()
    {
        Intent save = new Intent("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.action.SAVE", null, this, Audio482903_PlaylistManager.class);
        save.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", "Audio482903_playlist.json");
        Audio482903_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Asks the manager to load the saved file if it is not older than maxAgeMillis; the answer
     * arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        Intent load = new Intent("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.action.LOAD", null, this, Audio482903_PlaylistManager.class);
        load.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", "Audio482903_playlist.json");
        load.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    /**
     * Seeds the manager with an empty playlist carrying the path, saved modes and tag, passes the
     * resource array ids to expand, and asks for a save afterwards; the result arrives as
     * PLAYLIST_EXPANDED or ERROR. The refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent expand = new Intent("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio482903_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.path = "Audio482903/playlist_914869_798291_482903";
        expander.loadType = Playlist.LoadType.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.tag = getClass().getName();
        Audio482903_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio482903_track_files);
        expand.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio482903_track_titles);
        expand.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio482903_track_descriptions);
        expand.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio482903_track_types);
        expand.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", "Audio482903_playlist.json");
        expand.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        startRefreshAnimation();
    }

    /**
     * With a menu item the spinner replaces its action view; without one the request is recorded
     * and replayed in onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        boolean noActionItem = true;

        if (refreshMenuItem != null)
        {
            noActionItem = false;
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
        }
        startProgressWhenReady = noActionItem;
    }

    /**
     * Restores the normal refresh icon and cancels any recorded spinner request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Binds both services and registers the three local receivers, each only when not already
     * bound or registered, then refreshes the controls. Until the playback service connects,
     * refreshPlaybackState shows the disabled, no-track state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The START action and player type ride on the binding intent; bindService with
        // BIND_AUTO_CREATE creates the service if needed.
        if (!serviceConnected && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.taltezo.songs.famsdev.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound)
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.taltezo.songs.famsdev.broadcast.STATE_CHANGED");
            iFilter.addAction("com.taltezo.songs.famsdev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.taltezo.songs.famsdev.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.taltezo.songs.famsdev.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.taltezo.songs.famsdev.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                // Broadcasts are local to this process
                broadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.taltezo.songs.famsdev.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.taltezo.songs.famsdev.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                // Broadcasts are local to this process
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter iFilter = new IntentFilter("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        refreshPlaybackState();
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. When the service plays this
     * screen's list, the seek bar is enabled with the track's duration and position, and polling
     * starts while playing; otherwise everything resets to zero with the no_track title. The seek
     * bar is looked up again on every call, because onStop clears the cached reference.
     */
    private void refreshPlaybackState()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPlayingOrPaused())
                {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    // The title is replaced only when the view is not cached or shows nothing or
                    // no_track, so an error message or other text set earlier stays visible.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows the start of the track.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1)
                        setTotalTimeText(TimeFormat.format(totalTime));
                    else
                        setTotalTimeText("0:00");

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second poll only during playback; a paused track shows
                        // a fixed position.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only if it still plays this list when the drag
                // happens; the elapsed-time text follows the drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean inUserSession)
                    {
                        if (inUserSession && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // Without a service playing this list the seek bar is disabled so drags cannot
                // reach another playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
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

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout, AdConfig.AdFormat.BANNER);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the track-info dialog state and the flags onCreate restores under the same keys. The
     * scroll offset is read from the dialog's scroll view only while it is showing; otherwise the
     * last stored value is written by neither branch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // A fetch still in progress is saved as the item itself, which onCreate takes as a sign to
        // treat the dialog as showing.
        if (infoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * The list scroll position is saved on every pause so refreshPlaylistView can restore it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Writes the first fully visible row, falling back to 0 when none is fully visible as in an
     * empty list, plus the playlist's play state name and current index. playlist.playbackState
     * must be non-null, because name() is called on it.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            // Save scroll position for this playlist
            int listIndex = 0;
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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
                        AudioService.PlayState playbackState = playlist.playbackState;
                        editor.putString("playerState", playbackState.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved unless the manager is
     * already saving or expanding, and the cache sync is cancelled.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio482903_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when connected or while a bind is under way. Both flags are cleared so the
        // next onStart binds again.
        if (serviceConnected || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceConnected = false;
            serviceBinding = false;
        }

        // The flag is cleared whether or not a binding existed, so the next onStart binds again.
        if (cacheServiceBound)
            unbindService(cacheConnection);
        cacheServiceBound = false;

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

        // Dropped so the next lookups fetch views from the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running track-info fetch so its callback does not show a dialog; audioService is
     * dropped before the superclass teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * A background of -1 leaves the controls' colour unchanged; the foreground goes to
     * applyThemeColors, where -1 falls back to the toolbar theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(foregroundColor);
    }

    /**
     * Handles toolbar actions and returns true for the ones it marks handled. handled stays false
     * for the shuffle items, so they also reach super.onOptionsItemSelected after the mode is
     * applied, and the repeat items count as handled only with a playlist present.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.refresh:
            {
                // The scroll position is saved before expanding, so refreshPlaylistView restores
                // it when the expanded playlist arrives.
                savePlaylistPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }
            // Prefers the service's now-playing text while it is playing or paused, with the URI
            // appended for remote items. Otherwise it formats the local current item, and the app
            // name is the fallback when the text is still empty.
            case R.id.share:
            {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPlayingOrPaused())
                {
                    String title =  audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    int index = playlist.getCurrentIndex();
                    if (index != -1)
                    {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlayingText = nowPlayingText(currentItem);
                    }
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Checks each precondition in turn and shows a toast for the first that fails: external
     * storage must be mounted, the index valid, the item not a live stream, and a ringtone needs
     * telephony. On success the item, its playlist folder and the RingtoneManager type are sent to
     * SetRingtoneService.
     */
    private void startSetRingtoneService(int track, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(track))
                item = playlist.getItem(track);

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }

                Intent set = new Intent(this, SetRingtoneService.class);
                set.putExtra("com.taltezo.songs.famsdev.SetRingtoneService.AUDIO_ITEM", item);
                set.putExtra("com.taltezo.songs.famsdev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                set.putExtra("com.taltezo.songs.famsdev.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(set);

            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. Callers pass only the three constants.
     */
    private String getSoundTypeName(int ringtoneType)
    {
        int resId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Dispatches context menu picks by group id, with the track index in the item id; an id of -1
     * or an unknown group goes to the superclass. Sound entries check write-settings access first,
     * then storage permission. Pause, stop and rewind act on the service only when it plays this
     * list at that very index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int index = menuitem.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(menuitem);
        }

        int categoryId = menuitem.getGroupId();
        switch (categoryId)
        {
            case 0+1:
            {
                if (ringtoneMenuEnabled)
                {
                    // Without write-settings access the system screen is requested first;
                    // onActivityResult then continues with the storage step.
                    if (canWriteSettings())
                    {
                        requestSoundPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            }
            case 0+2:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            }
            case 0+3:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            }
            // Group 6 opens the track-info progress dialog. onPrepareDialog(DIALOG_GETTING_TRACK_INFO) then starts the
            // fetch for infoItem.
            case 0 + 6:
            {
                // The fetch itself starts in onPrepareDialog, which reads infoItem set here.
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        infoItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case 0+4:
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    // Builds the share text from the selected track through nowPlayingText, with
                    // the app name as fallback, and toasts instead when the track or playlist is
                    // missing.
                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String nowPlayingText = nowPlayingText(item);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 0 + 14:
            {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 0 + 15:
            {
                playTrackAt(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 0 + 16:
            {
                // Pause selected item
                if (audioService == null || playlist == null)
                    break;

                Playlist serviceList = audioService.getPlaylist();

                // Pause is sent only when the service plays this list and the index is its current
                // track.
                if (!playlist.isSamePlaylist(serviceList) || !playlist.isCurrentIndex(index))
                    break;

                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);

                break;
            }
            case 0 + 17:
            {
                // Stop playing selected item
                if (audioService == null || playlist == null)
                    break;

                Playlist serviceList = audioService.getPlaylist();

                if (!playlist.isSamePlaylist(serviceList) || !playlist.isCurrentIndex(index))
                    break;

                audioService.playerType = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);

                break;
            }
            case 0 + 18:
            {
                // Rewinds a track: the current track of the service's list is sought to 0 and its
                // saved progress reset; any other track only has its saved progress reset, which
                // needs the cache service. The rows redraw only after one of these happened.
                boolean stopped = false;

                if (audioService != null && playlist != null)
                {
                    Playlist serviceList = audioService.getPlaylist();

                    if (playlist.isSamePlaylist(serviceList) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getTrackUri(index), 0);
                        }

                        stopped = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getTrackUri(index), 0);
                        stopped = true;
                    }

                    if (stopped)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            case 0 + 19:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        String uri = item.uri;

                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the service to do it.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(uri);
                        }
                        else
                        {
                            Intent delete = new Intent("com.taltezo.songs.famsdev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", uri);
                            startService(delete);
                        }
                    }
                }
                break;
            }
            case 0 + 11:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Auto play when downloaded
                        int requestId = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String filename = item.title;
                        Intent playIntent = new Intent("com.taltezo.songs.famsdev.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.taltezo.songs.famsdev.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.taltezo.songs.famsdev.extra.PLAYER_TYPE", 0);

                        if (playlist != null)
                            playIntent.putExtra("com.taltezo.songs.famsdev.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.taltezo.songs.famsdev.extra.PLAYLIST_MANAGER_PREFIX", Audio482903_PlaylistManager.getActionPrefix());

                        if (filename != null && !filename.isEmpty())
                            playIntent.putExtra("com.taltezo.songs.famsdev.extra.TITLE", filename);

                        Intent loadPlaylistIntent = Audio482903_PlaylistManager.createLoadIntent(this, "Audio482903_playlist.json");
                        playIntent.putExtra("com.taltezo.songs.famsdev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);

                        if (playPendingIntent != null)
                        {
                            // A bound cache service starts the download itself; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // the service.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                Intent download = new Intent("com.taltezo.songs.famsdev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", item.uri);
                                download.putExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY", true);
                                download.putExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(download);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;
            }
            case 0 + 12:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Plain download without auto-play, with the same direct-or-intent split
                        // as above.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(item.uri);
                        }
                        else
                        {
                            Intent download = new Intent("com.taltezo.songs.famsdev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", item.uri);
                            download.putExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            }
            case 0 + 13:
            {
                // Cancelling a download needs the bound cache service; without it nothing is sent.
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    /**
     * Inflates the options menu. Share is forced to show as an icon or removed; the refresh item
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * is started on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes; any shuffle mode other than
     * SEQUENTIAL checks the "on" entry, and repeat defaults to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem itemParent = menu.findItem(R.id.shuffle_mode);
        if (itemParent != null)
        {
            SubMenu submenu = itemParent.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                int itemId = R.id.shuffle_mode_on;

                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    itemId = R.id.shuffle_mode_off;

                MenuItem itemChoice = submenu.findItem(itemId);
                if (itemChoice != null)
                    itemChoice.setChecked(true);
            }
        }

        itemParent = menu.findItem(R.id.repeat_mode);
        if (itemParent != null)
        {
            SubMenu submenu = itemParent.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                int itemId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem itemChoice = submenu.findItem(itemId);
                if (itemChoice != null)
                    itemChoice.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the manager's stored status
     * decides the next step: EXPANDED expands again, SAVED reloads with a one-day maximum age, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Audio482903_PlaylistManager.readStatus(Audio482903.this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAgeMillis);
            }
        }
    }

    /**
     * URI of the last live stream whose status page returned no data; isNewHtml skips refetching
     * it, and the value survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    /**
     * Dialog ids passed to showDialog and removeDialog, and handled by onCreateDialog and
     * onPrepareDialog.
     */
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Track-info texts are filled before the info dialog is shown, read by onPrepareDialog, and
     * saved across recreation; an empty or null value hides its section.
     */
    String  trackInfoTitle;
    String  trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog, reset to 0 for each new item and restored after
     * layout.
     */
    int trackInfoScrollY;

    /**
     * Inflated in onCreateDialog; onPrepareDialog and onSaveInstanceState read views from it.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched; null when no fetch is in progress.
     */
    AudioItem infoItem;
    /**
     * Running fetch task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    InfoTask infoTask;
    /**
     * True while the info dialog is up; both of its close paths clear it.
     */
    boolean showingTrackInfo;

    /**
     * False for a null URI or the stream whose status page last failed, so that stream is not
     * fetched again.
     */
    private boolean isNewHtml(String uri)
    {
        if (uri != null && !uri.equals(lastBadHtml))
        {
            return true;
        }
        return false;
    }

    /**
     * Fills the track info fields from the stream status and opens the track-info dialog. The UI
     * work is posted to the handler because the listener may be called off the main thread. A
     * null or empty AudioData shows only the title and description.
     */
    void showTrackInfo(final AudioItem item, final AudioData trackInfo)
    {
        // Clearing these first marks the fetch as finished before the UI update is posted.
        infoTask = null;
        infoItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // AudioData.empty() is compared by identity as the no-data marker; both it and
                    // null show only the title and description.
                    if (trackInfo != null && trackInfo != AudioData.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        String shoutCastText;

                        // A non-empty song title from the stream goes under the item title after a
                        // blank line.
                        if (trackInfo.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + trackInfo.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // A non-zero status shows the stream as online, followed by lines for
                        // listeners, peak, maximum and bitrate.
                        shoutCastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutCastText += newline + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutCastText += newline + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutCastText += newline + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutCastText += newline + getString(R.string.metadata_bitrate, trackInfo.bitrate);

                        trackInfoShoutcast = shoutCastText;
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear= "";
                        trackInfoDescription = item.description;
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear= "";
                        trackInfoDescription = item.description;
                    }
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Refreshes a dialog every time it is shown. The info dialog fills each section from the
     * trackInfo fields and hides its heading, divider and text when the value is empty. The
     * progress dialog starts the fetch for infoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Track info dialog
            case DIALOG_SHOW_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        String trackTitle = trackInfoTitle;
                        // An empty title shows the track_has_no_title string instead.
                        if (trackTitle == null || trackTitle.length() == 0)
                            trackTitle = getString(R.string.track_has_no_title);
                        titleTextView.setText(trackTitle);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so the scroll runs after the dialog lays out its content;
                                // scrolling earlier would use a height of zero.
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
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Progress while the track info is fetched
            case DIALOG_GETTING_TRACK_INFO:
            {
                // The fetch starts from the prepare step of the progress dialog. Live streams load
                // their status page, assets are read from the APK, and other items have their
                // metadata read from the URL. Every path later removes the progress dialog and
                // shows the track-info dialog.
                final AudioItem item = infoItem;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // A live stream whose status page failed last time skips the network and
                        // shows only its title and description.
                        if (isNewHtml(item.uri))
                        {
                            infoItem = item;

                            HtmlLoadTask.ResultListener statsListener = new HtmlLoadTask.ResultListener()
                                {
                                    @Override
                                    public void onResult(AudioData trackInfo)
                                    {
                                        // A null result marks the stream so the next request goes
                                        // straight to the fallback.
                                        if (trackInfo == null)
                                        {
                                            // Remember the stream whose status page could not be read
                                            lastBadHtml = item.uri;
                                        }
                                        showTrackInfo(item, trackInfo);
                                    }
                                };

                            HtmlLoadTask htmlTask = new HtmlLoadTask(statsListener);
                            infoTask = htmlTask;
                            htmlTask.execute(new String[] { item.uri });
                            return;
                        }

                        showTrackInfo(item, AudioData.empty());
                        return;
                    }

                    infoItem = item;

                    // Callback for file metadata. It clears the task fields and posts the UI
                    // update to the main thread. A missing title falls back to the item title, and
                    // with no info artist, album and year stay null, which hides their sections.
                    InfoCallback metadataListener = new InfoCallback()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                infoTask = null;
                                infoItem = null;

                                if (handler == null)
                                    return;

                                handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            if (info != null && info.title != null && info.title.length() > 0)
                                                trackInfoTitle = info.title;
                                            else
                                                trackInfoTitle = item.title;
                                            trackInfoArtist = info != null ? info.artist : null;
                                            trackInfoAlbum = info != null ? info.album : null;
                                            trackInfoYear = info != null ? info.year : null;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                            }
                        };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                        infoTask = assetTask;

                        try
                        {
                            String assetUrl = item.uri;
                            // The playlist folder, when set, prefixes the asset path: folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                            String assetFolder = playlist.folder;
                            if (assetFolder != null && !"".equals(assetFolder))
                                assetUrl = assetFolder + "/" + assetUrl;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetUrl) });
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened falls back to showing the title and
                            // description.
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, null);
                                        }
                                    });
                            }
                        }
                        return;
                    }

                    // Other items have their metadata read from the item URI by RemoteInfoTask.
                    RemoteInfoTask urlTask = new RemoteInfoTask(metadataListener);
                    infoTask = urlTask;
                    urlTask.execute(new String[] { item.uri });
                    return;
                }

                // With no item to fetch, the progress dialog is only removed.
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
                break;
            }
        }
    }

    /**
     * Creates each dialog once per id until removeDialog drops it. The info dialog inflates
     * trackInfoView here, and both OK and cancel clear showingTrackInfo. The progress dialog's
     * cancel stops the fetch and removes the dialog, so the next showDialog builds a new one and
     * onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            // Track info dialog
            case DIALOG_SHOW_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }).create();
            }
            // Progress while the track info is fetched
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            // Only acts while a fetch is still running; a finished fetch has
                            // already cleared infoTask.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                infoItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                return progress;
            }
        }

        return super.onCreateDialog(id);
    }
}
