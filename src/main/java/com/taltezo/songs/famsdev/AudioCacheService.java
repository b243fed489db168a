/*
 * Keeps the download state of cached audio files in an AudioCacheMap, one map per named cache
 * file, and runs the work in helper services: FileDownloader fetches files, AudioCacheSaver writes
 * a map, AudioCacheLoader reads one, and AudioCacheUpdater records downloads that belong to a
 * cache other than the current one. The helper services report back through local broadcasts, and
 * four inner receivers turn those reports into map updates and into this service's own AudioCache
 * broadcasts. A static registry shares maps by file name between the service and its helpers. The
 * fields currentFilename, savingFilename and loadingFilename track the active cache and allow one
 * save and one load in flight. The activeDownloads counter keeps the service in the foreground
 * while downloads run. The change and save timestamps decide whether the map still needs saving.
 */
package com.taltezo.songs.famsdev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages downloading of audio files into the cache with the help of the FileDownloader.
 */
public class AudioCacheService extends Service implements CacheStateListener {
	/**
	 * Assigned in onCreate, so the broadcast helpers and receivers can only run after onCreate;
	 * every event of this service goes out as an in-process local broadcast.
	 */
	LocalBroadcastManager localBroadcaster;
	/**
	 * currentFilename names the cache file that cacheMap belongs to, and empty means none is
	 * selected. pendingFilename is loaded once the running save ends in success, cancellation or
	 * error, and is cleared when loadFile starts loading it.
	 */
	private String currentFilename = "", pendingFilename = "";
	/**
	 * The active map; created in the constructor, replaced by setCurrentCache and by a merge load,
	 * and set to null in onDestroy, which is why every accessor below checks it for null first.
	 */
	AudioCacheMap cacheMap;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Raised once for each download that startDownload really starts, lowered when a tracked
	 * download completes, is cancelled or fails, and clamped at zero; reaching zero saves the map
	 * if needed and removes the foreground notification.
	 */
	private int activeDownloads;

