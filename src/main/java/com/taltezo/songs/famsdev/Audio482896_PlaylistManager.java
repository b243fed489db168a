/*
 * Carries out load, expand and save requests one at a time on the IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. The current playlist sits in a static field:
 * a successful load or expand replaces it, and expand and save read it, so a load or
 * setCurrentPlaylist must come before either. Each step records a PlaylistStatus in a field and in
 * private shared preferences, which readStatus and the is... helpers read back from any context. A
 * cancel is caught on the main thread in onStartCommand, which sets a flag and cancels the running
 * store or builder; the volatile fields carry that state between the two threads.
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
 * Loads, expands and saves playlists in the background and reports
 * the results through local broadcasts.
 */
public class Audio482896_PlaylistManager extends IntentService {
    public Audio482896_PlaylistManager() {
        super("Audio482896_PlaylistManager");
    }
    
    /**
     * Actions are this prefix plus "action.X" and broadcasts are this prefix plus "broadcast.X";
     * without its trailing dot, the prefix also names the preferences file that holds the status.
     */
    public static String getActionPrefix() {
        return "com.taltezo.songs.famsdev.Audio482896.PlaylistManager.";
    }
    
    static Intent createLoadIntent(Context context, String fileName) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so any stored copy is
        // accepted; a LOAD intent without this extra gets the 86,400,000 ms (24 hour) default
        // instead.
        return new Intent(getActionPrefix() + "action.LOAD", null, context, Audio482896_PlaylistManager.class)
            .putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", fileName)
            .putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        SharedPreferences preferences =
            wrapper.getSharedPreferences(Audio482896_PlaylistManager.getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        
        if(preferences != null) {
            // With no status stored yet, the result stays UNKNOWN.
            if(preferences.contains("STATUS"))
                result = Enum.valueOf(PlaylistStatus.class, preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
    
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        
        return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus current = readStatus(wrapper);
        
        return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
        
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
        
    @Override
    public void onDestroy() {
        // A save in progress is left alone so its write is not marked cancelled; a pending or
        // running load or expansion is stopped.
        if(status != PlaylistStatus.SAVING && !(storage == null)) {
            if(storage.isPending() || storage.isRunning())
                storage.mode = Playlist.PlaylistStore.LoaderMode.CANCELLED;
        }
        
        if(!(expander == null)) {
            if(expander.isPending() || expander.isRunning())
                expander.cancel();
        }
        
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if(!(intent == null)) {
            final String action = intent.getAction();
            final String dataFilename;
            final String playlistId;
            
            if((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                dataFilename = intent.getStringExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                
                // A null or empty filename fails at once with ERROR_LOADING, before any store is
                // created.
                if(dataFilename == null || "".equals(dataFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(dataFilename, null);
                    return;
                } 
                
                final Playlist loaded = loadPlaylist(dataFilename, maxAge);
                
                // && binds tighter than ||, so any of the three cancellation signals takes
                // precedence over a loaded result.
                if(cancelled || !(storage == null) && storage.isCancelled() || !(expander == null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(dataFilename, null);
                } else if(!(loaded == null)) {
                    broadcastLoaded(dataFilename, loaded);
                } else {
                    // A null result that was not cancelled carries the status loadPlaylist left
                    // (STALE, NOT_FOUND or ERROR_LOADING), so receivers can tell a stale file from
                    // a missing one.
                    Intent i = new Intent();
                    i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.STATUS", status.name());
                    i.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", dataFilename);
                    broadcaster.sendBroadcast(i);
                }
                
                return;
            } 
            
            if((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from whatever playlist the last load, expand or
                // setCurrentPlaylist left in the static field.
                final Playlist playlist = currentPlaylist;
                
                if(playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else
                    playlistId = playlist.id;
                
                // Callers must supply all four array ids; a missing extra reads as 0.
                final int filesArrayRes = intent.getIntExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesArrayRes = intent.getIntExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descrArrayRes = intent.getIntExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typeArrayRes = intent.getIntExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                dataFilename = intent.getStringExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME");
                final Playlist expanded;
                
                // An empty filename disables saving; a null filename with the flag set still sets
                // save, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(dataFilename) &&
                               intent.getBooleanExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                
                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                } else if (playlist == null) {
                    expanded = null;
                } else {
                    Resources r = getResources();
                    
                    if (r == null) {
                        expanded = null; 
                    } else {
                        // The builder is kept in the field so that onStartCommand and onDestroy
                        // can cancel it while expand runs.
                        this.expander = new Playlist.Builder(playlist.id, playlist.title);
                        
                        if (expander == null)
                            expanded = null; 
                        else {
                            String files[] = r.getStringArray(filesArrayRes);
                            String titles[] = r.getStringArray(titlesArrayRes);
                            String descriptions[] = r.getStringArray(descrArrayRes);
                            String types[] = r.getStringArray(typeArrayRes);
                            Playlist.Builder expander = this.expander;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.creator = playlist.creator;
                            expander.link = playlist.link;
                            expanded = expander.expand(files, titles, descriptions, types).build();
                        }
                    }
                }
                
                // A cancel that arrived during expand takes precedence over any built result.
                if(this.expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (!(expanded == null)) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The listener and the broadcast both get the expanded playlist.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastExpanded(expanded);
                    
                    if (save) {
                        savePlaylist(expanded, dataFilename);
                    }
                } else if(!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
                return;
            } 
            
            if((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                dataFilename = intent.getStringExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME");
                // If there is no current playlist, or the filename is null or empty, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, dataFilename);
                
                return;
            } 
            
            // The cancel work was already done in onStartCommand, so nothing is left to do on the
            // worker.
            if((getActionPrefix() + "action.CANCEL").equals(action))
                return;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(!(intent == null))
            if((getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
                cancelled = true;
                
                if(!(storage == null))
                    storage.mode = Playlist.PlaylistStore.LoaderMode.CANCELLED;
                
                if(!(expander == null))
                   expander.cancel();
                
                stopSelf();
            }
        
        // CANCEL intents are still passed on and queued, so they also reach onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(getActionPrefix() + "broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.STATUS", status.name());
        
        // Filename and id are added only when known, so receivers can test hasExtra.
        if(!(filename == null))
            i.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", filename);
        
        if(!(playlistId == null))
            i.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        
        broadcaster.sendBroadcast(i);
    }
    
    private void broadcastLoaded(String filename, Playlist playlist) {
        if(!(playlist == null)) {
            Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The static playlist is replaced before sending, so a receiver calling
            // getCurrentPlaylist sees the new one.
            currentPlaylist = playlist;
            i.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", filename);
            i.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }
    
    private void broadcastExpanded(Playlist playlist) {
        if(!(playlist == null)) {
            Intent i = new Intent();
            i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            i.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(i);
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        // A fresh store for each load, published in the field so that a cancel can reach it.
        storage = new Playlist.PlaylistStore();
        Playlist result = null;
        final PlaylistStatus errorCode;
        
        if(!(storage == null)) {
            try {
                result = null;
                // Taken before the read, so the age is measured from the start of loading.
                final long now = System.currentTimeMillis();
                storage.read(this, filename);
                
                if(storage.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(storage.isCancelled() || storage.isFailed())
                    return null;
                
                // For example, a file stamped 25 hours ago against the 24-hour default gives an
                // age of 90,000,000 ms, which is over the limit, so the result is STALE and null.
                final long age = now - storage.timestamp;
                
                // A timestamp in the future (negative age) also counts as stale.
                if(maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                    result = null;
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = storage.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only about fresh loads, not stale or failed ones.
                    AudioService.onPlaylistLoaded(result);
                }
                
                return result;
            } catch(FileNotFoundException e) {
                result = null;
                errorCode = PlaylistStatus.NOT_FOUND;
            } catch(IOException e) {
                result = null;
                e.printStackTrace();
                errorCode = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(errorCode);
        }
        
        return result;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // Every failure path, including a null playlist, a bad filename or an IOException, falls
        // through to ERROR_SAVING and an error broadcast.
        if(playlist != null && !(filename == null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistStore(playlist);
            
            if(storage == null)
                return;
            
            try {
                storage.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent i = new Intent();
                i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.taltezo.songs.famsdev.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(i);

                return;
            } catch(IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        // commit writes synchronously, so readStatus from another component sees the new status
        // once this returns.
        status = newStatus;
        
        SharedPreferences preferences =
            getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
        
        if(!(preferences == null)) {
            SharedPreferences.Editor editor = preferences.edit();
            
            if(!(editor == null)) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Static, so it outlives each service instance and is shared with callers of the static getter
     * and setter.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker; it is only ever set to
     * true, so later requests queued in the same instance also see it.
     */
    private volatile boolean cancelled;
    private volatile Playlist.Builder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore storage;
}
