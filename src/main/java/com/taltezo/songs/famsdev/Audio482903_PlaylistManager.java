/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread. A
 * CANCEL request is handled on the main thread in onStartCommand, which flags the service and
 * cancels the current store or builder. Each step records its progress through setStatus, which
 * keeps it in the status field and commits it to private shared preferences so the static helpers
 * can read it from any component. The playlist in use lives in the static currentPlaylist: LOAD
 * replaces it with a file's contents, EXPAND rebuilds it from string-array resources, and SAVE
 * writes it out. Results go out as local broadcasts: loaded, not loaded, expanded, saved, or an
 * error carrying the recorded status name.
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

public class Audio482903_PlaylistManager extends IntentService
{
  /**
   * Shared by every instance and by the static accessors; it is set only by a load or expansion
   * that was not cancelled, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  /**
   * Volatile because onStartCommand and onDestroy read and cancel it on the main thread while
   * onHandleIntent uses it on the worker thread; each load and each save replaces it.
   */
  private volatile Playlist.PlaylistStore loader = null;
  private volatile Playlist.Builder expander = null;
  /**
   * Set by a CANCEL request and checked by the LOAD and EXPAND branches.
   */
  private volatile boolean cancelled = false;
  /**
   * Last value passed to setStatus, copied into the STATUS extra of error and not-loaded
   * broadcasts.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  public Audio482903_PlaylistManager()
  {
    super("Audio482903_PlaylistManager");
  }

  /**
   * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting a
   * playlist of any age.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.action.LOAD", null, context, Audio482903_PlaylistManager.class);
    intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the read is cancelled or fails, the file is missing, or the playlist is too
   * old; except for cancellation, the reason is left in status for the caller's not-loaded
   * broadcast. Example: with maxAge 86400000 and a timestamp 3600000 ms before now, age is 3600000
   * and the playlist is accepted; a timestamp after now gives a negative age and STALE.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistStore();
    if (this.loader != null)
    {
      try
      {
        // Taken before reading, so the time the read takes does not add to the computed age.
        long now = System.currentTimeMillis();
        this.loader.read(this, fileName);
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.loader.isCancelled()) || (this.loader.isFailed()))
        {
          playlist = null;
        }
        else
        {
          long age = now - this.loader.timestamp;
          // a non-positive maximum age accepts a playlist of any age
          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // The audio service is told before onHandleIntent makes this the current playlist.
          AudioService.onPlaylistLoaded(playlist);
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status last committed by setStatus, or UNKNOWN if none was stored; setStatus stores
   * enum names, so valueOf turns them back into constants, and a stored string that is no constant
   * name would make valueOf throw.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.taltezo.songs.famsdev.Audio482903.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  /**
   * Prefix shared by the action and broadcast strings used here.
   */
  public static String getActionPrefix()
  {
    return "com.taltezo.songs.famsdev.Audio482903.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty file name fails at once with ERROR_SAVING and an error
   * broadcast. Status stays SAVING during the write, which keeps onDestroy from cancelling the
   * store mid-write.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // The new store wraps the playlist being written and replaces any store left from a load.
    this.loader = new Playlist.PlaylistStore(playlist);
    if (this.loader == null)
      return;
    try
    {
      this.loader.write(this, fileName);
      setStatus(PlaylistStatus.SAVED);
      Intent intent = new Intent();
      intent.setAction("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
      return;
    }
    catch (IOException e)
    {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Uses commit rather than apply so the preference is written before returning and readStatus
   * sees each step. The field is set first so later broadcasts in the same request carry the new
   * status.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.taltezo.songs.famsdev.Audio482903.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The STATUS extra comes from the status field, so every caller sets the status first. The file
   * name and playlist id extras are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * These read the persisted status and need only a ContextWrapper, not a service instance.
   */
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every result goes out through this manager, so it must exist before any request is handled.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A store in the middle of a save is left to finish, while a load still pending or running is
    // marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.mode = Playlist.PlaylistStore.LoaderMode.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.action.LOAD".equals(action))
    {
      // Recorded before any check so isLoadingOrExpanding is true during the read.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME");
      // default maximum age: one day
      long maxAge = intent.getLongExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
      }
      else
      {
        Playlist playlist = loadPlaylist(fileName, maxAge);
        // Cancellation wins over any result: the CANCEL flag, the store's own mode, or a cancelled
        // builder left from an earlier EXPAND in this instance all lead to CANCELLED_LOADING.
        if ((this.cancelled) || (((this.loader != null) && (this.loader.isCancelled()))) || ((this.expander != null) && (this.expander.isCancelled())))
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
        }
        else if (playlist != null)
        {
          if (playlist != null)
          {
            Intent loaded = new Intent();
            loaded.setAction("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_LOADED");
            loaded.addCategory("android.intent.category.DEFAULT");
            // Only a load that was not cancelled replaces the shared current playlist.
            currentPlaylist = playlist;
            loaded.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", fileName);
            loaded.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(loaded);
          }
        }
        else
        {
          // A null playlist without cancellation is reported with the status loadPlaylist left,
          // such as NOT_FOUND, STALE or ERROR_LOADING.
          Intent notLoaded = new Intent();
          notLoaded.setAction("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          notLoaded.addCategory("android.intent.category.DEFAULT");
          notLoaded.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.STATUS", this.status.name());
          notLoaded.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", fileName);
          this.broadcastManager.sendBroadcast(notLoaded);
        }
      }
    }
    else if ("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion starts from the shared current playlist; with none loaded it fails with
      // ERROR_EXPANDING and carries no ids.
      Playlist original = currentPlaylist;
      Playlist expanded = null;
      if (original != null)
      {
        String playlistId = original.id;
        // Each resource id defaults to 0 when its extra is missing.
        int filesResId = intent.getIntExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME");
        boolean saveAfterExpanding = false;
        // Saving is requested only by a true flag together with a file name other than the empty
        // string. A null file name with the flag set still reaches savePlaylist, which reports
        // ERROR_SAVING.
        if (("".equals(fileName)) || (!intent.getBooleanExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
          saveAfterExpanding = false;
        else
          saveAfterExpanding = true;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, original.id);
        }
        else if (original != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // Kept in the field so a CANCEL or onDestroy can cancel it while expand runs.
            this.expander = new Playlist.Builder(original.id, original.title);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.Builder playlistExpander = this.expander;
              // Only id, title, description, image URL, creator and link carry over from the
              // original; the four resource arrays are passed to expand.
              playlistExpander.description = original.description;
              playlistExpander.imageUrl = original.imageUrl;
              playlistExpander.creator = original.creator;
              playlistExpander.link = original.link;
              expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel that arrives during expansion is detected here and reported instead of the
        // result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // The service is passed the expanded playlist, which becomes currentPlaylist only
          // afterwards.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory("android.intent.category.DEFAULT");
            currentPlaylist = expanded;
            expandedIntent.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            this.broadcastManager.sendBroadcast(expandedIntent);
          }
          // Saving runs only after the expanded broadcast, so receivers see PLAYLIST_EXPANDED
          // before PLAYLIST_SAVED or an error.
          if (saveAfterExpanding)
            savePlaylist(expanded, fileName);
        }
        else if (!this.cancelled)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    }
    else if ("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.action.SAVE".equals(action))
    {
      // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      String fileName = intent.getStringExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, fileName);
    }
  }

  /**
   * Runs on the main thread as each request arrives, before it is queued, so a CANCEL reaches a
   * request already running on the worker thread. super then queues the CANCEL intent too, but
   * onHandleIntent has no branch for it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.taltezo.songs.famsdev.Audio482903.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.mode = Playlist.PlaylistStore.LoaderMode.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
