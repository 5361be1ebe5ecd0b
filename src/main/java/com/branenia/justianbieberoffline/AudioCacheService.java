/*
 * Keeps an in-memory audio cache map and runs downloads, cache saves and cache loads by starting
 * separate worker services with intents. It listens on local broadcasts for the workers' replies,
 * updates item status, and re-broadcasts its own AudioCache events. startDownload marks an item
 * QUEUED, starts FileDownloader, enters the foreground and counts the job in activeDownloads and
 * pendingUrls. FileDownloaderReceiver and AudioCacheUpdaterReceiver settle each job; when the
 * count falls to zero, a changed cache is saved and the notification is removed. savingFilename
 * and loadingFilename drop duplicate requests. The static cacheMaps registry lets code holding
 * only a filename reach a map. onCreate must run before the other methods, because it sets
 * broadcaster and the status listener.
 */
package com.branenia.justianbieberoffline;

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
 * A bound and started service implementing CacheControl; every public cache query delegates to the
 * current cacheMap and falls back to an empty value when that is null, as it is after onDestroy.
 */
@SuppressWarnings("Convert2Lambda")
public class AudioCacheService extends Service implements CacheControl {
	/**
	 * Registry of maps keyed by cache filename, created lazily on the first non-empty
	 * registration; until then getCacheMap returns null for every name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Capacity given to every AudioCacheMap this service constructs.
	 */
	static int cacheCapacity() { return 1024; }
	/**
	 * Cache file name the current cacheMap belongs to. It serves as the fallback name for
	 * SAVE_CACHE and LOAD_CACHE, and it is stamped into download intents so that replies can be
	 * matched to this cache.
	 */
	String currentFilename = "";
	/**
	 * Name of the load in flight. It is set to empty in onCreate and after a reply, so a second
	 * request for the same name is ignored while the first runs.
	 */
	private String loadingFilename;
	/**
	 * Name of the save in flight; saver replies are honoured only when their FILENAME equals it.
	 */
	private String savingFilename;
	/**
	 * Cache file to load once the running save ends; empty means none is waiting.
	 */
	private String pendingFilename = "";
	/**
	 * Millisecond time of the last status change or load; compared with lastSaveTime to decide
	 * whether a save is needed.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * In-flight download jobs. It goes up once per startForegroundNotification and down once per
	 * settled job, and it is clamped at zero; reaching zero triggers the save and stopForeground.
	 */
	private int activeDownloads;
	LocalBroadcastManager broadcaster;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * URLs with a download in flight, created lazily and set back to null when emptied, so every
	 * check treats null as an empty set.
	 */
	private Set<String> pendingUrls;
	/**
	 * Optional outer listener that cacheStatusListener forwards each status change to when it is
	 * non-null.
	 */
	private CacheControl.StatusCallback statusListener;
	/**
	 * Reports the result of an eviction: a DELETED broadcast on success, or an ERROR broadcast
	 * carrying the path on failure.
	 */
	private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener() {
		@Override
		public final void onEvicted(String filename, String path, boolean success) {
			if (success) broadcastDeleted(filename, path);
			else broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Declared after evictionListener so that the field is already set when it is passed here. Its
	 * status listener is attached only in onCreate.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(cacheCapacity(), evictionListener);
	/**
	 * Every status change stamps lastChangeTime, which makes hasChangedSinceSave true, and sends
	 * STATUS_CHANGE with the enum name and the item key.
	 */
	private CacheControl.StatusCallback cacheStatusListener = new CacheControl.StatusCallback() {
		@Override
		public final void onStatusChanged(final String filename, final CacheItem.Status status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.branenia.justianbieberoffline.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.branenia.justianbieberoffline.extra.STATUS", status.name());
			intent.putExtra("com.branenia.justianbieberoffline.extra.FILE", filename);
			broadcaster.sendBroadcast(intent);
			if (statusListener != null) statusListener.onStatusChanged(filename, status);
		}
	};

	/**
	 * Each call counts one more active download. Reusing the same notification id replaces the
	 * existing foreground notification instead of adding another.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Null or empty names are ignored. A null map removes the entry, so passing null unregisters a
	 * cache.
	 */
	public static void registerCacheMap(final String filename, final AudioCacheMap audioCacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (audioCacheMap != null) {
				cacheMaps.put(filename, audioCacheMap);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	/**
	 * Persists a "notfound_<filename>" flag in this service's private preferences; apply writes
	 * asynchronously.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map before starting AudioCacheSaver, so it can be found under that filename,
	 * and records savingFilename so the SAVED reply can be matched. It is skipped when the same
	 * file is already being saved.
	 */
	private void startSaver(final String filename, final AudioCacheMap audioCacheMap) {
		if (filename != null && filename.length() > 0 && audioCacheMap != null && !filename.equals(savingFilename)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(filename, audioCacheMap);
			intent.putExtra("com.branenia.justianbieberoffline.extra.FILENAME", filename);
			savingFilename = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Returns null for a null or empty name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCacheMap(final String filename) {
		return ((filename != null ? filename.length() : 0) <= 0 || cacheMaps == null ? null : cacheMaps.get(filename));
	}

	/**
	 * Saves under currentFilename only when a change is newer than the last completed save.
	 */
	private void saveCurrentCache() {
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Saves the current map under the given name whether or not it has changed.
	 */
	final void save(final String filename) {
		startSaver(filename, cacheMap);
	}

	private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.branenia.justianbieberoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.branenia.justianbieberoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.branenia.justianbieberoffline.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * lastSaveTime moves only when a SAVED reply arrives, so this stays true while a save runs.
	 * For example, a change at 5000 and a save at 4000 give true; a save completed at 6000 gives
	 * false.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Built lazily on channel "audio_cache", which must match the channel created in onCreate.
	 * Progress updates reuse and mutate this one builder.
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
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	final void broadcastDownloaded(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.branenia.justianbieberoffline.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.branenia.justianbieberoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.branenia.justianbieberoffline.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Creates the set on first use, because pendingUrls is nulled whenever it empties.
	 */
	private void addPendingUrl(final String fromUri) {
		if (pendingUrls == null) pendingUrls = new ArraySet<>();
		pendingUrls.add(fromUri);
	}

	/**
	 * Also used by evictionListener, so DELETED covers both user deletes and evictions.
	 */
	final void broadcastDeleted(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.branenia.justianbieberoffline.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.branenia.justianbieberoffline.extra.FROM_URI", fromUri);
		intent.putExtra("com.branenia.justianbieberoffline.extra.TO_PATH", toPath);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * With no registered map for filename, this creates, registers and selects a fresh empty map,
	 * then asks the loader to fill it. Otherwise it reattaches this service's listeners to the
	 * registered map, merges the old current map into it when merge is set and the two maps
	 * differ, and makes it current.
	 */
	final void selectCache(final String filename, final boolean merge) {
		AudioCacheMap audioCacheMap = getCacheMap(filename);
		if (audioCacheMap == null) {
			audioCacheMap = cacheMap = new AudioCacheMap(cacheCapacity(), evictionListener);
			cacheMap.statusListener = cacheStatusListener;
			registerCacheMap(filename, cacheMap);
			loadCacheFile(filename);
		} else {
			audioCacheMap.evictionListener = evictionListener;
			audioCacheMap.statusListener = cacheStatusListener;
			// merge foreground cache into current/switch cache
			if (merge && cacheMap != null && audioCacheMap != cacheMap) {
				audioCacheMap.mergeFrom(cacheMap);
			}
			cacheMap = audioCacheMap;
		}
		currentFilename = filename;
	}

	/**
	 * Each item setter below is a no-op when no map is current.
	 */
	public final void setItemSize(final String cacheItemKey, final int size) {
		if (cacheMap != null) cacheMap.setSize(cacheItemKey, size);
	}

	public final void setItemStatusAt(final String cacheItemKey, final int timestampSeconds, final CacheItem.Status status) {
		if (cacheMap != null) cacheMap.setStatusAt(cacheItemKey, timestampSeconds, status);
	}

	public final void setItemStatus(final String cacheItemKey, final CacheItem.Status status) {
		if (cacheMap != null) cacheMap.setStatus(cacheItemKey, status);
	}

	/**
	 * Returns true when the URL is already pending, already cached with its file on disk, or newly
	 * started. Returns false for a null or empty URL, no current map, or no network. For example,
	 * a cached URL whose file was removed from disk falls through and is downloaded again.
	 */
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent pendingAutoplayIntent) {
		if (isPending(fromUri)) {
			// already downloading
			return true;
		}
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			String fileName;
			File toFile;
			// overwrite skips the existing-file shortcut and always re-downloads.
			if (!overwrite && cacheMap.isCached(fromUri)) {
				String toPath = cacheMap.getPath(fromUri);
				toFile = new File(toPath);
				if (toFile.exists()) {
					// Status changed for already existing file
					cacheMap.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
			// Without network, the item's status is left unchanged and false is returned.
			if (NetworkChecker.isAvailable()) {
				// Set download status
				cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
				// Ensure enclosing cache folder exists
				//noinspection ResultOfMethodCallIgnored
				new File(cacheMap.getDirectory()).mkdirs();
				// The file name is recorded on the item first, so that getPath below returns the
				// new destination.
				fileName = cacheMap.createFileName(fromUri);
				cacheMap.setFileName(fromUri, fileName);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.branenia.justianbieberoffline.extra.FROM_URI", fromUri);
				intent.putExtra("com.branenia.justianbieberoffline.extra.TO_PATH", cacheMap.getPath(fromUri));
				intent.putExtra("com.branenia.justianbieberoffline.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.branenia.justianbieberoffline.extra.AUTOPLAY", autoplay);
				// Lets the downloader receiver compute fromCurrent even after the current cache
				// has been switched.
				intent.putExtra("com.branenia.justianbieberoffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
				intent.putExtra("com.branenia.justianbieberoffline.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingAutoplayIntent != null) intent.putExtra("com.branenia.justianbieberoffline.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
				intent.putExtra("com.branenia.justianbieberoffline.extra.OVERWRITE", false);
				// A reply of type text/html is refused, so an HTML page reached by a redirect is
				// not stored as audio.
				ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
				// disallow redirects to HTML pages rather than file payloads
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra("com.branenia.justianbieberoffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				// Enters the foreground and counts the job before the downloader starts, so the
				// counter is already raised when its first reply arrives.
				startForegroundNotification(getNotificationBuilder().setContentText("").build());
				startService(intent);
				// Marks the URL pending, so a repeated call returns at the isPending check above
				// instead of starting a second job.
				addPendingUrl(fromUri);
				return true;
			}
		}
		return false;
	}

	/**
	 * An empty string means no current cache.
	 */
	public final String getCacheDirectory() {
		if (cacheMap != null) return cacheMap.getDirectory();
		return "";
	}

	public final void setItemKept(final String cacheItemKey, final boolean keep) {
		if (cacheMap != null) cacheMap.setKept(cacheItemKey, keep);
	}

	public final boolean download(final String fromUri) {
		return startDownload(fromUri, false, false, null);
	}

	public final boolean deleteItem(final String fromUri) {
		// Returns false without touching anything for a null or empty URL, when there is no
		// current map, or when the URL is not cached.
		if (cacheMap == null || (fromUri != null ? fromUri.length() : 0) <= 0 || !cacheMap.isCached(fromUri)) {
			return false;
		}
		// A cached item with an empty path returns true without any change.
		String toPath = cacheMap.getPath(fromUri);
		if (toPath != null && toPath.length() > 0) {
			File toFile = new File(toPath);
			// The file is removed off the calling thread; status and kept flag change only in the
			// callback, once the result is known.
			if (toFile.exists()) {
				new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
					@Override
					public final void onDeleted(boolean success) {
						if (success) {
							cacheMap.setKept(fromUri, false);
							cacheMap.setStatus(fromUri, CacheItem.Status.READY);
							broadcastDeleted(fromUri, toPath);
						} else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
						}
					}
				}).execute(toPath);
			} else {
				cacheMap.setKept(fromUri, false);
				cacheMap.setStatus(fromUri, CacheItem.Status.READY);
			}
		}
		return true;
	}

	/**
	 * An empty CacheItem stands in when no map is current, so callers never receive null here.
	 */
	public final CacheItem getItem(final String fromUri) {
		if (cacheMap != null) return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}

	public final boolean hasItem(final String fromUri) {
		return cacheMap != null && cacheMap.hasItem(fromUri);
	}

	public final boolean isCached(final String fromUri) {
		return cacheMap != null && cacheMap.isCached(fromUri);
	}

	public final String getItemPath(final String key) {
		if (cacheMap != null) return cacheMap.getPath(key);
		return "";
	}

	public final String getItemName(final String key) {
		if (cacheMap != null) return cacheMap.getName(key);
		return "";
	}

	/**
	 * Ignores a null or empty name, or the name already loading. Otherwise it starts
	 * AudioCacheLoader and clears pendingFilename when that name was waiting.
	 */
	final void loadCacheFile(final String filename) {
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.branenia.justianbieberoffline.extra.FILENAME", filename);
			loadingFilename = filename;
			startService(intent);

			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	final void broadcastLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.branenia.justianbieberoffline.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.branenia.justianbieberoffline.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String filename) {
		Intent intent = new Intent();
		intent.setAction("com.branenia.justianbieberoffline.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.branenia.justianbieberoffline.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Generic error with an empty FILE and no message, used when a worker supplies no text.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.branenia.justianbieberoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.branenia.justianbieberoffline.extra.FILE", "");
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Error tied to one item, carrying a readable message.
	 */
	final void broadcastErrorMessage(final String fromUri, final String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.branenia.justianbieberoffline.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.branenia.justianbieberoffline.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.branenia.justianbieberoffline.extra.FILE", fromUri);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Null-safe for both the set and the URL.
	 */
	final boolean isPending(final String fromUri) {
		return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get the service itself through ServiceBinder.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must run before startDownload, which asks NetworkChecker for connectivity.
		NetworkChecker.setContext(getApplicationContext());
		broadcaster = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channel create in API26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// Replaces a missing map or the shared EMPTY instance, so that listeners are never
		// attached to the shared one.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(cacheCapacity(), evictionListener);
		cacheMap.statusListener = cacheStatusListener;

		// Each receiver is registered only once, guarded by its field, and is unregistered in
		// onDestroy.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.branenia.justianbieberoffline.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.branenia.justianbieberoffline.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.branenia.justianbieberoffline.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.branenia.justianbieberoffline.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.branenia.justianbieberoffline.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			broadcaster.registerReceiver(downloaderReceiver, intentFilter);
		}

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.branenia.justianbieberoffline.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.branenia.justianbieberoffline.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.branenia.justianbieberoffline.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			broadcaster.registerReceiver(saverReceiver, intentFilter);
			// Resets the saving and loading guards so that a new instance starts with nothing in
			// flight.
			savingFilename = "";
		}

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			broadcaster.registerReceiver(loaderReceiver, intentFilter);
			loadingFilename = "";
		}

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.branenia.justianbieberoffline.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.branenia.justianbieberoffline.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.branenia.justianbieberoffline.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			broadcaster.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are removed first, so no worker reply arrives while the map is being torn
		// down.
		if (downloaderReceiver != null) {
			broadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			broadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			broadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must come before cacheMap is nulled, because startSaver needs the map. Nothing is saved
		// when there are no changes or currentFilename is empty.
		saveCurrentCache();
		// Detaches the listeners so the map no longer calls back into the destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.evictionListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		// Dispatches on the intent action; START and SET_ITEM are accepted but change nothing.
		if (action.equals("com.branenia.justianbieberoffline.AudioCache.action.START")) {
		} else if (action.equals("com.branenia.justianbieberoffline.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME");
			// An empty or missing FILENAME falls back to the current cache name.
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			// With ONLY_IF_CHANGED set, the save happens only when hasChangedSinceSave is true;
			// without it, the save is unconditional.
			if (!intent.getBooleanExtra("com.branenia.justianbieberoffline.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
				save(filename);
			}
		} else if (action.equals("com.branenia.justianbieberoffline.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
				filename = currentFilename;
			}
			loadCacheFile(filename);
		} else if (action.equals("com.branenia.justianbieberoffline.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.branenia.justianbieberoffline.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.branenia.justianbieberoffline.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.branenia.justianbieberoffline.extra.AUTOPLAY", false);
			final PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.branenia.justianbieberoffline.extra.AUTOPLAY_INTENT");

			startDownload(
					url,
					overwrite,
					autoplay,
					pendingAutoplayIntent
			);
		} else if (action.equals("com.branenia.justianbieberoffline.AudioCache.action.DELETE")) {
			deleteItem(intent.getStringExtra("com.branenia.justianbieberoffline.extra.FROM_URI"));
		}
		// The system does not recreate the service after a kill to redeliver these commands.
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later binds call onRebind instead of onBind.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Handles replies from AudioCacheUpdater, which records downloads made for a cache other than
	 * the current one. On SAVED it fires autoplay, settles the pending job and announces
	 * DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.branenia.justianbieberoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.branenia.justianbieberoffline.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.branenia.justianbieberoffline.extra.PATH");
					if (intent.getBooleanExtra("com.branenia.justianbieberoffline.extra.AUTOPLAY", false)) {
						PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.branenia.justianbieberoffline.extra.AUTOPLAY_INTENT");
						if (pendingAutoplayIntent != null) try {
							pendingAutoplayIntent.send();
						} catch (PendingIntent.CanceledException ignored) {
						}
					}
					// Only a pending key lowers the job count; a non-pending key is only
					// announced.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(key, path);
						// The last job out clamps the count, saves the changed cache and removes
						// the foreground notification.
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.branenia.justianbieberoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.branenia.justianbieberoffline.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			} else if ("com.branenia.justianbieberoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.branenia.justianbieberoffline.extra.KEY");
				if (key != null && key.length() > 0 && isPending(key)) {
					if (pendingUrls != null) {
						pendingUrls.remove(key);
						if (pendingUrls.isEmpty()) pendingUrls = null;
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader replies. Items are touched only when the download was started for the
	 * current cache or the current map already holds the URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String cacheName = intent.getStringExtra("com.branenia.justianbieberoffline.extra.AUDIO_CACHE_FILENAME");
			// True when the reply names the cache that is current now; false when the current
			// cache has changed since the download started.
			final boolean fromCurrent = cacheName != null && cacheName.equals(currentFilename);
			if ("com.branenia.justianbieberoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fromCurrent || cacheMap.hasItem(fromUri))) {
					final String toPath = intent.getStringExtra("com.branenia.justianbieberoffline.extra.TO_PATH");
					// indicates the download stream connected, and downloading now
					cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					// Marks the URL pending again, since a download started for another cache may
					// not be in this set yet.
					addPendingUrl(fromUri);
					Intent msgIntent = new Intent();
					msgIntent.setAction("com.branenia.justianbieberoffline.AudioCache.broadcast.DOWNLOADING");
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra("com.branenia.justianbieberoffline.extra.FROM_URI", fromUri);
					msgIntent.putExtra("com.branenia.justianbieberoffline.extra.TO_PATH", toPath);
					broadcaster.sendBroadcast(msgIntent);
				}
			}
			if ("com.branenia.justianbieberoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromCurrent || cacheMap.hasItem(fromUri)) {
						final String toPath = intent.getStringExtra("com.branenia.justianbieberoffline.extra.TO_PATH");
						cacheMap.setKept(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						if (intent.getBooleanExtra("com.branenia.justianbieberoffline.extra.AUTOPLAY", false)) {
							final PendingIntent pendingAutoplayIntent = intent.getParcelableExtra("com.branenia.justianbieberoffline.extra.AUTOPLAY_INTENT");
							if (pendingAutoplayIntent != null) try {
								pendingAutoplayIntent.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}

						// Computed before the URL is removed, because removal makes isPending
						// false.
						boolean shouldDecrement = fromCurrent || isPending(fromUri);
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(fromUri, toPath);
						// Decrements only for jobs this cache is tracking, so a download from
						// another cache does not end this service's foreground state early.
						if (shouldDecrement && --activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
					// A download started for another cache is handed to AudioCacheUpdater with all
					// of its extras plus KEY and PATH; the updater's reply comes back through
					// AudioCacheUpdaterReceiver.
					if (!fromCurrent) {
						String toPath = intent.getStringExtra("com.branenia.justianbieberoffline.extra.TO_PATH");
						if (cacheName != null && !cacheName.isEmpty() && fromUri != null && !fromUri.isEmpty()
								&& toPath != null && !toPath.isEmpty()) {
							// record the download in the cache it was started for
							Intent updateIntent = new Intent(
									"com.branenia.justianbieberoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
									null,
									getApplicationContext(),
									AudioCacheUpdater.class
							);
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra("com.branenia.justianbieberoffline.extra.AUDIO_CACHE_FILENAME", cacheName);
							updateIntent.putExtra("com.branenia.justianbieberoffline.extra.KEY", fromUri);
							updateIntent.putExtra("com.branenia.justianbieberoffline.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.branenia.justianbieberoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fromCurrent || cacheMap.hasItem(fromUri))) {
					// PROGRESS_BYTES is the amount done and TOTAL_BYTES the maximum; both default
					// to 0 when absent.
					long total = intent.getLongExtra("com.branenia.justianbieberoffline.extra.PROGRESS_BYTES", 0);
					long max = intent.getLongExtra("com.branenia.justianbieberoffline.extra.TOTAL_BYTES", 0);
					String name = intent.getStringExtra("com.branenia.justianbieberoffline.extra.TO_PATH");
					if (name != null) {
						// Reduces the path to its last segment, trying '/' and then '\\'. For
						// example, "/data/cache/song.mp3" becomes "song.mp3"; a name with neither
						// separator is kept whole.
						int i = name.lastIndexOf('/');
						if (i < 0) i = name.lastIndexOf('\\');
						if (i >= 0) name = name.substring(i + 1);
					} else {
						name = "";
					}
					Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int) max, (int) total, false)
							.build()
					;
					// Uses the foreground notification id, so the progress bar updates that same
					// notification.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("com.branenia.justianbieberoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fromCurrent || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
					// The same settle step as for a finished download, without the DOWNLOADED
					// broadcast.
					if (fromCurrent || isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.branenia.justianbieberoffline.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (fromCurrent || cacheMap.hasItem(fromUri))) {
					cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
					final String errorMessage = intent.getStringExtra("com.branenia.justianbieberoffline.extra.ERROR_MESSAGE");
					// Sends the worker's message when it has one; otherwise sends the generic
					// error.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastErrorMessage(fromUri, errorMessage);
					} else {
						broadcastError();
					}
					if (fromCurrent || isPending(fromUri)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUri);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles AudioCacheSaver replies. A reply whose filename differs from savingFilename is
	 * ignored, and every outcome clears the guard and starts any waiting load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.branenia.justianbieberoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					// Only a successful save advances lastSaveTime; a cancelled or failed save
					// leaves the cache counted as changed.
					lastSaveTime = System.currentTimeMillis();

					Intent msgIntent = new Intent();
					msgIntent.setAction("com.branenia.justianbieberoffline.AudioCache.broadcast.SAVED");
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra("com.branenia.justianbieberoffline.extra.FILENAME", filename);
					broadcaster.sendBroadcast(msgIntent);

					savingFilename = "";

					// load the cache file that was waiting for the save to finish
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCacheFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.branenia.justianbieberoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					savingFilename = "";

					// load the cache file that was waiting for the save to finish
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCacheFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.branenia.justianbieberoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";

					// load the cache file that was waiting for the save to finish
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadCacheFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}

	}

	/**
	 * Handles AudioCacheLoader replies. MERGE_AND_DELETE marks a load whose result is absorbed
	 * into the current cache and whose file is then discarded.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// The loaded map takes in the current map's entries, becomes current, and is
					// registered under currentFilename. The loaded file is then deleted, flagged
					// not found and dropped from the registry, so the contents of both caches live
					// on under the current name.
					if (intent.getBooleanExtra("com.branenia.justianbieberoffline.extra.MERGE_AND_DELETE", false)) {
						boolean success = false;
						// A merge of the current file into itself is refused; success stays false
						// and nothing is broadcast.
						if (!filename.equals(currentFilename)) {
							AudioCacheMap audioCacheMap = getCacheMap(filename);
							if (audioCacheMap != null) {
								audioCacheMap.evictionListener = evictionListener;
								audioCacheMap.statusListener = cacheStatusListener;
								// merge previous current into newly loaded cacheMap
								if (audioCacheMap != cacheMap && cacheMap != null) {
									audioCacheMap.mergeFrom(cacheMap);
								}
								// now set cacheMap to newly loaded
								cacheMap = audioCacheMap;
								// ...and register it under the current foreground cache name
								registerCacheMap(currentFilename, cacheMap);
								// delete the merged cache file
								File oldFile = getFileStreamPath(filename);
								// The file lives in the app's private files directory.
								final String oldPath = oldFile.getAbsolutePath();
								if (oldFile.exists()) {
									new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
										@Override
										public final void onDeleted(boolean success) {
										}
									}).execute(oldPath);
								}
								markNotFound(AudioCacheService.this, filename);
								if (cacheMaps != null) cacheMaps.remove(filename);
								success = true;
							}
						}
						if (success) {
							// Marks the cache as changed, so the merged result is saved later.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A plain load applies only if its file is still the current cache.
						// selectCache finds the loaded map and merges the current map into it; if
						// none is registered, its loadCacheFile call is skipped because
						// loadingFilename still equals filename.
						if (filename.equals(currentFilename)) {
							selectCache(filename, true);
							if (filename.equals(pendingFilename)) {
								pendingFilename = "";
							}
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Cleared only after selectCache, so the loading guard holds during
							// that call.
							loadingFilename = "";
						}
					}
				}
			} else if ("com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			} else if ("com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME");
				// A missing file in a merge is only recorded in preferences; a missing file in a
				// plain load is reported as an error.
				if (intent.getBooleanExtra("com.branenia.justianbieberoffline.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			} else if ("com.branenia.justianbieberoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.branenia.justianbieberoffline.extra.FILENAME");
				// Errors from merge loads are ignored, and loadingFilename is left as it was.
				if (!intent.getBooleanExtra("com.branenia.justianbieberoffline.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}

	}

}