	/**
	 * lastChangeTime is stamped on every state change and load, and lastSaveTime takes the
	 * saveStartTime of a finished save. The map counts as changed while the change is newer: save
	 * starts at 1000, a change at 1500, SAVED arrives at 2000, lastSaveTime becomes 1000, and 1500
	 * > 1000 keeps it dirty.
	 */
	private long lastChangeTime, lastSaveTime, saveStartTime;
	/**
	 * URLs this service has started or seen downloading; created lazily and set back to null when
	 * it empties. It deduplicates startDownload and decides whether a finished download lowers
	 * activeDownloads.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Turns the outcome of a deletion made by the map into a DELETED broadcast on success or an
	 * ERROR broadcast with a readable message on failure.
	 */
	private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {

		@Override
		public void onDeleted(String key, String path, boolean status) {
			if (status) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Runs on every state change of an item in the map it is attached to. It marks the map as
	 * changed for saveIfChanged, broadcasts STATUS_CHANGE with the state name and key, and then
	 * forwards the change to listener when one is set.
	 */
	private CacheStateListener.CacheStateCallback statusListener = new CacheStateListener.CacheStateCallback() {

		@Override
		public void onStateChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.taltezo.songs.famsdev.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.taltezo.songs.famsdev.extra.STATUS", status.name());
			broadcast.putExtra("com.taltezo.songs.famsdev.extra.FILE", key);
			localBroadcaster.sendBroadcast(broadcast);
			if (listener != null) {
				listener.onStateChanged(key, status);
			}
		}
	};

	private CacheStateListener.CacheStateCallback listener;

	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Names of the cache files whose save or load is in flight, or empty when none is. They stop
	 * the same file from being saved or loaded twice at once, and they filter helper broadcasts
	 * down to the operation this service started.
	 */
	private String savingFilename;
	private String loadingFilename;

	/**
	 * Static registry of maps by cache file name, created lazily as a ConcurrentHashMap; it
	 * outlives any one service instance, and onDestroy only detaches the callbacks of its maps.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Creating the map here lets the accessor methods work before onCreate; its state callback is
	 * attached only in onCreate.
	 */
	public AudioCacheService() {
		super();
		cacheMap = new AudioCacheMap(mapCallback);
	}

	/**
	 * Null or empty names are ignored; a null map removes the entry for that name instead of
	 * storing it. The registry is created on the first valid registration.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null when the name is null or empty, the registry has not been created yet, or
	 * nothing is registered under that name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			result = cacheMaps.get(filename);
		}
		return result;
	}

	/**
	 * Callers in the same process bind to get the service object itself, through which they call
	 * the public methods below directly.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	/**
	 * The broadcaster is obtained first because every receiver registration below goes through it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
		// From Android O on, notifications need a channel; the id "audio_cache" must match the one
		// used in getNotificationBuilder. The channel is low importance, hidden on the lock screen
		// and without badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing or EMPTY map and attaches statusListener, so that state changes are
		// broadcast and mark the map as changed.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapCallback);
		}
		cacheMap.stateCallback = statusListener;
		// Each receiver is registered only when its field is null, so onCreate never registers one
		// twice; onDestroy unregisters each one and nulls its field.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.taltezo.songs.famsdev.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.taltezo.songs.famsdev.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.taltezo.songs.famsdev.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.taltezo.songs.famsdev.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.taltezo.songs.famsdev.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcaster.registerReceiver(downloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.taltezo.songs.famsdev.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.taltezo.songs.famsdev.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.taltezo.songs.famsdev.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcaster.registerReceiver(saverReceiver, filter);
				// No save can be in flight for a freshly registered receiver, so the guard name
				// starts out empty.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.taltezo.songs.famsdev.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.taltezo.songs.famsdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.taltezo.songs.famsdev.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.taltezo.songs.famsdev.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcaster.registerReceiver(loaderReceiver, filter);
				// Starts empty for the same reason, so the first loadFile call for any name goes
				// through.
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.taltezo.songs.famsdev.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.taltezo.songs.famsdev.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.taltezo.songs.famsdev.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcaster.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers go first so no helper broadcast reaches a half-destroyed service. saveIfChanged
	 * must run before cacheMap is set to null, because it saves that map under currentFilename.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveIfChanged();
		// Detaching the callbacks keeps maps that live on in the static registry from calling back
		// into this destroyed instance.
		if (cacheMap != null) {
			cacheMap.stateCallback = null;
			cacheMap.deleteCallback = null;
		}
		if (cacheMaps != null) {
			for (AudioCacheMap map : cacheMaps.values()) {
				map.stateCallback = null;
				map.deleteCallback = null;
			}
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches on the intent action; START only starts the service and SET_ITEM does nothing.
	 * START_NOT_STICKY means the system does not restart the service with a null intent after
	 * killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("com.taltezo.songs.famsdev.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.taltezo.songs.famsdev.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.taltezo.songs.famsdev.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache file; if that is empty
			// too, startSaving ignores the request.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save happens only when changes have come in since the
			// last finished save; without it, the save always happens.
			if (!intent.getBooleanExtra("com.taltezo.songs.famsdev.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
				saveFile(filename);
			}
		} else if (action.equals("com.taltezo.songs.famsdev.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.taltezo.songs.famsdev.extra.FILENAME");
			// Same fallback as for saving; loadFile ignores an empty name and a name that is
			// already being loaded.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadFile(filename);
		} else if (action.equals("com.taltezo.songs.famsdev.AudioCache.action.SET_ITEM")) {
			// not handled
		} else if (action.equals("com.taltezo.songs.famsdev.AudioCache.action.DOWNLOAD")) {
			// The PendingIntent is carried through the download so that playback can be started
			// once the file is in the cache.
			String url = intent.getStringExtra("com.taltezo.songs.famsdev.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.taltezo.songs.famsdev.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY_INTENT");
			startDownload(url, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.taltezo.songs.famsdev.AudioCache.action.DELETE")) {
			String url = intent.getStringExtra("com.taltezo.songs.famsdev.extra.FROM_URI");
			deleteCachedFile(url);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Returning true asks Android to call onRebind rather than onBind when clients bind again
	 * later.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Wrappers for bound callers that delegate to the active map. While no map exists, setters do
	 * nothing and getters return an empty item, false or an empty path.
	 */
	public final void setProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setItemState(String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setState(key, status);
		}
	}

