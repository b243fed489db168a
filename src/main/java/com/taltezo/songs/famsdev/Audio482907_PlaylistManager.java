/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread.
 * Each outcome is announced to in-process receivers through LocalBroadcastManager, using action
 * names built from getActionPrefix(). Every status change is also written to private
 * SharedPreferences, so the static is…Expanding helpers can query progress from any context
 * without touching the service instance. A single static currentPlaylist is shared by all
 * requests: a successful load or expand replaces it, expand builds from it, and save writes it
 * out. Cancel requests are handled on the main thread in onStartCommand instead of being queued,
 * so they can stop work that is already running.
 */
package com.taltezo.songs.famsdev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class Audio482907_PlaylistManager extends IntentService {

    /**
     * Broadcast action names are this prefix plus a suffix such as "broadcast.PLAYLIST_LOADED",
     * and receivers get the prefix from getActionPrefix().
     */
    private static final String ACTION_PREFIX = "com.taltezo.songs.famsdev.Audio482907.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.taltezo.songs.famsdev.PlaylistManager.extra.";

    // IntentService actions
    /**
     * An intent action for loading a playlist.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * An intent action for expanding the current playlist with tracks from
     * resource arrays.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    /**
     * An intent action for saving a playlist to a file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /**
     * An intent action for canceling any load or expand in progress.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // IntentService extras
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A positive value enables the staleness check in loadPlaylist, while zero turns it off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    // State
    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because it is written on the worker thread and read in onDestroy on the main
     * thread; the persisted copy in preferences is what the static helpers read.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request and polled by the worker. Nothing in this class
     * resets it, so it stays set for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile so onStartCommand and onDestroy can see the builder or store the worker is using
     * and cancel it.
     */
    private volatile Playlist.Builder playlistExpander;
    /**
     * Holds the store used for reading and, in savePlaylist, for writing, so cancellation code
     * must take care not to disturb a save.
     */
    private volatile Playlist.PlaylistStore playlistLoader;

    /**
     * Created in onCreate, so it is in place before any intent reaches onHandleIntent or
     * savePlaylist.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio482907_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio482907_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio482907_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero disables the staleness check, so intents built here load the file
        // whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the loaded playlist, or null on cancel, failure, stale or missing file; status is
     * left as FRESH, STALE, NOT_FOUND or ERROR_LOADING, except on cancel, where the caller sets
     * the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        this.playlistLoader = new Playlist.PlaylistStore();
        if (this.playlistLoader != null) {
            try {
                // The clock is read before the read starts, so time spent reading does not add to
                // the computed age.
                long epochMillisNow = System.currentTimeMillis();
                this.playlistLoader.read(Audio482907_PlaylistManager.this, filename);
                // A failed read is recorded as ERROR_LOADING. A cancelled one returns without
                // changing status; the caller then checks for cancellation and reports
                // CANCELLED_LOADING.
                if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    return null;
                }
                // Check for a stale playlist
                long ageMillis = epochMillisNow
                        - this.playlistLoader.timestamp;
                // Example with maxAgeMillis 86,400,000 (one day): a playlist stamped 90,000,000 ms
                // ago is stale, and so is one stamped in the future, because its age is negative.
                // A max age of zero or less skips this check.
                if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = this.playlistLoader.toPlaylist(Audio482907_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is notified here, before the caller sets currentPlaylist and
                // sends the loaded broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context even when no service instance
     * exists. It returns UNKNOWN when nothing has been stored. The stored string must be a
     * PlaylistStatus name, as written by setStatus, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        final PlaylistStatus UNKNOWN_STATUS = PlaylistStatus.UNKNOWN;
        PlaylistStatus status = UNKNOWN_STATUS;

        SharedPreferences prefs = context
                .getSharedPreferences("com.taltezo.songs.famsdev.Audio482907.PlaylistManager", Context.MODE_PRIVATE);
        if ((null != prefs) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN_STATUS.name()));
        }
        return status;
    }

    /**
     * Gets the intent action prefix for broadcast receivers.
     * 
     * @return a String constant for this class.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the current playlist in memory.
     * 
     * @param playlist
     *            the playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips the write and falls through to the
        // ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.PlaylistStore(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSaved = new Intent();
                playlistSaved.setAction(getActionPrefix()
                        + "broadcast.PLAYLIST_SAVED");
                playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSaved.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(playlistSaved);
                // Set only after the write and the broadcast, so an IOException from write leaves
                // it false and reports ERROR_SAVING.
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field and persists the name. commit() writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(
                "com.taltezo.songs.famsdev.Audio482907.PlaylistManager",
                MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS",
                        status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field as the error reason, so callers must call setStatus before
     * this. Filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix()
                + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current playlist from memory.
     * 
     * @return the playlist, or null if none exists.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Determines if a playlist is expanding.
     * 
     * @param context
     *            the current context.
     * @return true if a playlist is expanding, otherwise false.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Reads the persisted status, so it reflects the latest state any instance recorded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any in-progress loading or expanding
        if (this.status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.mode = Playlist.PlaylistStore.LoaderMode.CANCELLED;
            }
        }
        // The expander is cancelled regardless of status, since it is only used during expand.
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Handles a single load, expand or save request.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is LOADING before the filename is validated, so a bad request briefly
                // shows as loading before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day: 24 × 60 × 60 × 1000 =
                // 86,400,000 ms, which fits in an int.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename,
                        maxAgeMillis);
                // A cancel may arrive through the flag, the loader or the expander. Any of them
                // turns the result into CANCELLED_LOADING even if a playlist was returned.
                if (cancelled || ((playlistLoader != null)
                        && playlistLoader.isCancelled())
                        || ((playlistExpander != null)
                        && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // Inform receivers that the playlist has been loaded
                        Intent playlistLoaded = new Intent();
                        playlistLoaded.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_LOADED");
                        playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = loadedPlaylist;
                        playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                        playlistLoaded.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistLoaded);
                    }
                } else {
                    // Inform receivers that the playlist was not loaded
                    Intent playlistNotLoaded = new Intent();
                    playlistNotLoaded
                            .setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND, so
                    // receivers can tell why the playlist was not loaded.
                    playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(playlistNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;
                // Expansion always starts from the in-memory playlist and never reads a file, so a
                // load or setCurrentPlaylist must come first.
                final Playlist playlist = getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        this.playlistExpander = new Playlist.Builder(
                                playlist.id, playlist.title);
                        if (this.playlistExpander != null) {
                            String[] files = res
                                    .getStringArray(filesResId);
                            String[] titles = res
                                    .getStringArray(titlesResId);
                            String[] descriptions = res
                                    .getStringArray(descrResId);
                            String[] types = res
                                    .getStringArray(typesResId);
                            // The metadata is copied from the current playlist so the expanded one
                            // keeps the same id, title, description, image, creator and link.
                            this.playlistExpander.description = playlist.description;
                            this.playlistExpander.imageUrl = playlist.imageUrl;
                            this.playlistExpander
                                    .creator = playlist.creator;
                            this.playlistExpander.link = playlist.link;

                            expandedPlaylist = this.playlistExpander.expand(files, titles,
                                    descriptions, types).build();
                        }
                    }
                }

                // A cancel that arrives during expand() is checked before the result is used, so a
                // partly built playlist is never published.
                if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                    // The expanding was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        // Inform receivers that the playlist has been expanded
                        Intent playlistExpanded = new Intent();
                        playlistExpanded.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_EXPANDED");
                        playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the shared playlist is replaced before receivers are
                        // told.
                        currentPlaylist = expandedPlaylist;
                        playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpanded);
                    }
                    // Saving happens only after the expanded broadcast, and the status moves from
                    // EXPANDED through SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is shared at the moment this intent is handled, which
                // may have been set by an earlier load or expand in the queue.
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel any in-progress loading or expanding
                if (this.playlistLoader != null) {
                    playlistLoader.mode = Playlist.PlaylistStore.LoaderMode.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent is still passed to super and queued afterwards; onHandleIntent
                // then does nothing with it.
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

}
