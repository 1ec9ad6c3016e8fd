/*
 * Keeps a map of audio items keyed by source URI, hands the real work to other services, and
 * follows their results through in-process broadcasts. Download, load, save and delete requests
 * come in as start intents or direct calls from bound clients, and are sent on as intents to the
 * downloader, loader, saver and updater services. Named cache maps sit in a static registry with
 * one of them current, and switching stores and saves the current map before adopting or loading
 * the named one. Each download handed to the downloader raises a foreground count that its finish,
 * cancel or error lowers, and at zero a changed cache is saved. Status changes from the map stamp
 * a change time, which is compared with the start of the last completed save.
 */
package com.mivorio.dev341420.app412749;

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
 * Public accessors return empty values once onDestroy has cleared the current map, so bound
 * clients may keep calling them afterwards.
 */
public class AudioCacheService extends Service implements CacheHandle {
	/**
	 * Registry shared by every instance in the process. putCache creates it on first use, so
	 * getCache returns null for every name until a non-empty name has been stored.
	 */
	private static Map<String, AudioCacheMap> caches;

	/**
	 * Turns the map's delete results into a DELETED broadcast, or into an ERROR broadcast whose
	 * message names the path that could not be removed.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String fromUri, String toPath, boolean success) {
			if (success)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};
	/**
	 * Field initializers run before onCreate, so a map exists from construction on. onCreate
	 * replaces it only when it is null or the shared EMPTY map, and onDestroy sets it to null,
	 * which every accessor checks.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);
	/**
	 * Empty until switchTo or switchCache names the cache. Download and cancel intents carry this
	 * name so that results can be matched to the cache that was current when they started.
	 */
	private String currentFilename = "";
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * startLoad skips a request for this name while it is set. The loader receiver clears it on
	 * LOADED for the current name, on CANCELLED and on errors for this name.
	 */
	private String loadingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * startSave refuses a second save of the same name until a SAVED, CANCELLED or ERROR result
	 * for that name clears this field.
	 */
	private String savingFilename;
	/**
	 * A load that waits for the running save to end. Every saver result starts it and clears it,
	 * and startLoad or LOADED also clear it when they handle that name.
	 */
	private String queuedFilename = "";
	private CacheHandle.StatusListener statusListener;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URIs handed to the downloader and not yet finished, or reported as downloading. It is set to
	 * null whenever it empties, and it lets each finish or failure lower activeCount only once per
	 * URI.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Number of downloads that hold the foreground notification. decrementActive clamps it, so it
	 * never goes below zero.
	 */
	private int activeCount;
	/**
	 * Wall-clock millis of the last status change or completed load, set by cacheListener and by
	 * the loader receiver.
	 */
	private long lastChangeTime;
	/**
	 * Start time of the last save that reported SAVED for the name being saved.
	 */
	private long lastSaveTime;
	/**
	 * Captured by startSave and copied into lastSaveTime when that save reports SAVED.
	 */
	private long saveStartTime;
	private AudioCacheUpdaterReceiver updaterReceiver;
	@SuppressWarnings("WeakerAccess")
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Each call adds one. Because startForeground always uses the same notification id, several
	 * downloads share one notification instead of stacking.
	 */
	private void startForegroundNotification(Notification notification) {
		activeCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Called once for each download that ends. When the last one ends, a changed cache is saved
	 * and the notification is removed. A call when the count is already zero only repeats the save
	 * check and stopForeground.
	 */
	private void decrementActive() {
		activeCount--;
		if (activeCount <= 0) {
			activeCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}

	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	public final CacheItem getCacheItem(String fromUri) {
		return cache != null ? cache.getCacheItem(fromUri) : CacheItem.empty();
	}

	// Capacity of a newly created audio cache map
	static int defaultCapacity() {
		// Static, so the field initializer of the current map can call it before onCreate has run.
		return 1024;
	}

	@Override
	public final String getItemName(String fromUri) {
		return cache != null ? cache.getItemName(fromUri) : "";
	}

	@Override
	public final String getItemPath(String fromUri) {
		return cache != null ? cache.getItemPath(fromUri) : "";
	}

	@SuppressWarnings("WeakerAccess")
	public final boolean hasItem(String fromUri) {
		return cache != null && cache.hasItem(fromUri);
	}

	@SuppressWarnings("WeakerAccess")
	public final boolean isDownloaded(String fromUri) {
		return cache != null && cache.isDownloaded(fromUri);
	}

	/**
	 * Each bind hands out a new LocalBinder around this instance. Because onUnbind returns true,
	 * the framework calls onRebind for later binds.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The directory is stored statically on the map class and points to audio_cache under the
		// app's private files directory.
		AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// If this is Android 8 or later, create a channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "audio_cache" must match the channel id used by getNotificationBuilder. The
			// channel has low importance, no badge, no lights and no vibration, and it is hidden
			// on the lock screen.
			NotificationChannel channel = new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCapacity(), deleteListener);
		// From here on, status changes in the current map stamp lastChangeTime and are rebroadcast
		// as STATUS_CHANGE.
		cache.statusListener = cacheListener;
		// Each receiver is registered only while its field is null, and onDestroy sets the fields
		// back to null. The receivers are registered with LocalBroadcastManager, so only
		// broadcasts sent within this process reach them.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev341420.app412749.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev341420.app412749.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev341420.app412749.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app412749.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev341420.app412749.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app412749.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// No save is in flight when the saver receiver is first registered.
			savingFilename = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev341420.app412749.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev341420.app412749.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app412749.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			// No load is in flight when the loader receiver is first registered.
			loadingFilename = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev341420.app412749.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev341420.app412749.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev341420.app412749.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no result that arrives during teardown can touch a map
		// that is about to be cleared.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// This runs before the map is cleared because startSave needs a non-null map. startSave
		// also leaves the map registered under the current name.
		saveIfChanged();
		if (cache != null) {
			// The map may stay in the static registry, so its listeners are detached to stop it
			// calling back into a destroyed instance.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, @SuppressWarnings("unused") int flags, @SuppressWarnings("unused") int startId) {
		// Each action is matched by exact string. An unknown action does nothing and still returns
		// START_NOT_STICKY.
		String action = intent.getAction();
		if (action.equals("com.mivorio.dev341420.app412749.AudioCache.action.START")) {
			// Nothing to do; starting the service is enough
		} else if (action.equals("com.mivorio.dev341420.app412749.AudioCache.action.SAVE_CACHE")) {
			String cacheName = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current cache name. If that is empty
			// too, startSave ignores the request.
			if ((cacheName == null || cacheName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				cacheName = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev341420.app412749.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, a save starts only when a change is newer than the start
			// of the last completed save. Without it, the current map is saved unconditionally.
			if (!onlyIfChanged || isChangedSinceSave())
				saveCache(cacheName);
		} else if (action.equals("com.mivorio.dev341420.app412749.AudioCache.action.LOAD_CACHE")) {
			String cacheName = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FILENAME");
			if ((cacheName == null || cacheName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				cacheName = currentFilename;
			// startLoad ignores an empty name or a name that is already loading.
			startLoad(cacheName);
		} else if (action.equals("com.mivorio.dev341420.app412749.AudioCache.action.SET_ITEM")) {
			;
		} else if (action.equals("com.mivorio.dev341420.app412749.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivorio.dev341420.app412749.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY_INTENT");
			// A request for a URI that is already pending counts as started and sends nothing new.
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev341420.app412749.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FROM_URI");
			// The boolean result is dropped here. The outcome arrives later as a DELETED or ERROR
			// broadcast.
			deleteCache(fromUri);
		}

		// The service is not recreated after the system kills it; only a new start intent or a
		// bind brings it back.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(@SuppressWarnings("unused") Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(@SuppressWarnings("unused") Intent intent) {
		return true;
	}

	public static void putCache(String cacheName, AudioCacheMap map) {
		// Null or empty names are ignored. A null map removes the entry, because ConcurrentHashMap
		// rejects null values.
		if (cacheName != null && cacheName.length() > 0) {
			if (caches == null)
				caches = new ConcurrentHashMap<>();
			if (map != null)
				caches.put(cacheName, map);
			else
				caches.remove(cacheName);
		}
	}

	public static AudioCacheMap getCache(String cacheName) {
		// Returns null for a null or empty name and before anything has been stored.
		return cacheName != null && cacheName.length() > 0 && caches != null ? caches.get(cacheName) : null;
	}

	/**
	 * Writes the key "notfound_<name>" as true in the "AudioCacheService" preferences, the same
	 * key that loadIfNotMissing reads. apply writes the value asynchronously.
	 */
	private static void markNotFound(Context context, String cacheName) {
		if (cacheName != null && cacheName.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + cacheName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Starts a merge load of another cache file unless the file was marked missing or is the
	 * current cache. The loader's LOADED result then goes through mergeAndDelete. The filename
	 * must not be null.
	 */
	public final void loadIfNotMissing(final String filename) {
		if (filename.length() > 0) {
			boolean isMarkedNotFound = false;
			if (filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (preferences != null)
					isMarkedNotFound = preferences.getBoolean("notfound_" + filename, false);
			}
			if (!isMarkedNotFound && !filename.equals(currentFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev341420.app412749.extra.FILENAME", filename);
				// MERGE_AND_DELETE comes back on the loader's results and routes them to the merge
				// paths of the loader receiver.
				intent.putExtra("com.mivorio.dev341420.app412749.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * There are three cases. If the current name is empty, the current map is merged into, or
	 * registered as, the named cache. If the current name is set, for example "a" while switching
	 * to "b", then "a" is stored and saved and "b" is taken from the registry or loaded. If there
	 * is no map, only switchCache runs.
	 */
	public final void switchTo(String filename) {
		if (filename.length() > 0) {
			if (cache != null) {
				if (filename.equals(currentFilename))
					// Already on this cache
					return;
				if (currentFilename == null || currentFilename.length() <= 0) {
					// The current cache has no name yet; merge it into the new one
					switchCache(filename, true);
					return;
				}
				// Stash the current cache in the collection of caches and save it
				putCache(currentFilename, cache);
				// The saver runs on its own while this method continues. Map "a" stays registered,
				// so a later switch back to "a" finds it in memory.
				saveCache(currentFilename);
			}
			switchCache(filename, false);
		}
	}

	final void startLoad(String filename) {
		// loadingFilename is set before the loader starts, so a repeat request that arrives during
		// the load is dropped. The result comes back as a loader broadcast.
		if (filename != null && filename.length() > 0) {
			// Only load if the requested file isn't already being loaded
			if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev341420.app412749.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				// The load that was waiting for a save is now running, so it must not be started
				// again when that save ends.
				if (filename.equals(queuedFilename))
					queuedFilename = "";
			}
		}
	}

	/**
	 * When the map is missing, an empty one (with justCreate, the current map) is registered under
	 * the name before the load starts. The LOADED handler calls this method again and takes
	 * whatever map is then registered under that name.
	 */
	private void switchCache(String newFilename, boolean justCreate) {
		// Makes the named cache current. If it isn't in memory yet, a new one is created
		// and loaded asynchronously; otherwise the previous cache is merged into it when asked to.
		AudioCacheMap loadedCache = getCache(newFilename);
		if (loadedCache == null) {
			if (!justCreate || cache == null)
				cache = new AudioCacheMap(defaultCapacity(), deleteListener);
			cache.statusListener = cacheListener;
			putCache(newFilename, cache);
			// The new map stays empty until the loader reports. startLoad does nothing if this
			// name is already loading.
			startLoad(newFilename);
		} else {
			// A map taken from the registry may carry another instance's listeners, or none after
			// onDestroy, so both listeners are pointed back at this service.
			loadedCache.deleteListener = deleteListener;
			loadedCache.statusListener = cacheListener;
			// The merge happens only when justCreate is set. When the registered map is the
			// current map itself, nothing is merged.
			if (justCreate && cache != null) {
				// Merge the previous cache into the one we switch to
				if (loadedCache != cache)
					loadedCache.mergeFrom(cache);
			}
			cache = loadedCache;
		}
		// The name changes only after the map is in place, in both branches.
		currentFilename = newFilename;
	}

	/**
	 * Returns true only when a map other than the current cache is registered under filename. For
	 * example, with current "a" and a merge load of "old", map "old" absorbs the entries of "a",
	 * becomes current, and is registered as "a". The file of "old" is then deleted, the name is
	 * marked not found, and it is dropped from the registry.
	 */
	private boolean mergeAndDelete(String filename) {
		boolean loaded;
		if (filename != null && filename.length() > 0) {
			// The current cache is never merged into itself this way.
			if (filename.equals(currentFilename))
				loaded = false;
			else {
				// Look up the loaded cache in the collection of caches
				AudioCacheMap loadedCache = getCache(filename);
				if (loadedCache != null) {
					loaded = true;
					if (loadedCache != null) {
						loadedCache.deleteListener = deleteListener;
						loadedCache.statusListener = cacheListener;
						if (loadedCache != cache && cache != null)
							loadedCache.mergeFrom(cache);
						// The loaded map becomes current, and the previous map is no longer
						// referenced from here.
						cache = loadedCache;
						// Register the merged cache under the current name
						putCache(currentFilename, cache);
					}
					// getFileStreamPath resolves the name inside the app's files directory. The
					// result of the delete is ignored.
					File file = getFileStreamPath(filename);
					String path = file.getAbsolutePath();
					if (file.exists())
						new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onResult(@SuppressWarnings("unused") boolean result) {
							}
						}).execute(path);
					// After this, loadIfNotMissing skips the name, because its file is being
					// deleted.
					markNotFound(this, filename);
					if (filename != null && filename.length() > 0 && caches != null)
						caches.remove(filename);
				} else
					loaded = false;
			}
		} else
			loaded = false;
		return loaded;
	}

	private void saveCache(String cacheName) {
		// Saves the current map under the given name with no check for changes.
		startSave(cacheName, cache);
	}

	private void saveIfChanged() {
		// Saves under the current name. startSave ignores the request when that name is empty.
		if (isChangedSinceSave()) {
			startSave(currentFilename, cache);
		}
	}

	/**
	 * The parameter shadows the field, so callers choose which map is saved.
	 */
	private void startSave(String cacheName, AudioCacheMap cache) {
		if (cacheName != null && cacheName.length() > 0 && cache != null) {
			// Only save the cache if it isn't already being saved
			if (!cacheName.equals(savingFilename)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The map is registered under the name before the saver starts. The FILENAME extra
				// is the only thing the saver is given.
				putCache(cacheName, cache);
				intent.putExtra("com.mivorio.dev341420.app412749.extra.FILENAME", cacheName);
				savingFilename = cacheName;
				// The SAVED handler copies this value into lastSaveTime, so changes made while the
				// save runs still count as unsaved.
				saveStartTime = System.currentTimeMillis();
				// ContextCompat uses startForegroundService on Android 8 and later, and
				// startService on earlier versions.
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	public final void setItemState(String fromUri, int progress, CacheItem.CacheState status) {
		// These setters do nothing once onDestroy has cleared the map. Status changes made through
		// them reach cacheListener.
		if (cache != null)
			cache.setItemState(fromUri, progress, status);
	}

	public final void setProgress(String fromUri, int progress) {
		if (cache != null)
			cache.setProgress(fromUri, progress);
	}

	public final void setStatus(String fromUri, CacheItem.CacheState newStatus) {
		if (cache != null)
			cache.setStatus(fromUri, newStatus);
	}

	@SuppressWarnings("unused")
	public final void setPinned(String fromUri, boolean pinned) {
		if (cache != null)
			cache.setPinned(fromUri, pinned);
	}

	/**
	 * Returns true when caching is enabled and the item is recorded as downloaded, even if the
	 * file delete fails later. If the file is already gone, the item is reset to READY and
	 * unpinned with no broadcast. If the path is empty, nothing changes but the result is still
	 * true.
	 */
	public final boolean deleteCache(final String fromUri) {
		final boolean result;
		if (cache != null && fromUri != null && fromUri.length() > 0 && CachePolicy.isCacheEnabled()) {
			if (cache.isDownloaded(fromUri)) {
				final String path = cache.getItemPath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					// FileDeleter reports through the callback. Success unpins the item, resets it
					// to READY and broadcasts DELETED; failure broadcasts an ERROR that names the
					// path.
					if (file.exists())
						new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onResult(boolean deleted) {
								if (deleted) {
									cache.setPinned(fromUri, false);
									cache.setStatus(fromUri, CacheItem.CacheState.READY);
									broadcastDeleted(fromUri, path);
								} else
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}).execute(path);
					else {
						cache.setPinned(fromUri, false);
						cache.setStatus(fromUri, CacheItem.CacheState.READY);
					}
				}
				result = true;
			} else
				result = false;
		} else
			result = false;
		return result;
	}

	public final boolean download(String fromUri) {
		// Same as startDownload with no overwrite, no autoplay and no autoplay intent.
		return startDownload(fromUri, false, false, null);
	}

	public final void cancelDownload(String fromUri) {
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			CacheItem.CacheState status = cache.getStatus(fromUri);
			// Only queued or running downloads are cancelled. The downloader's CANCELLED broadcast
			// later sets the status and releases the foreground count.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev341420.app412749.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev341420.app412749.extra.TIMESTAMP", System.currentTimeMillis());
				// Sending the current name lets the CANCELLED result be matched to this cache.
				intent.putExtra("com.mivorio.dev341420.app412749.extra.AUDIO_CACHE_FILENAME", currentFilename);
				startService(intent);
			}
		}
	}

	/**
	 * Returns true when the URI is already pending, when the file is already on disk, or when the
	 * request is handed to the downloader. Returns false when there is no map, the URI is empty,
	 * or caching is disabled and no file is present. For example, a recorded download whose file
	 * was removed falls through to a fresh download.
	 */
	public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean started;
		if (isPending(fromUri))
			// If we're already processing this request we don't need to accept another request
			started = true;
		else {
			started = false;
			if (cache != null && fromUri != null && fromUri.length() > 0) {
				boolean allow = true;
				if (!overwrite && cache.isDownloaded(fromUri)) {
					// As long as we're not replacing an existing item, if the download has already been
					// completed and it actually exists in storage, then we're done
					String itemPath = cache.getItemPath(fromUri);
					// The record alone is not enough, because the file may have been deleted
					// outside this service.
					if (new File(itemPath).exists()) {
						cache.setStatus(fromUri, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fromUri, itemPath);
						allow = false;
						started = true;
					}
				}
				if (allow && CachePolicy.isCacheEnabled()) {
					// Setting QUEUED fires cacheListener, so clients see the status before the
					// downloader starts.
					cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
					File cacheDirectory = new File(cache.getCacheDirectory());
					// The result of mkdirs is ignored, because the directory may already exist.
					cacheDirectory.mkdirs();
					// A new path is assigned even when overwriting, and TO_PATH below is read back
					// from the map.
					String downloadPath = cache.newDownloadPath(fromUri);
					cache.setPath(fromUri, downloadPath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev341420.app412749.extra.TO_PATH", cache.getItemPath(fromUri));
					intent.putExtra("com.mivorio.dev341420.app412749.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", autoplay);
					// The receiver compares this name with the current one to tell results for
					// this cache from results for another.
					intent.putExtra("com.mivorio.dev341420.app412749.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.mivorio.dev341420.app412749.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						intent.putExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY_INTENT", autoplayIntent);
					// The downloader always receives OVERWRITE as false. The overwrite parameter
					// only decides whether the check for an existing file above is skipped.
					intent.putExtra("com.mivorio.dev341420.app412749.extra.OVERWRITE", false);
					ArrayList<String> mimeTypes = new ArrayList<>();
					mimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev341420.app412749.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
					// activeCount is raised only for a download handed to the downloader. It comes
					// back down through decrementActive.
					startForegroundNotification(getNotificationBuilder().setContentText("").build());
					// The foreground notification starts before the downloader service. Each
					// accepted download adds exactly one to activeCount and one pending entry, and
					// the downloader and updater receivers give both back.
					startService(intent);
					addPending(fromUri);
					started = true;
				}
			}
		}
		return started;
	}

	/**
	 * ArraySet ignores duplicates, so a URI reported as downloading several times is still removed
	 * with a single call.
	 */
	private void addPending(String fromUri) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}

	/**
	 * This broadcast and the ones below are local and carry CATEGORY_DEFAULT.
	 */
	private void broadcastAlreadyInCache(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app412749.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent both by deleteCache and by the map's delete listener.
	 */
	@SuppressWarnings("SameParameterValue")
	final void broadcastDeleted(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app412749.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app412749.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app412749.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String cacheName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app412749.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.FILENAME", cacheName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String cacheName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app412749.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.FILENAME", cacheName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app412749.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String fromUri, final String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app412749.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both values are wall-clock millis and start at 0, so a fresh service counts as unchanged.
	 * lastSaveTime is the start of the last save that reported SAVED. For example, with a change
	 * at 1200, a save started at 1000 and SAVED at 1500, the change still counts as unsaved.
	 */
	private boolean isChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Returns the part after the last slash, for example "/a/b/song.mp3" gives "song.mp3". A
	 * backslash is looked for only when there is no forward slash, and null gives an empty string.
	 */
	private static String fileNameOf(String path) {
		int p;
		if (path == null)
			path = "";
		else
			if ((p = path.lastIndexOf('/')) >= 0)
				path = path.substring(p+1);
			else
			if ((p = path.lastIndexOf('\\')) >= 0)
				path = path.substring(p+1);
		return path;
	}

	final boolean isPending(String fromUri) {
		// A null URI or an emptied set both count as not pending.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * The builder is built once and reused. Each caller sets the content text or progress on this
	 * shared builder before building a notification.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
							.setContentTitle(getString(R.string.status_downloading))
							.setCategory(NotificationCompat.CATEGORY_SERVICE)
							.setSmallIcon(android.R.drawable.stat_sys_download)
							.setTicker("")
							.setOnlyAlertOnce(true)
							.setOngoing(true)
							.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * The set is reset to null when it empties, and isPending treats null as empty.
	 */
	private void removePending(String fromUri) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(fromUri);
			if (pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * Results from the loader service. Those flagged MERGE_AND_DELETE come from loadIfNotMissing,
	 * the rest from startLoad.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app412749.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loadedName = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FILENAME");
				if (loadedName != null && loadedName.length() > 0) {
					// A cache loaded for merging is merged into the current one and its file deleted
					if (intent.getBooleanExtra("com.mivorio.dev341420.app412749.extra.MERGE_AND_DELETE", false)) {
						// The change is stamped and LOADED is broadcast only when a merge really
						// took place. Otherwise nothing is reported.
						if (mergeAndDelete(loadedName)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loadedName);
						}
					} else
					// Otherwise only the current cache is taken over
					if (loadedName.equals(currentFilename)) {
						// A load for a name that is no longer current is ignored. switchCache then
						// merges the in-memory map into the map now registered under that name.
						switchCache(loadedName, true);
						if (loadedName.equals(queuedFilename))
							queuedFilename = "";
						// The load counts as a change, so the next saveIfChanged writes the merged
						// result.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(loadedName);
						// The in-flight marker is cleared only after the map has been taken over.
						loadingFilename = "";
					}
				}
			} else
			if ("com.mivorio.dev341420.app412749.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FILENAME");
				// A cancel is reported only for the load in flight, so a stale result for an older
				// request is ignored.
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else
			if ("com.mivorio.dev341420.app412749.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FILENAME");
				// A missing file that was to be merged is remembered so it isn't tried again
				if (intent.getBooleanExtra("com.mivorio.dev341420.app412749.extra.MERGE_AND_DELETE", false)) {
					// No broadcast is sent for a missing merge file.
					markNotFound(AudioCacheService.this, filename);
				} else {
					// For an ordinary load, a missing file is reported as a generic ERROR, and
					// only when it belongs to the load in flight.
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else
			if ("com.mivorio.dev341420.app412749.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String loadedName = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FILENAME");
				// Errors from merge loads are dropped without a broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev341420.app412749.extra.MERGE_AND_DELETE", false)) {
					if (loadedName != null && loadedName.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Results from the saver service. Each of the three clears savingFilename and then starts any
	 * queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app412749.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String savedName = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FILENAME");
				// Only the most recently started save is tracked. If saves of "a" and then "b"
				// start before either ends, the SAVED for "a" is ignored and lastSaveTime stays
				// unchanged.
				if (savedName != null && savedName.equals(savingFilename)) {
					// The save's start is what isChangedSinceSave compares against: a change made
					// while the save ran may be missing from the file.
					lastSaveTime = saveStartTime;
					broadcastSaved(savedName);
					savingFilename = "";
					// The queued load starts only after the save has ended, whether it succeeded,
					// was cancelled or failed.
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else
			if ("com.mivorio.dev341420.app412749.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String cancelledName = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FILENAME");
				if (cancelledName != null && cancelledName.equals(savingFilename)) {
					broadcastCancelled(cancelledName);
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			} else
			if ("com.mivorio.dev341420.app412749.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FILENAME");
				// A failed save leaves lastSaveTime as it was, so the changes still count as
				// unsaved.
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (queuedFilename != null && queuedFilename.length() > 0) {
						startLoad(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	void broadcastSaved(String cacheName) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev341420.app412749.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev341420.app412749.extra.FILENAME", cacheName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Attached to each map this service adopts. Every status change stamps lastChangeTime,
	 * broadcasts the enum name as STATUS and forwards to statusListener when one is set.
	 */
	private CacheHandle.StatusListener cacheListener = new CacheHandle.StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheState newStatus) {
			lastChangeTime = System.currentTimeMillis();

			// Broadcast message
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev341420.app412749.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev341420.app412749.extra.STATUS", newStatus.name());
			intent.putExtra("com.mivorio.dev341420.app412749.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(fromUri, newStatus);
		}

	};
	/**
	 * Results from the downloader service. Each action is applied when the result was started for
	 * the current cache, or when the current map holds the URI anyway.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String fromUri;
			String path;
			String filename;
			String action = intent.getAction();
			boolean expected;
			// Is this message intended for the current cache?
			String activeFile = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.AUDIO_CACHE_FILENAME");
			// For example, a download started while "a" was current and finished after a switch to
			// "b" is not expected. It updates map "b" only if "b" has the URI, and it is also
			// forwarded to the updater for "a".
			expected = activeFile != null && activeFile.equals(currentFilename);
			if ("com.mivorio.dev341420.app412749.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (expected || cache.hasItem(fromUri))) {
					path = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.TO_PATH");
					cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					// A download reported by the downloader becomes pending even if this instance
					// did not start it.
					addPending(fromUri);
					broadcastDownloading(fromUri, path);
				}
			} else
			if ("com.mivorio.dev341420.app412749.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (expected || cache.hasItem(fromUri)) {
						path = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.TO_PATH");
						// Completed downloads are pinned, and deleteCache unpins them.
						cache.setPinned(fromUri, true);
						cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", false)) {
							PendingIntent startPlayback = intent.getParcelableExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY_INTENT");
							if (startPlayback != null) {
								try {
									startPlayback.send();
								} catch (PendingIntent.CanceledException e) {
									// NOP
								}
							}
						}
						// This is computed before removePending, which changes what isPending
						// returns. Once the URI has been removed here, the updater's later SAVED
						// for it no longer lowers activeCount.
						boolean countdown = expected || isPending(fromUri);
						removePending(fromUri);
						// Send BROADCAST_DOWNLOADED broadcast
						broadcastDownloaded(fromUri, path);
						if (countdown)
							decrementActive();
					}
					// A download for another cache is recorded in that cache's file
					if (!expected) {
						// When the current map lacks the URI, the URI stays pending, and the
						// updater's SAVED lowers the count instead.
						path = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.TO_PATH");
						requestSetDownloaded(activeFile, fromUri, path, intent);
					}
				}
			} else
			if ("com.mivorio.dev341420.app412749.FileDownloader.broadcast.PROGRESS".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (expected || cache.hasItem(fromUri))) {
					// The progress extra goes into progressBytes and the total goes into
					// totalBytes. setProgress takes max first, so 1,000,000 of 5,000,000 bytes
					// draws 20%. Values above Integer.MAX_VALUE wrap when cast to int.
					long progressBytes = intent.getLongExtra("com.mivorio.dev341420.app412749.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev341420.app412749.extra.TOTAL_BYTES", 0);
					path = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.TO_PATH");
					if (path != null)
						filename = fileNameOf(path);
					else
						filename = "";
					// The same notification id is used, so progress replaces the foreground
					// notification instead of adding another.
					Notification notification = getNotificationBuilder().setContentText(filename)
									.setProgress((int) totalBytes, (int) progressBytes, false)
									.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else
			if ("com.mivorio.dev341420.app412749.FileDownloader.broadcast.CANCELLED".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (expected || cache.hasItem(fromUri)) {
						cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
						// The count is lowered once, and only for downloads this cache started or
						// is still tracking as pending.
						if (expected || isPending(fromUri)) {
							removePending(fromUri);
							decrementActive();
						}
					}
				}
			} else
			if ("com.mivorio.dev341420.app412749.FileDownloader.broadcast.ERROR".equals(action)) {
				fromUri = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (expected || cache.hasItem(fromUri)) {
						// The item is marked ERROR before the error is broadcast, so listeners see
						// the status first.
						cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
						// The error message text is forwarded under ERROR_MESSAGE, the address under FILE.
						String errorMessage = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev341420.app412749.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev341420.app412749.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.mivorio.dev341420.app412749.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else
							broadcastError();
						// Same release rule as for CANCELLED.
						if (expected || isPending(fromUri)) {
							removePending(fromUri);
							decrementActive();
						}
					}
				}
			}
		}
	}

	/**
	 * Does nothing unless the cache name, key and path are all non-empty.
	 */
	private void requestSetDownloaded(String filename, String key, String path, Intent options) {
		if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
			Intent intent = new Intent("com.mivorio.dev341420.app412749.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
			// All extras of the downloader's intent are copied first, including AUTOPLAY and
			// AUTOPLAY_INTENT, so the three explicit values below override any copies.
			if (options != null)
				intent.putExtras(options.getExtras());
			intent.putExtra("com.mivorio.dev341420.app412749.extra.AUDIO_CACHE_FILENAME", filename);
			intent.putExtra("com.mivorio.dev341420.app412749.extra.KEY", key);
			intent.putExtra("com.mivorio.dev341420.app412749.extra.PATH", path);
			// Started as a foreground service, like the saver.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Results from the updater service, keyed by the source URI under KEY.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev341420.app412749.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.PATH");
					if (intent.getBooleanExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY", false)) {
						PendingIntent startPlayback = intent.getParcelableExtra("com.mivorio.dev341420.app412749.extra.AUTOPLAY_INTENT");
						if (startPlayback != null) {
							try {
								startPlayback.send();
							} catch (PendingIntent.CanceledException e) {
								// NOP
							}
						}
					}
					// DOWNLOADED is broadcast in both cases, but activeCount is lowered only when
					// the URI is still pending, so each download is counted down once.
					if (isPending(key)) {
						removePending(key);
						broadcastDownloaded(key, path);
						decrementActive();
					} else
						broadcastDownloaded(key, path);
				}
			} else
			if ("com.mivorio.dev341420.app412749.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.KEY");
				// Cancelled and failed updates only release the count for URIs that are still
				// pending, and send no broadcast.
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(key);
					decrementActive();
				}
			} else
			if ("com.mivorio.dev341420.app412749.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.mivorio.dev341420.app412749.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					removePending(key);
					decrementActive();
				}
			}
		}
	}
}