	public final CacheItem getCacheItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	public final boolean containsItem(String key) {
		if (cacheMap != null) {
			return cacheMap.contains(key);
		}
		return false;

	}

	public final boolean isCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	public final String getCachePath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final void setCached(String key, boolean cached) {
		if (cacheMap != null) {
			cacheMap.setCached(key, cached);
		}
	}

	/**
	 * Used when the last active download ends and in onDestroy; startSaving still skips the save
	 * if that same file is already being saved.
	 */
	private void saveIfChanged() {
		if (hasPendingChanges()) {
			// This saves under currentFilename; nothing is saved when
			// no file is selected.
			startSaving(currentFilename, cacheMap);
		}
	}

	/**
	 * Built once and reused for the first start and for every progress update. setOnlyAlertOnce
	 * keeps updates from alerting again, and setOngoing keeps the user from dismissing the
	 * notification while downloads run.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true)
					.setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Skips an empty name, a missing map, or a file that is already being saved. The map is
	 * registered under the file name so that it can be found by that name through getCacheMap.
	 * saveStartTime is stamped before the saver starts, so changes made during the save stay newer
	 * than lastSaveTime.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
			Intent saverIntent = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.registerCacheMap(filename, cacheMap);
			saverIntent.putExtra("com.taltezo.songs.famsdev.extra.FILENAME", filename);
			savingFilename = filename;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, saverIntent);
		}
	}

	/**
	 * With no map registered for the name, a new map is created, registered and filled from the
	 * file by loadFile. Otherwise the registered map is reused with this service's callbacks
	 * attached, and with sync set it first takes over the entries of the map being replaced.
	 * Either way the name becomes the current file.
	 */
	private void setCurrentCache(String filename, boolean sync) {
		AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(filename);
		if (newCacheMap == null) {
			cacheMap = new AudioCacheMap(mapCallback);
			cacheMap.stateCallback = statusListener;
			AudioCacheService.registerCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			newCacheMap.deleteCallback = mapCallback;
			newCacheMap.stateCallback = statusListener;
			if (sync && cacheMap != null) {
				if (newCacheMap != cacheMap) {
					// take over the entries of the previous map
					newCacheMap.merge(cacheMap);
				}
			}
			cacheMap = newCacheMap;
		}
		currentFilename = filename;
	}

	private void saveFile(String filename) {
		startSaving(filename, cacheMap);
	}

	/**
	 * Both timestamps start at zero, so a fresh service reports no changes until the first state
	 * change or load.
	 */
	private boolean hasPendingChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Initiates a download.
	 * 
	 * @param url
	 * The URL from which to download
	 */
	public final boolean downloadFile(String url) {
		// Same as startDownload without overwrite, without autoplay and without a PendingIntent;
		// the return value has the same meaning.
		return startDownload(url, false, false, null);
	}

