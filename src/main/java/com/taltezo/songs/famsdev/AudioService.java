/*
 * Plays the current item of a Playlist through one MediaPlayer, driven by start intents (play,
 * pause, stop, next, previous), by the player's callbacks and by audio focus changes, and reports
 * each state, track, text, position and error change as a local broadcast. A play intent naming a
 * playlist the service does not hold sends the intent's PendingIntent, keeps the wanted index, and
 * finishes in onPlaylistLoaded, which finds the service through the static weak reference set in
 * onCreate and runs on the main-thread handler. startTrack releases the previous player before
 * building a new one, and onPrepared and onCompletion ignore callbacks from any player but the
 * current one. setState and setPlaylist copy the state into the playlist's playbackState.
 */
package com.taltezo.songs.famsdev;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the current track of the playlist the audio screens hand over, answers their play, pause,
 * stop, next and previous intents, and broadcasts each change locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preparing lasts from startTrack until onPrepared; Stopped is both the initial state and the
     * state after stop or a player error.
     */
    public enum PlayState { Preparing, Stopped, Playing, Paused }

    /**
     * These strings are the actions onStartCommand dispatches on and also what the get...Action
     * methods hand to the screens for building their intents.
     */
    static final String ACTION_PLAY = "com.taltezo.songs.famsdev.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.taltezo.songs.famsdev.audio.action.PAUSE";
    static final String ACTION_STOP = "com.taltezo.songs.famsdev.audio.action.STOP";
    static final String ACTION_NEXT = "com.taltezo.songs.famsdev.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.taltezo.songs.famsdev.audio.action.PREVIOUS";
    static final String EXTRA_TRACK_INDEX = "com.taltezo.songs.famsdev.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.taltezo.songs.famsdev.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.taltezo.songs.famsdev.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.taltezo.songs.famsdev.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.taltezo.songs.famsdev.extra.PLAYLIST_LOAD_INTENT";
    /**
     * Prefix to which the event names POSITION_CHANGED, TRACK_CHANGED, STATE_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED and ERROR are appended.
     */
    static final String BROADCAST = "com.taltezo.songs.famsdev.broadcast.";
    static final String EXTRA_STATE = "com.taltezo.songs.famsdev.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.taltezo.songs.famsdev.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.taltezo.songs.famsdev.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.taltezo.songs.famsdev.extra.ERROR_MESSAGE";

    /** The running service, for the playlist managers' hooks. */
    private static volatile WeakReference<AudioService> running = new WeakReference<AudioService>(null);

    /** 0: plays on this device. */
    public int playerType;
    private Playlist playlist;
    private PlayState state = PlayState.Stopped;
    private MediaPlayer player;
    /**
     * Set by startTrack and cleared by stop; onError leaves it, and play compares it with the
     * playlist's current item before resuming a pause.
     */
    private AudioItem currentItem;
    /** The current item plays from its URL, not from a file the audio cache holds. */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * Used by getRepeatMode only while there is no playlist; setRepeatMode writes both copies.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    /** Resume when the audio focus comes back after a short loss; cleared when a screen takes over. */
    private boolean autoPlay;
    /** A play request waiting for its playlist to be loaded by a playlist manager. */
    private String pendingPlaylistId;
    /**
     * The index play receives once the pending playlist arrives; -1 lets play fall back to the
     * playlist's current track.
     */
    private int pendingIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        // Main-looper handler, so playlist loads reported from a worker thread are applied on the
        // thread that runs the intents and player callbacks.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Published so onPlaylistLoaded can reach this instance; the weak reference does not keep
        // a destroyed service alive.
        running = new WeakReference<AudioService>(this);
    }

    @Override
    public void onDestroy() {
        // Cleared first so a playlist load arriving after destruction finds no service and is
        // dropped.
        running = new WeakReference<AudioService>(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound screens take the service out of the binder's weak reference and call its public
        // getters and setters directly.
        return new LocalBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch, so the call only returns
        // START_NOT_STICKY.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Loading is needed only when both the id and the load intent are given and the id
            // differs from the held playlist; with a matching id, e.g. replaying the same list,
            // play(index) runs at once.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // The playlist comes back through onPlaylistLoaded, then the track is played.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                String title = intent.getStringExtra(EXTRA_TITLE);
                // The title, when given, fills the now-playing text while the playlist is still
                // loading.
                if (title != null)
                    setNowPlayingText(title);
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Clearing the pending id makes onPlaylistLoaded ignore this playlist should
                    // it still arrive.
                    pendingPlaylistId = null;
                    broadcastError(e.toString());
                }
            } else
                play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A track starts only when the playlist reports that it moved; on false the playback
            // is left as it is.
            if (playlist != null && playlist.next(Playlist.AdvanceType.MANUAL))
                startTrack();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous())
                startTrack();
        }
        return START_NOT_STICKY;
    }

    /** Called by a playlist manager's worker when it has loaded a playlist. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Null when no service is running or it has been destroyed since the load began.
        final AudioService service = running.get();
        if (service == null || loaded == null)
            return;
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Only a playlist whose id matches the latest pending request is used; a newer
                // play request overwrites pendingPlaylistId, so an older load that completes later
                // is dropped.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager's worker with the playlist it has just expanded; that playlist
     * reaches the service through the screens too, so nothing is needed here.
     */
    static void onPlaylistExpanded(Playlist expanded) {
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

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // A newly set playlist takes the current state right away, before the next setState.
        this.playlist = playlist;
        if (playlist != null)
            playlist.playbackState = state;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayState.Playing;
    }

    public boolean isPaused() {
        return state == PlayState.Paused;
    }

    public boolean isStopped() {
        return state == PlayState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlayState.Preparing;
    }

    public boolean isPlayingOrPaused() {
        return state == PlayState.Playing || state == PlayState.Paused;
    }

    /** Playing from the network rather than from the app's own files. */
    public boolean isStreaming() {
        // streaming keeps its value from the last started track, so the state and item checks stop
        // it from reporting once playback has ended.
        return state != PlayState.Stopped && currentItem != null && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        // -1 outside Playing and Paused: in Preparing the player exists but is not prepared, and
        // in Stopped it is null.
        return isPlayingOrPaused() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isPlayingOrPaused() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPlayingOrPaused()) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA_SEEK_POSITION, position));
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the shuffle mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Plays the track at index (the playlist's current one when the index is not valid); resumes a pause. */
    private void play(int index) {
        // An empty or missing playlist only broadcasts an error; the state is not touched.
        if (playlist == null || playlist.size() == 0) {
            broadcastError("No playlist");
            return;
        }
        // A pause is resumed in place when the index is invalid or the current one and the paused
        // item is still the playlist's current item: paused on index 3, play(-1) or play(3)
        // resumes where it stopped, while play(4) starts track 4 from the start.
        if (state == PlayState.Paused && (!playlist.isValidIndex(index) || playlist.isCurrentIndex(index))
                && AudioItem.areEqual(currentItem, playlist.getCurrentItem())) {
            requestFocus();
            player.start();
            setState(PlayState.Playing);
            return;
        }
        // The track is the given index if valid, else the current index if valid, else 0: with
        // five items and current index -1, play(-1) starts item 0.
        if (playlist.isValidIndex(index))
            playlist.setCurrentIndex(index);
        else if (!playlist.isValidIndex(playlist.getCurrentIndex()))
            playlist.setCurrentIndex(0);
        startTrack();
    }

    /** Loads the playlist's current track into a new player and starts it once prepared. */
    private void startTrack() {
        // Releasing first also abandons audio focus, and it means no callback of the old player is
        // acted on.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // An empty or null title falls back to the item's URI.
        setNowPlayingText(currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri);
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        // Preparing is broadcast before the new player exists, so screens learn of the change at
        // once.
        setState(PlayState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + currentItem.uri : currentItem.uri);
                player.setDataSource(afd);
                afd.close();
                streaming = false;
            } else {
                // A remote file the audio cache holds plays from that file.
                File cached = AudioCacheMap.getCachedFile(currentItem.uri);
                // A file held by the audio cache is used instead of the URL, and only then is
                // streaming false.
                streaming = cached == null;
                player.setDataSource(streaming ? currentItem.uri : cached.getPath());
            }
            // Preparing asynchronously keeps network sources from blocking this thread; onPrepared
            // starts playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures go through onError, so they end in Stopped with an ERROR broadcast
            // just like player errors.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void pause() {
        // Only a playing track is paused; in Preparing, Paused or Stopped this does nothing.
        if (state == PlayState.Playing) {
            player.pause();
            setState(PlayState.Paused);
        }
    }

    private void stop() {
        // The order matters: the player and focus go first, then the Stopped and empty-text
        // broadcasts, then stopSelf ends the service.
        releasePlayer();
        currentItem = null;
        setState(PlayState.Stopped);
        setNowPlayingText("");
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        }
    }

    private void requestFocus() {
        ((AudioManager) getSystemService(Context.AUDIO_SERVICE))
                .requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A prepare completing for a player already replaced by startTrack is ignored.
        if (mp != player)
            return;
        requestFocus();
        mp.start();
        setState(PlayState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player)
            return;
        // When the playlist does not advance automatically, playback stops and the service ends
        // itself.
        if (playlist != null && playlist.next(Playlist.AdvanceType.AUTOMATIC))
            startTrack();
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The URI is read before the player is released so that the message names the failed
        // track.
        String uri = currentItem != null ? currentItem.uri : "";
        releasePlayer();
        setState(PlayState.Stopped);
        broadcastError("Unable to play " + uri + " (" + what + ", " + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Resuming needs both a paused track and autoPlay; autoPlay is cleared either way so a
        // later gain does not resume.
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (autoPlay && state == PlayState.Paused) {
                player.start();
                setState(PlayState.Playing);
            }
            autoPlay = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses without setting autoPlay, so regaining focus leaves the
            // track paused.
            pause();
        } else if (state == PlayState.Playing) {
            // a short loss (a call, a notification): pause and resume when it ends
            pause();
            autoPlay = true;
        }
    }

    private void setState(PlayState newState) {
        state = newState;
        if (playlist != null)
            playlist.playbackState = newState;
        // STATE_CHANGED carries the state's enum name and the player type, so receivers can tell
        // apart which player changed.
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        // Every broadcast gets CATEGORY_DEFAULT so that receivers whose filters name that category
        // match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