	/**
	 * The set is created on first use; adding the same URL again leaves it unchanged.
	 */
	private void trackDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * Returns true when the URL is already being downloaded, when it is cached and its file exists
	 * (the item is then set READY and ALREADY_IN_CACHE is broadcast), or when a download has been
	 * started. Returns false for a missing map, an empty URL or an unavailable cache. A URL
	 * flagged as cached whose file is gone is downloaded again.
	 */
	public final boolean startDownload(final String url, final boolean overwrite, final boolean autoplay,
								  PendingIntent autoplayIntent) {
		if (isDownloadPending(url)) {
			// download is already queued, do nothing
			return true;
		}
		if (cacheMap == null || url == null || url.length() == 0) {
			return false;
		}
		if (!overwrite && cacheMap.isCached(url)) {
			String fullPath = cacheMap.getPath(url);
			File cachedFile = new File(fullPath);
			if (cachedFile.exists()) {
				cacheMap.setState(url, CacheItem.CacheState.READY);
				Intent broadcast = new Intent();
				broadcast
						.setAction("com.taltezo.songs.famsdev.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", url);
				broadcast.putExtra("com.taltezo.songs.famsdev.extra.TO_PATH", fullPath);
				localBroadcaster.sendBroadcast(broadcast);
				return true;
			}
		}
		if (!CacheSettings.isCacheAvailable()) {
			return false;
		}
		// Only a download that is really started raises the counter and the notification, so each
		// has a matching decrement when it finishes, fails or is cancelled.
		Notification notification = getNotificationBuilder().setContentText("").build();
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
		cacheMap.setState(url, CacheItem.CacheState.QUEUED);
		// create cache directory if it doesn't exist
		File cachePath = new File(cacheMap.getCacheDirPath());
		cachePath.mkdirs();
		// The short path is stored before getPath is read for TO_PATH, so the target path the
		// downloader gets reflects it.
		String shortPath = cacheMap.createShortPath(url);
		cacheMap.setShortPath(url, shortPath);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", url);
		downloadIntent.putExtra("com.taltezo.songs.famsdev.extra.TO_PATH", cacheMap.getPath(url));
		downloadIntent.putExtra(
				"com.taltezo.songs.famsdev.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY", autoplay);
		// Tags the download with the cache file it belongs to; if another file is selected before
		// it finishes, the receiver sees the tag differ from currentFilename and hands the result
		// to AudioCacheUpdater.
		downloadIntent.putExtra(
				"com.taltezo.songs.famsdev.extra.AUDIO_CACHE_FILENAME", currentFilename);
		downloadIntent.putExtra("com.taltezo.songs.famsdev.extra.TIMESTAMP",
				System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent.putExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		downloadIntent.putExtra(
				"com.taltezo.songs.famsdev.extra.OVERWRITE", false);
		// Lists text/html as unacceptable, alongside the audio Accept header.
		ArrayList<String> unacceptable = new ArrayList<>();
		unacceptable.add("text/html");
		downloadIntent.putStringArrayListExtra(
				"com.taltezo.songs.famsdev.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
		startService(downloadIntent);
		// Tracked only after the service is started, so isDownloadPending stays false for every
		// URL that returned early above.
		trackDownload(url);
		return true;
	}
	
	/**
	 * Skips an empty name and the file already being loaded. loadingFilename is cleared by the
	 * loader receiver when its result for this file arrives.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
			loaderIntent.putExtra("com.taltezo.songs.famsdev.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(loaderIntent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}
	
	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message, for failures that have no
	 * specific item.
	 */
	final void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.taltezo.songs.famsdev.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.taltezo.songs.famsdev.extra.FILE", "");
		localBroadcaster.sendBroadcast(broadcast);
	}

	final void broadcastErrorMessage(String filename, String message) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.taltezo.songs.famsdev.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.taltezo.songs.famsdev.extra.ERROR_MESSAGE", message);
		broadcast.putExtra("com.taltezo.songs.famsdev.extra.FILE", filename);
		localBroadcaster.sendBroadcast(broadcast);
	}

	final void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.taltezo.songs.famsdev.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.taltezo.songs.famsdev.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(broadcast);
	}

	final void broadcastDeleted(String uri, String file) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.taltezo.songs.famsdev.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", uri);
		broadcast.putExtra("com.taltezo.songs.famsdev.extra.TO_PATH", file);
		localBroadcaster.sendBroadcast(broadcast);
	}

	final void broadcastDownloaded(String uri, String file) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.taltezo.songs.famsdev.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", uri);
		broadcast.putExtra("com.taltezo.songs.famsdev.extra.TO_PATH", file);
		localBroadcaster.sendBroadcast(broadcast);
	}

	final void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.taltezo.songs.famsdev.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.taltezo.songs.famsdev.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Only URLs passed to trackDownload count, and only until their completion, cancellation or
	 * error removes them.
	 */
	final boolean isDownloadPending(String url) {
		return (pendingDownloads != null && url != null && pendingDownloads
				.contains(url));
	}

	/**
	 * The filename must not be null, since its length is read first, and an empty name is ignored.
	 * When a current file exists, its map is registered and saved under its own name before
	 * switching, and the maps are not merged. With no current file or no map, the switch merges,
	 * so entries gathered before any file was chosen are carried over.
	 */
	public final void selectFile(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFilename)) {
					return;
				}
				if (currentFilename != null && currentFilename.length() > 0) {
					// save the current cache
					AudioCacheService.registerCacheMap(currentFilename, cacheMap);
					saveFile(currentFilename);
					setCurrentCache(filename, false);
					return;
				}
			}
			setCurrentCache(filename, true);
		}
	}

	/**
	 * Asks the loader to read another cache file in merge mode. Files that were earlier marked not
	 * found in the preferences, and the current file itself, are skipped. The loader receiver
	 * merges and deletes the file when the result comes back.
	 */
	public final void requestLoad(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService",
						Context.MODE_PRIVATE);
				if (preferences != null) {
					notFound = preferences.getBoolean(
							"notfound_" + filename, false);
				}
			}
			if (!notFound && !filename.equals(currentFilename)) {
				Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
				loaderIntent.putExtra("com.taltezo.songs.famsdev.extra.FILENAME", filename);
				loaderIntent.putExtra(
						"com.taltezo.songs.famsdev.extra.MERGE_AND_DELETE", true);
				startService(loaderIntent);
			}
		}
	}

	/**
	 * Only items that are QUEUED or DOWNLOADING get a cancel request. The state changes later,
	 * when FileDownloader broadcasts CANCELLED.
	 */
	public final void cancelDownload(String key) {
		if (cacheMap == null || key == null || key.length() == 0) {
			return;
		}
		CacheItem.CacheState status = cacheMap.getState(key);
		if (status == CacheItem.CacheState.QUEUED
				|| status == CacheItem.CacheState.DOWNLOADING) {
			Intent downloadIntent = new Intent(
					"com.taltezo.songs.famsdev.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			downloadIntent.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", key);
			downloadIntent.putExtra("com.taltezo.songs.famsdev.extra.TIMESTAMP",
					System.currentTimeMillis());
			downloadIntent.putExtra(
					"com.taltezo.songs.famsdev.extra.AUDIO_CACHE_FILENAME", currentFilename);
			startService(downloadIntent);
		}
	}

	/**
	 * Returns false when there is no map, the URL is empty, the cache is unavailable or the item
	 * is not cached. It returns true otherwise, even when the stored path is empty and nothing is
	 * done. An existing file is deleted in the background, and the entry is reset only after that
	 * succeeds; a file already gone resets the entry at once without a DELETED broadcast.
	 */
	public final boolean deleteCachedFile(String urlString) {
		if (cacheMap == null || urlString == null || urlString.length() == 0) {
			return false;
		}
		if (!CacheSettings.isCacheAvailable()) {
			return false;
		}
		if (cacheMap.isCached(urlString)) {
			final String key = urlString;
			final String path = cacheMap.getPath(key);
			if (path == null || path.length() == 0) {
				return true;
			}
			File file = new File(path);
			if (file.exists()) {
				FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

							@Override
							public void onFinished(boolean result) {
								if (result) {
									cacheMap.setCached(key, false);
									cacheMap.setState(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, path);
								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}

						});
				deleteTask.execute(new String[] { path });
			} else {
				cacheMap.setCached(key, false);
				cacheMap.setState(key, CacheItem.CacheState.READY);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Handles FileDownloader reports. A report is current when its cache-file tag equals
	 * currentFilename; reports that are not current still update the active map when the map knows
	 * the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent
					.getStringExtra("com.taltezo.songs.famsdev.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFilename);
			// Tracking here as well means a download the downloader reports, but this service
			// never started, is counted when it completes.
			if ("com.taltezo.songs.famsdev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FROM_URI");
				if (url == null || url.length() == 0) {
					return;
				}
				// does the download belong to the current cache?
				if (!isCurrent && !cacheMap.contains(url)) {
					// no, and the current map doesn't know the item either, so ignore it
					return;
				}
				String path = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.TO_PATH");
				cacheMap.setState(url, CacheItem.CacheState.DOWNLOADING);
				trackDownload(url);
				Intent broadcast = new Intent();
				broadcast
						.setAction("com.taltezo.songs.famsdev.AudioCache.broadcast.DOWNLOADING");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.taltezo.songs.famsdev.extra.FROM_URI", url);
				broadcast.putExtra("com.taltezo.songs.famsdev.extra.TO_PATH", path);
				localBroadcaster.sendBroadcast(broadcast);
			}
			if ("com.taltezo.songs.famsdev.FileDownloader.broadcast.DOWNLOADED"
					.equals(action)) {
				String url = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FROM_URI");
				if (url == null || url.length() == 0) {
					return;
				}
				// does the download belong to the current cache?
				boolean processed = false;
				// Updates the map only when the map should hold this URL; the updater step below
				// still runs for downloads tagged with another cache file.
				if (isCurrent || cacheMap.contains(url)) {
					String fullPath = intent
							.getStringExtra("com.taltezo.songs.famsdev.extra.TO_PATH");
					cacheMap.setCached(url, true);
					cacheMap.setState(url, CacheItem.CacheState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra
								("com.taltezo.songs.famsdev.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							// send command to start playback
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// The activeDownloads counter is lowered only for current downloads or ones in
					// pendingDownloads. Pending status must be read before the URL is removed from
					// the set below, or a tracked download from another cache would not be
					// counted.
					processed = isCurrent;
					if (!processed) {
						// a download started by this service also counts
						if (isDownloadPending(url)) {
							processed = true;
						}
					}
					if (pendingDownloads != null) {
						pendingDownloads.remove(url);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(url, fullPath);
					if (processed) {
						activeDownloads--;
						// The counter is clamped at zero because untracked completions can
						// unbalance it; when it reaches zero the map is saved if changed and the
						// foreground notification removed.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// Downloads tagged with another cache file are recorded in that file by
				// AudioCacheUpdater, and all original extras are passed on so that autoplay can
				// still fire there. Its SAVED report comes back to AudioCacheUpdaterReceiver.
				if (!isCurrent) {
					// let the updater record the download in the cache it belongs to
					String fullPath = intent
							.getStringExtra("com.taltezo.songs.famsdev.extra.TO_PATH");
					if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && fullPath != null && fullPath.length() > 0) {
						Intent updaterIntent = new Intent("com.taltezo.songs.famsdev.AudioCacheUpdater.action.SET_DOWNLOADED",
								null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra(
								"com.taltezo.songs.famsdev.extra.AUDIO_CACHE_FILENAME", filename);
						updaterIntent.putExtra("com.taltezo.songs.famsdev.extra.KEY", url);
						updaterIntent.putExtra("com.taltezo.songs.famsdev.extra.PATH", fullPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.taltezo.songs.famsdev.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {
				String url = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FROM_URI");
				if (url == null || url.length() == 0) {
					return;
				}
				// does the download belong to the current cache?
				if (isCurrent || cacheMap.contains(url)) {
					long curProgress = intent
							.getLongExtra(
									"com.taltezo.songs.famsdev.extra.PROGRESS_BYTES",
									0);
					long totalSize = intent
							.getLongExtra(
									"com.taltezo.songs.famsdev.extra.TOTAL_BYTES",
									0);
					String name = "";
					String path = intent
							.getStringExtra("com.taltezo.songs.famsdev.extra.TO_PATH");
					if (path != null) {
						int dirPos;
						dirPos = path.lastIndexOf('/');
						if (dirPos < 0) {
							dirPos = path.lastIndexOf('\\');
						}
						if (dirPos >= 0) {
							name = path.substring(dirPos + 1);
						} else {
							name = path;
						}
					}
					Notification notification = getNotificationBuilder().setContentText(name)
							.setProgress((int) totalSize, (int) curProgress, false).build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.taltezo.songs.famsdev.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FROM_URI");
				if (url == null || url.length() == 0) {
					return;
				}
				// does the download belong to the current cache?
				if (isCurrent || cacheMap.contains(url)) {
					cacheMap.setState(url, CacheItem.CacheState.CANCELLED);
					if (isCurrent || isDownloadPending(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.taltezo.songs.famsdev.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FROM_URI");
				if (url == null || url.length() == 0) {
					return;
				}
				// does the download belong to the current cache?
				if (isCurrent || cacheMap.contains(url)) {
					cacheMap.setState(url, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.taltezo.songs.famsdev.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.taltezo.songs.famsdev.AudioCache.broadcast.ERROR");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.taltezo.songs.famsdev.extra.FILE", message);
						localBroadcaster.sendBroadcast(broadcast);
					} else {
						broadcastError();
					}
					if (isCurrent || isDownloadPending(url)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(url);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for the file in savingFilename. Success, cancellation and error all
	 * clear that name and then start loading any pendingFilename, so loads queued behind a save
	 * run after it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.taltezo.songs.famsdev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Moving lastSaveTime to the start of the save clears hasPendingChanges, unless
					// a state change came in while the save ran.
					lastSaveTime = saveStartTime;
					Intent broadcast = new Intent();
					broadcast
							.setAction("com.taltezo.songs.famsdev.AudioCache.broadcast.SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.taltezo.songs.famsdev.extra.FILENAME", filename);
					localBroadcaster.sendBroadcast(broadcast);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.taltezo.songs.famsdev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// A cancelled save leaves lastSaveTime unchanged, so the map still counts as
				// changed.
				String filename = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.taltezo.songs.famsdev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Applies AudioCacheLoader results. Merge-mode results come from requestLoad, and the others
	 * from loadFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.taltezo.songs.famsdev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// For a file other than the current one that the loader registered, the
					// service adopts that map, merges the current entries into it and registers it
					// under the current name. It then deletes the merged file, marks it not found
					// so requestLoad skips it later, and drops it from the registry under its own
					// name.
					if (intent.getBooleanExtra("com.taltezo.songs.famsdev.extra.MERGE_AND_DELETE", false)) {
						boolean recheck = false;
						if (!filename.equals(currentFilename)) {
							AudioCacheMap tempCacheMap = AudioCacheService.getCacheMap(filename);
							if (tempCacheMap != null) {
								if (tempCacheMap != null) {
									tempCacheMap.deleteCallback = mapCallback;
									tempCacheMap.stateCallback = statusListener;
									if (tempCacheMap != cacheMap && cacheMap != null) {
										// take over the entries of the previous map
										tempCacheMap.merge(cacheMap);
									}
									cacheMap = tempCacheMap;
									AudioCacheService.registerCacheMap(currentFilename, cacheMap);
								}
								File otherFile = getFileStreamPath(filename);
								final String otherPath = otherFile.getAbsolutePath();
								if (otherFile.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {

										@Override
										public void onFinished(boolean result) {
											// nothing to do once the merged file is deleted
										}

									});
									deleteTask.execute(otherPath);
								}
								markNotFound(AudioCacheService.this, filename);
								if (filename != null && filename.length() > 0 && cacheMaps != null) {
									cacheMaps.remove(filename);
								}
								recheck = true;
							}
						}
						// Marking the map as changed makes the next saveIfChanged write the merged
						// entries under the current file.
						if (recheck) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentFilename)) {
						setCurrentCache(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			} else if ("com.taltezo.songs.famsdev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.taltezo.songs.famsdev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FILENAME");
				if (intent.getBooleanExtra("com.taltezo.songs.famsdev.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.taltezo.songs.famsdev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.FILENAME");
				// Errors of merge-mode loads are not reported; only the load in flight reports an
				// error.
				if (!intent.getBooleanExtra("com.taltezo.songs.famsdev.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Stores a "notfound_" flag for the file name in the private "AudioCacheService" preferences,
	 * which requestLoad reads; apply writes it in the background.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService",
					Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles AudioCacheUpdater reports for downloads recorded in another cache file. A DOWNLOADED
	 * broadcast is always sent on success, but the counter is lowered only for URLs still pending,
	 * since FileDownloaderReceiver has already counted the others.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.taltezo.songs.famsdev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.taltezo.songs.famsdev.extra.KEY");
				if (key == null || key.length() == 0) {
					return;
				}
				String fullPath = intent
						.getStringExtra("com.taltezo.songs.famsdev.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.taltezo.songs.famsdev.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra
							("com.taltezo.songs.famsdev.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						// send command to start playback
						try {
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
				}
				if (isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, fullPath);
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				} else {
					broadcastDownloaded(key, fullPath);
				}
			} else if ("com.taltezo.songs.famsdev.AudioCacheUpdater.broadcast.CANCELLED"
					.equals(action)) {
				String key = intent.getStringExtra("com.taltezo.songs.famsdev.extra.KEY");
				if (key == null || key.length() == 0) {
					return;
				}
				if (isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.taltezo.songs.famsdev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.taltezo.songs.famsdev.extra.KEY");
				if (key == null || key.length() == 0) {
					return;
				}
				if (isDownloadPending(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

}
