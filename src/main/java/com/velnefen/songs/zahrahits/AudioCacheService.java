/*
 * Runs an Android service that keeps one active AudioCacheMap of audio items, keyed by source URL
 * and tied to the cache file named by currentFileName. Downloads, cache saves, cache loads and
 * per-item updates are handed to the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services by intent. Their results come back as local broadcasts, handled by
 * four inner receivers that are registered in onCreate and unregistered in onDestroy. A started
 * download raises activeDownloads and adds its URL to pendingUrls; a finished, cancelled or failed
 * one removes it, and at zero the cache is saved if changed and the foreground notification is
 * dropped. Each state change is re-broadcast to clients under AudioCache actions.
 */
package com.velnefen.songs.zahrahits;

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

public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Static registry from cache file name to its map. It stays null until registerCacheMap first
	 * stores an entry, and getCacheMap answers null while it is null.
	 */
	private static Map<String,AudioCacheMap> cacheMaps = null;

	/**
	 * One id serves both the foreground notification and the progress updates, so each progress
	 * notify replaces the foreground notification instead of adding a second one.
	 */
	private static final int NOTIFICATION_ID = R.id.audio_download_notification;
	/**
	 * Capacity given to every AudioCacheMap this service builds; getCacheSize returns it
	 * unchanged.
	 */
	static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Count of downloads this service put in the foreground. startForegroundNotification raises
     * it, and the receivers lower it with a clamp at zero. Reaching zero triggers a
     * save-if-changed and stopForeground.
     */
    private int activeDownloads;

    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the active map belongs to, empty until switchCache sets it.
     * Downloader broadcasts are matched against it. SAVE_CACHE and LOAD_CACHE fall back to it when
     * no name is given, and saveIfChanged saves under it.
     */
    String currentFileName = "";
    /**
     * Active map. The constructor creates one, switchCache and the merge path of the loader
     * receiver replace it, and onDestroy sets it to null, after which every accessor below returns
     * its default.
     */
    AudioCacheMap cacheMap;

    /**
     * URLs with a download in flight. It is null rather than empty when there are none: every
     * removal resets it to null once it is empty, and isDownloading treats null as "no downloads".
     */
    private Set<String> pendingUrls;
    /**
     * Cache file name with a save in flight. startSaver refuses a second save of the same name
     * until a SAVED, CANCELLED or ERROR broadcast from the saver resets it to "".
     */
    private String savingFileName;
    /**
     * Cache file name with a load in flight. loadCache skips a repeat load of this name until a
     * loader result resets it to "".
     */
    private String loadingFileName;
    /**
     * Name waiting to be loaded once the current save ends. The saver receiver loads it on any
     * saver outcome, and loadCache clears it when it loads that same name.
     */
    private String queuedFileName = "";

    /**
     * Stamped when an item status changes or a load is applied. It is compared with lastSaveTime
     * to decide whether a save is needed.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED, so a cancelled or failed save leaves changes
     * counted as unsaved.
     */
    private long lastSaveTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional second receiver of status changes, called after the STATUS_CHANGE broadcast; while
     * it is null, only the broadcast goes out.
     */
    private AudioCacheApi.StatusListener clientListener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    static int getCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Counts one more active download before promoting the service. Repeated calls reuse
     * NOTIFICATION_ID, so they update a single notification rather than stacking new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Takes the text after the last '/', or after the last '\\' only when there is no '/'. For
     * example, "a/b\\c.mp3" gives "b\\c.mp3", "c:\\x\\y.mp3" gives "y.mp3", and a null path gives
     * "".
     */
    private static String getFileName(String path) {
    	String fileName = "";

    	if (path != null) {
	    	fileName = path;
	    	int index = fileName.lastIndexOf('/');
	    	if (index < 0) {
	    		index = fileName.lastIndexOf('\\');
	    	}
	    	if (index >= 0) {
	    		fileName = fileName.substring(index + 1);
	    	}
    	}

    	return fileName;
    }

    /**
     * Creates the set on first use. Because ArraySet keeps one copy of each element, a URL added
     * by download() and again by a DOWNLOADING broadcast is stored once.
     */
    private void addPendingUrl(String url) {
    	if (pendingUrls == null) {
    		pendingUrls = new ArraySet<String>();
    	}
    	pendingUrls.add(url);
    }

	/**
	 * Returns null for a null or empty key, for an unregistered key, and before any registration;
	 * switchCache treats that null as "no map loaded for this name yet".
	 */
	public static AudioCacheMap getCacheMap(String key) {
		AudioCacheMap result = null;
		if ((key != null) && (key.length() > 0) && (cacheMaps != null)) {
			result = cacheMaps.get(key);
		}
		return result;
	}

	/**
	 * Ignores a null or empty key. A null value removes the key's entry instead of storing it.
	 */
	public static void registerCacheMap(String key, AudioCacheMap value) {
		if ((key != null) && (key.length() > 0)) {
			if (cacheMaps == null) {
				// Concurrent since the map is shared with other services
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (value != null) {
					cacheMaps.put(key, value);
				} else {
					cacheMaps.remove(key);
				}
			}
		}
	}

	/**
	 * Sets the flag "notfound_" plus fileName to true in this service's private preferences; null
	 * or empty names are skipped. apply() updates the in-memory preferences at once and writes to
	 * disk in the background.
	 */
	private static void markNotFound(Context context, String fileName) {
		if ((fileName != null) && (fileName.length() > 0)) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null) {
					spe.putBoolean("notfound_" + fileName, true);
					spe.apply();
				}
			}
		}
	}

    /**
     * Builds the builder once and reuses it, so progress updates only change text and progress.
     * "audio_cache" is the channel id created in onCreate on Android O and later. setOnlyAlertOnce
     * keeps repeated updates silent, and setOngoing stops the user from swiping the notification
     * away.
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
	 * Skips a null or empty name, a null map, and a name that is already saving. Only the name
	 * travels in the intent; the map is registered under that name first, so getCacheMap can reach
	 * it by that name. The saver is started as a foreground service.
	 */
	private void startSaver(String fileName, AudioCacheMap cacheMap) {
		if ((fileName != null) && (fileName.length() > 0) && (cacheMap != null)) {
			if (!fileName.equals(savingFileName)) {
				Intent saveIntent = new Intent(this, AudioCacheSaver.class);
				AudioCacheService.registerCacheMap(fileName, cacheMap);
				saveIntent.putExtra("com.velnefen.songs.zahrahits.extra.FILENAME", fileName);
				savingFileName = fileName;
				ContextCompat.startForegroundService(this, saveIntent);
			}
		}
	}

    /**
     * Installed as the status listener of every map this service adopts. It stamps lastChangeTime
     * so saveIfChanged sees a pending change, broadcasts the status name with the key as
     * STATUS_CHANGE, and then forwards the change to clientListener if one is set.
     */
    private AudioCacheApi.StatusListener statusBroadcastListener =
    		new AudioCacheApi.StatusListener() {
				@Override
				public final void onStatusChanged(String key, CacheItem.Status status) {
					lastChangeTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.velnefen.songs.zahrahits.AudioCache.broadcast.STATUS_CHANGE");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.STATUS", status.name());
				    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.FILE", key);
				    broadcastManager.sendBroadcast(broadcastIntent);
					if (clientListener != null) {
						clientListener.onStatusChanged(key, status);
					}
				}
    		};

    /**
     * Given to each map this service builds or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast whose message is the unable_to_delete_file
     * string formatted with the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener =
    		new AudioCacheMap.DeleteResultListener() {
    			@Override
				public final void onDeleteResult(String key, String path, boolean success) {
    				if (success) {
    					broadcastDeleted(key, path);
    				} else {
    					broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    				}
				}
    		};

	/**
	 * Creates a map here so cacheMap is non-null before onCreate runs. The broadcasting status
	 * listener is attached later, in onCreate.
	 */
	public AudioCacheService() {
		super();
		cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
	}

	/**
	 * Saves the active map under the given name even if nothing changed. The ONLY_IF_CHANGED check
	 * is made by onStartCommand before it calls this.
	 */
	final void saveCache(String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * Starts AudioCacheLoader for the name unless that name is already loading. loadingFileName
	 * stays set until the loader receiver clears it on a non-merge LOADED for the current file, on
	 * CANCELLED, or on a non-merge FILE_NOT_FOUND or ERROR.
	 */
	final void loadCache(String fileName) {
		if ((fileName != null) && (fileName.length() > 0)) {
			if (!fileName.equals(loadingFileName)) {
				Intent loadIntent = new Intent(this, AudioCacheLoader.class);
				loadIntent.putExtra("com.velnefen.songs.zahrahits.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(loadIntent);
				if (fileName.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * When no map is registered under the name, a fresh empty map becomes active, is registered,
	 * and a load is started to fill it. Otherwise the registered map is adopted with this
	 * service's listeners, and if mergeOldCache is set the previous active map is merged into it
	 * first. The loader receiver calls this with true when a load for currentFileName arrives.
	 */
	final void switchCache(String fileName, boolean mergeOldCache) {
		AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(fileName);

		if (newCacheMap == null) {
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
			cacheMap.statusListener = statusBroadcastListener;
			AudioCacheService.registerCacheMap(fileName, cacheMap);
			loadCache(fileName);
		} else {
			newCacheMap.deleteListener = deleteListener;
			newCacheMap.statusListener = statusBroadcastListener;
			if (mergeOldCache) {
				// The identity check avoids merging a map into itself when the registered map is
				// already the active one.
				if ((cacheMap != null) && (newCacheMap != cacheMap)) {
					newCacheMap.merge(cacheMap);
				}
			}
			cacheMap = newCacheMap;
		}

		// currentFileName changes only after the map is in place, so downloader broadcasts tagged
		// with the new name are matched against the new map.
		currentFileName = fileName;
	}

	/**
	 * Returns true when the URL is already pending, when it is already cached on disk and
	 * overwriting is off, or when a download was started. It returns false for no active map, a
	 * null or empty URL, or no network. Example: a URL the map marks as downloaded whose file
	 * still exists yields READY, an ALREADY_IN_CACHE broadcast and true, with no download.
	 */
	public final boolean download(String sourceUrl, boolean overwriteTarget, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;

		// A pending URL returns true at once without a second intent, so activeDownloads is not
		// raised twice for the same URL.
		if (!isDownloading(sourceUrl)) {
			if ((cacheMap == null) || (sourceUrl == null) || (sourceUrl.length() <= 0)) {
		
				// Do nothing
	
			} else {
				boolean previouslyCached = false;
				// Cached reuse needs both the map's downloaded flag and an existing file. A
				// flagged item whose file is gone falls through and is downloaded again.
				if (!overwriteTarget) {
					if (cacheMap.isDownloaded(sourceUrl)) {
						String targetPath = cacheMap.getPath(sourceUrl);
						if (new File(targetPath).exists()) {
							cacheMap.setStatus(sourceUrl, CacheItem.Status.READY);
							broadcastAlreadyInCache(sourceUrl, targetPath);
							previouslyCached = true;
							result = true;
						}
					}
				}
	
				if (!previouslyCached) {
					// When offline, the method returns false and leaves the map, the counter and
					// the notification untouched.
					if (!NetworkUtil.isConnected()) {
						// Not connected to the internet
					} else {
						// The item becomes QUEUED before a path exists. The directory is then
						// created, createFileName picks a target that setFileName stores, and
						// getPath reads it back for TO_PATH.
						cacheMap.setStatus(sourceUrl,
								CacheItem.Status.QUEUED);
						(new File(cacheMap.getDirectory())).mkdirs();
						String targetPath = cacheMap.createFileName(sourceUrl);
						cacheMap.setFileName(sourceUrl, targetPath);
						// Cache dir exists, so fetch the audio file
						Intent intent = new Intent(this, FileDownloader.class);
						intent.putExtra("com.velnefen.songs.zahrahits.extra.FROM_URI", sourceUrl);
						intent.putExtra("com.velnefen.songs.zahrahits.extra.TO_PATH", cacheMap.getPath(sourceUrl));
						intent.putExtra("com.velnefen.songs.zahrahits.extra.ACCEPT_HEADER", "audio/*");
						intent.putExtra("com.velnefen.songs.zahrahits.extra.AUTOPLAY", autoplay);
						// Tags the download with the cache file that requested it. The receivers
						// compare this tag with currentFileName, so a download that finishes after
						// a cache switch is told apart from downloads for the new cache.
						intent.putExtra("com.velnefen.songs.zahrahits.extra.AUDIO_CACHE_FILENAME", currentFileName);
						intent.putExtra("com.velnefen.songs.zahrahits.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							intent.putExtra("com.velnefen.songs.zahrahits.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						intent.putExtra("com.velnefen.songs.zahrahits.extra.OVERWRITE", false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
						unacceptableMimeTypes.add("text/html");
						intent.putStringArrayListExtra("com.velnefen.songs.zahrahits.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
						// Only a started download enters the foreground and increments activeDownloads.
						startForegroundNotification(getNotificationBuilder().setContentText("").build());
						// The downloader is started only after the service is in the foreground
						// with the count raised, so its result broadcasts always find a count to
						// lower.
						startService(intent);
						// Marking the URL pending makes repeat download() calls return early, and
						// lets the result receivers know this download should lower
						// activeDownloads.
						addPendingUrl(sourceUrl);
						result = true;
					}
				}
			}			
		} else {
			result = true; // Already queued up for download
		}

        return result;
    }

    /**
     * Handles the five downloader actions. Each branch acts on the active map only when the
     * broadcast's cache file name equals currentFileName or the map already holds the URL, so
     * broadcasts for other caches leave the active map untouched.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		final String audioCacheFileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.AUDIO_CACHE_FILENAME");
    		// False when the broadcast has no cache file name, which leaves the map's own
    		// membership test as the only way to accept it.
    		final boolean audioCacheFileNameMatches =
    				(audioCacheFileName != null) && (audioCacheFileName.equals(currentFileName));

    		if ("com.velnefen.songs.zahrahits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
    			String sourceUrl = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FROM_URI");

    			// Besides setting DOWNLOADING, it adds the URL to pendingUrls, so isDownloading
    			// reports true for it from here on and duplicate download() calls return early.
    			if ((sourceUrl != null) && (sourceUrl.length() > 0) && (audioCacheFileNameMatches || cacheMap.contains(sourceUrl))) {
					String targetPath = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.TO_PATH");
    				cacheMap.setStatus(sourceUrl, CacheItem.Status.DOWNLOADING);
            		addPendingUrl(sourceUrl);
            		broadcastDownloadStarted(sourceUrl, targetPath);
				}
			}

    		if ("com.velnefen.songs.zahrahits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String sourceUrl = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FROM_URI");

				if ((sourceUrl != null) && (sourceUrl.length() > 0)) {
					if (audioCacheFileNameMatches || cacheMap.contains(sourceUrl)) {
						String targetPath = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.TO_PATH");
						// The downloaded flag is set before the status change, so the
						// STATUS_CHANGE broadcast and the lastChangeTime stamp come after the item
						// already counts as cached.
						cacheMap.setDownloaded(sourceUrl, true);
						cacheMap.setStatus(sourceUrl, CacheItem.Status.DOWNLOADED);
						// Fires the PendingIntent that download() passed along through the
						// downloader intent; a cancelled PendingIntent is ignored.
						if (intent.getBooleanExtra("com.velnefen.songs.zahrahits.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.velnefen.songs.zahrahits.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Do nothing
								}
							}
						}
						// Computed before the URL leaves pendingUrls, because isDownloading would
						// be false afterwards and the counter would never drop. Only current-cache
						// or pending downloads lower activeDownloads.
						boolean newDownload = audioCacheFileNameMatches || isDownloading(sourceUrl);
						if (pendingUrls != null) {
							pendingUrls.remove(sourceUrl);
							if (pendingUrls.isEmpty()) {
								pendingUrls = null;
							}
						}
						broadcastDownloaded(sourceUrl, targetPath);
						if (newDownload) {
							activeDownloads -= 1;
							// Clamping at zero keeps stray results from driving the count
							// negative. The save is requested before stopForeground(true) removes
							// the notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download tagged with another cache file, or with no tag, is handed to
					// AudioCacheUpdater with all of its original extras plus the cache name, KEY
					// and PATH, so that cache records it. This runs even when the active map also
					// holds the URL, and it is skipped when any of the three values is empty.
					if (!audioCacheFileNameMatches) {
						// Save that this audio file has been downloaded to the appropriate audio cache
						String downloadedPath = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.TO_PATH");

						if ((audioCacheFileName != null) && (!audioCacheFileName.isEmpty()) &&
								(sourceUrl != null) && (!sourceUrl.isEmpty()) &&
								(downloadedPath != null) && (!downloadedPath.isEmpty())) {
							Intent updaterIntent =
									new Intent("com.velnefen.songs.zahrahits.AudioCacheUpdater.action.SET_DOWNLOADED",
											   null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra(
									"com.velnefen.songs.zahrahits.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
							updaterIntent.putExtra("com.velnefen.songs.zahrahits.extra.KEY", sourceUrl);
							updaterIntent.putExtra("com.velnefen.songs.zahrahits.extra.PATH", downloadedPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
    		} else {
				// Updates the shared notification with the file name from the target path and a
				// determinate bar. Missing byte extras default to 0. Example: 1,000,000 of
				// 4,000,000 bytes shows a quarter-full bar; the longs are cast to int for
				// setProgress.
				if ("com.velnefen.songs.zahrahits.FileDownloader.broadcast.PROGRESS".equals(action)) {
					String sourceUrl = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FROM_URI");

					if ((sourceUrl != null) && (sourceUrl.length() > 0) && (audioCacheFileNameMatches || cacheMap.contains(sourceUrl))) {
						long progressBytes = intent.getLongExtra("com.velnefen.songs.zahrahits.extra.PROGRESS_BYTES", 0l);
						long totalBytes = intent.getLongExtra("com.velnefen.songs.zahrahits.extra.TOTAL_BYTES", 0l);
						String targetPath = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.TO_PATH");
						String fileName = getFileName(targetPath);
			            Notification notification = getNotificationBuilder().setContentText(fileName)
			                                                                .setProgress((int)totalBytes, (int)progressBytes, false)
			                                                                .build();

			            // Same id as the foreground notification, so this replaces it in place.
			            notificationManager.notify(NOTIFICATION_ID, notification);
					}
				} else {
					// The status always becomes CANCELLED for an accepted URL, but only
					// current-cache or pending downloads are removed from pendingUrls and lower
					// the counter.
					if ("com.velnefen.songs.zahrahits.FileDownloader.broadcast.CANCELLED".equals(action)) {
						String sourceUrl = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FROM_URI");

						if ((sourceUrl != null) && (sourceUrl.length() > 0) && (audioCacheFileNameMatches || cacheMap.contains(sourceUrl))) {
							cacheMap.setStatus(sourceUrl, CacheItem.Status.CANCELLED);
							if (audioCacheFileNameMatches || isDownloading(sourceUrl)) {
								if (pendingUrls != null) {
									pendingUrls.remove(sourceUrl);
									if (pendingUrls.isEmpty()) {
										pendingUrls = null;
									}
								}
								activeDownloads -= 1;
								if (activeDownloads <= 0) {
									activeDownloads = 0;
									saveIfChanged();
									stopForeground(true);
								}
							}
						}
					} else {
						// A non-empty ERROR_MESSAGE is sent in the FILE extra by
						// broadcastError(String); otherwise FILE is sent empty. Counter handling
						// matches CANCELLED.
						if ("com.velnefen.songs.zahrahits.FileDownloader.broadcast.ERROR".equals(action)) {
							String sourceUrl = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FROM_URI");

							if ((sourceUrl != null) && (sourceUrl.length() > 0) && (audioCacheFileNameMatches || cacheMap.contains(sourceUrl))) {
								cacheMap.setStatus(sourceUrl, CacheItem.Status.ERROR);
								String errorMessage =
										intent.getStringExtra("com.velnefen.songs.zahrahits.extra.ERROR_MESSAGE");
								if ((errorMessage != null) && (errorMessage.length() > 0)) {
									broadcastError(errorMessage);
								} else {
									broadcastError();
								}
								if (audioCacheFileNameMatches || isDownloading(sourceUrl)) {
									if (pendingUrls != null) {
										pendingUrls.remove(sourceUrl);
										if (pendingUrls.isEmpty()) {
											pendingUrls = null;
										}
									}
									activeDownloads -= 1;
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
    		}
    	}
    }

    /**
     * Acts only on results whose FILENAME equals savingFileName, so results from older saves are
     * ignored. Every accepted outcome clears savingFileName so the next save can start, and starts
     * any queued load. Only SAVED updates lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		if ("com.velnefen.songs.zahrahits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
    			String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILENAME");

    			if ((fileName != null) && (fileName.equals(savingFileName))) {
    				// Changes stamped after this moment make hasUnsavedChanges true again and
    				// trigger the next saveIfChanged.
    				lastSaveTime = System.currentTimeMillis();

    				broadcastSaved(fileName);
    				savingFileName = "";
    				if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
    					loadCache(queuedFileName);
    					queuedFileName = "";
    				}
    			}
    		} else {
    			if ("com.velnefen.songs.zahrahits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
	    			String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILENAME");

	    			if ((fileName != null) && (fileName.equals(savingFileName))) {
						broadcastCancelled(fileName);
	    				savingFileName = "";
	        			if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
	        				loadCache(queuedFileName);
	        				queuedFileName = "";
	        			}
	    			}
	    		} else {
	    			if ("com.velnefen.songs.zahrahits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
		    			String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILENAME");

		    			if ((fileName != null) && (fileName.equals(savingFileName))) {
		    				broadcastError();
		    				savingFileName = "";
		        			if ((queuedFileName != null) && (queuedFileName.length() > 0)) {
		            			loadCache(queuedFileName);
		        				queuedFileName = "";
		        			}
		    			}
		    		}
	    		}
	    	}
    	}
    }

    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE. In merge mode another cache
     * file's map is folded into the active cache and the file is removed. Otherwise a finished
     * load of currentFileName becomes the active map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		final String action = intent.getAction();
    		if ("com.velnefen.songs.zahrahits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
    			String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILENAME");

    			if ((fileName != null) && (fileName.length() > 0)) {
	    			// Merge mode, for a name other than currentFileName with a registered map. The
	    			// active map is merged into that map, which becomes active and is registered
	    			// under currentFileName. The source file is then deleted in the background,
	    			// marked not found, and dropped from the registry. Example: current "a",
	    			// merged "b" leaves b's map serving as "a" and "notfound_b" set.
	    			if (intent.getBooleanExtra("com.velnefen.songs.zahrahits.extra.MERGE_AND_DELETE", false)) {
	    				boolean found = false;

		    			if ((fileName.length() > 0) && !fileName.equals(currentFileName)) {
							AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(fileName);
							if (newCacheMap != null) {
								found = true;
								if (newCacheMap != null) {
									newCacheMap.deleteListener = deleteListener;
									newCacheMap.statusListener = statusBroadcastListener;
									if ((newCacheMap != cacheMap) && (cacheMap != null)) {
										newCacheMap.merge(cacheMap);
									}
									cacheMap = newCacheMap;
									AudioCacheService.registerCacheMap(currentFileName, cacheMap);
								}

								// getFileStreamPath resolves the name inside the app's private
								// files directory. The delete callback ignores its result.
								File file = AudioCacheService.this.getFileStreamPath(fileName);
								final String filePath = file.getAbsolutePath();
								if (file.exists()) {
									// Delete the merged cache file asynchronously
									new FileDeleter(new FileDeleter.FileDeleteCallback() {
										@Override
										public final void onDeleteFinished(boolean success) {
										}
									}).execute(filePath);
								}

								markNotFound(AudioCacheService.this, fileName);
								if (fileName.length() > 0) {
									if (cacheMaps != null) {
										cacheMaps.remove(fileName);
									}
								}
							}
		    			}

		    			// Only a merge that actually happened stamps a change, so the combined map
		    			// is written by the next saveIfChanged, and LOADED is broadcast.
		    			if (found) {
		    				lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
		    			}

	    			} else {
		    			// A non-merge LOADED is applied only for currentFileName. switchCache then
		    			// adopts the registered map and merges the previous active map into it.
		    			if (fileName.equals(currentFileName)) {
		    				switchCache(fileName, true);
		    				if (fileName.equals(queuedFileName)) {
		    					queuedFileName = "";
		    				}
		    				lastChangeTime = System.currentTimeMillis();
		    				broadcastLoaded(fileName);
		    				loadingFileName = "";
		    			}
	    			}
    			}
    		} else {
	    		// Clears loadingFileName and tells clients only when the cancelled load is the one
	    		// in flight.
	    		if ("com.velnefen.songs.zahrahits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
	    			String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILENAME");

	    			if ((fileName != null) && (fileName.equals(loadingFileName))) {
						broadcastCancelled(fileName);
	    				loadingFileName = "";
	    			}
	    		} else {
		    		if ("com.velnefen.songs.zahrahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
		    			String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILENAME");

		    			// For a merge source, a missing file is only recorded in preferences; no
		    			// error is broadcast and loadingFileName is left as it is.
		    			if (intent.getBooleanExtra("com.velnefen.songs.zahrahits.extra.MERGE_AND_DELETE", false)) {
		    				markNotFound(AudioCacheService.this, fileName);
		    			} else {
			    			if ((fileName != null) && (fileName.equals(loadingFileName))) {
								broadcastError();
			    				loadingFileName = "";
			    			}
		    			}
		    		} else {
			    		if ("com.velnefen.songs.zahrahits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
			    			String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILENAME");

			    			// Loader errors in merge mode are dropped without a broadcast; only
			    			// errors for the load in flight are reported.
			    			if (!intent.getBooleanExtra("com.velnefen.songs.zahrahits.extra.MERGE_AND_DELETE", false)) {
				    			if ((fileName != null) && (fileName.equals(loadingFileName))) {
									broadcastError();
				    				loadingFileName = "";
				    			}
			    			}
			    		}
		    		}
	    		}
    		}
    	}
    }

    /**
     * Handles results from AudioCacheUpdater, which is started for downloads tagged with another
     * cache file. When the key is still pending, each outcome removes it from pendingUrls and
     * lowers the counter with the same clamp-and-save step as the downloader receiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.velnefen.songs.zahrahits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.KEY");

                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.PATH");

                    // Autoplay comes from the extras that were copied from the original downloader
                    // broadcast into the updater intent.
                    if (intent.getBooleanExtra("com.velnefen.songs.zahrahits.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.velnefen.songs.zahrahits.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }

                    if (isDownloading(key)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still yields a DOWNLOADED broadcast for
                        // clients, but the counter is left alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else {
                // CANCELLED and ERROR here only do the pending bookkeeping; no client broadcast is
                // sent.
                if ("com.velnefen.songs.zahrahits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                    String key = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.KEY");
                    if ((key != null) && (key.length() > 0)) {
                        if (isDownloading(key)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(key);
                                if (pendingUrls.isEmpty()) {
                                    pendingUrls = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                } else {
                    if ("com.velnefen.songs.zahrahits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                        String key = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.KEY");
                        if ((key != null) && (key.length() > 0)) {
                            if (isDownloading(key)) {
                                if (pendingUrls != null) {
                                    pendingUrls.remove(key);
                                    if (pendingUrls.isEmpty()) {
                                        pendingUrls = null;
                                    }
                                }
                                activeDownloads -= 1;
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
        }
    }

	/**
	 * Each broadcast helper sends through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers in this process whose filters include that category get it.
	 */
	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.velnefen.songs.zahrahits.AudioCache.broadcast.SAVED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.FILENAME", fileName);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String fileName) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.velnefen.songs.zahrahits.AudioCache.broadcast.LOADED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.FILENAME", fileName);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastCancelled(String fileName) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.velnefen.songs.zahrahits.AudioCache.broadcast.CANCELLED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.FILENAME", fileName);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloadStarted(String url, String targetPath) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.velnefen.songs.zahrahits.AudioCache.broadcast.DOWNLOADING");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.FROM_URI", url);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.TO_PATH", targetPath);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastAlreadyInCache(String url, String targetPath) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.velnefen.songs.zahrahits.AudioCache.broadcast.ALREADY_IN_CACHE");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.FROM_URI", url);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.TO_PATH", targetPath);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends ERROR with an empty FILE extra. The overload below puts the message text in FILE, and
	 * broadcastErrorMessage puts the message in ERROR_MESSAGE and the key in FILE, so clients must
	 * read the extra matching the sender.
	 */
	final void broadcastError() {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.velnefen.songs.zahrahits.AudioCache.broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.FILE", "");
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String message) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.velnefen.songs.zahrahits.AudioCache.broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.FILE", message);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(String url, String targetPath) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.velnefen.songs.zahrahits.AudioCache.broadcast.DOWNLOADED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.FROM_URI", url);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.TO_PATH", targetPath);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(String url, String targetPath) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.velnefen.songs.zahrahits.AudioCache.broadcast.DELETED");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.FROM_URI", url);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.TO_PATH", targetPath);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	final void broadcastErrorMessage(String url, String message) {
		Intent broadcastIntent = new Intent();
	    broadcastIntent.setAction("com.velnefen.songs.zahrahits.AudioCache.broadcast.ERROR");
	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.ERROR_MESSAGE", message);
	    broadcastIntent.putExtra("com.velnefen.songs.zahrahits.extra.FILE", url);
	    broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * True only for a non-null URL currently in pendingUrls; a null set means no downloads.
	 */
	final boolean isDownloading(String sourceUrl) {
		return ((pendingUrls != null) && (sourceUrl != null) && pendingUrls.contains(sourceUrl));
	}

	/**
	 * Queues a plain download: existing cached files are reused, there is no autoplay, and no
	 * PendingIntent is passed.
	 */
	@Override
	public final boolean queueDownload(String sourceUrl) {
		return download(sourceUrl, false, false, null);
	}

	/**
	 * Strictly greater, so equal timestamps count as saved.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Saves under currentFileName. startSaver ignores an empty name, so nothing is saved before a
	 * cache is chosen, or while a save of that name is still running.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Requires network and an item flagged as downloaded. It returns true once deletion is
	 * accepted, before the background deleter finishes, and the outcome is reported later by a
	 * DELETED or ERROR broadcast. An already missing file is unflagged at once with no broadcast;
	 * an empty path returns true with nothing changed.
	 */
	@Override
	public final boolean deleteItem(final String key) {
		boolean result = false;
		if ((cacheMap != null) && (key != null) && (key.length() > 0) &&
				NetworkUtil.isConnected() && cacheMap.isDownloaded(key)) {
			result = true;

			final String path = cacheMap.getPath(key);

			if ((path != null) && (path.length() > 0)) {
				File file = new File(path);
				if (file.exists()) {
					new FileDeleter(new FileDeleter.FileDeleteCallback() {
						@Override
						public final void onDeleteFinished(boolean success) {
							if (success) {
								cacheMap.setDownloaded(key, false);
								cacheMap.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
							} else {
								broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					cacheMap.setDownloaded(key, false);
					cacheMap.setStatus(key, CacheItem.Status.READY);
				}
			}
		}
		return result;
	}

	@Override
	public final CacheItem getItem(String key) {
		// Falls back to CacheItem.empty() only when there is no active map, for example after
		// onDestroy; otherwise it returns whatever the map gives for the key.
		CacheItem item = CacheItem.empty();

		if (cacheMap != null) {
			item = cacheMap.get(key);
		}

		return item;
	}

	@Override
	public final String getItemPath(String key) {
		// "" when there is no active map; otherwise the map's path for the key.
		String result = "";

		if (cacheMap != null) {
			result = cacheMap.getPath(key);
		}

		return result;
	}

	public final boolean isCached(String key) {
		boolean isCached = false;

		if (cacheMap != null) {
			isCached = cacheMap.isDownloaded(key);
		}

		return isCached;
	}

	public final boolean hasItem(String key) {
		boolean hasItem = false;

		if (cacheMap != null) {
			hasItem = cacheMap.contains(key);
		}

		return hasItem;
	}

	public final void setItemState(String key, int itemProgress, CacheItem.Status itemState) {
		if (cacheMap != null) {
			cacheMap.setState(key, itemProgress, itemState);
		}
	}

	public final void setItemStatus(String key, CacheItem.Status itemState) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, itemState);
		}
	}

	public final void setItemProgress(String key, int itemProgress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, itemProgress);
		}
	}

	/**
	 * Pinning is stored as the map's downloaded flag, so a pinned key is treated as cached by
	 * isCached, download() and deleteItem.
	 */
	public final void setItemPinned(String key, boolean isPinned) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(key, isPinned);
		}
	}

	/**
	 * The map's directory is the same one download() creates with mkdirs before fetching.
	 */
	public final String getCachePath() {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getDirectory();
		}
		return result;
	}

	@Override
	public final String getItemFileName(String key) {
		String result = "";
		if (cacheMap != null) {
			result = cacheMap.getFileName(key);
		}
		return result;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder that wraps this service instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Needed on Android O and later, because the builder posts to "audio_cache". The channel
		// uses low importance, hides content on the lock screen, and has no badge, lights or
		// vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			// Replace a missing or placeholder cache map
			cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
		}
		// Attaches the broadcasting listener to whichever map is active, so status changes from
		// here on reach clients and mark unsaved changes.
		cacheMap.statusListener = statusBroadcastListener;

		// Register to receive messages from FileDownloader service
		if (downloaderReceiver == null) {
			// Lists the five downloader actions FileDownloaderReceiver handles; the category must
			// match the CATEGORY_DEFAULT added by the senders.
			IntentFilter broadcastFilter =
					new IntentFilter("com.velnefen.songs.zahrahits.FileDownloader.broadcast.DOWNLOADED");
			broadcastFilter.addAction("com.velnefen.songs.zahrahits.FileDownloader.broadcast.DOWNLOADING");
			broadcastFilter.addAction("com.velnefen.songs.zahrahits.FileDownloader.broadcast.PROGRESS");
			broadcastFilter.addAction("com.velnefen.songs.zahrahits.FileDownloader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.velnefen.songs.zahrahits.FileDownloader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
			}
		}

		// Register to receive messages from AudioCacheSaver service
		if (saverReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter("com.velnefen.songs.zahrahits.AudioCacheSaver.broadcast.SAVED");
			broadcastFilter.addAction("com.velnefen.songs.zahrahits.AudioCacheSaver.broadcast.CANCELLED");
			broadcastFilter.addAction("com.velnefen.songs.zahrahits.AudioCacheSaver.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
			    broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
			    // Resets the in-flight save name, so no stale value blocks startSaver.
			    savingFileName = "";
			}
		}

		// Register to receive messages from AudioCacheLoader service
		if (loaderReceiver == null) {
			IntentFilter broadcastFilter =
					new IntentFilter("com.velnefen.songs.zahrahits.AudioCacheLoader.broadcast.LOADED");
			broadcastFilter.addAction("com.velnefen.songs.zahrahits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			broadcastFilter.addAction("com.velnefen.songs.zahrahits.AudioCacheLoader.broadcast.CANCELLED");
			broadcastFilter.addAction("com.velnefen.songs.zahrahits.AudioCacheLoader.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
			    broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
			    // Resets the in-flight load name, so no stale value blocks loadCache.
			    loadingFileName = "";
			}
		}

        // Register to receive messages from AudioCacheUpdater service
        if (updaterReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.velnefen.songs.zahrahits.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.velnefen.songs.zahrahits.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.velnefen.songs.zahrahits.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }

	}

	/**
	 * Unregisters all four receivers and clears the in-flight names before the final
	 * saveIfChanged. Because savingFileName is cleared first, that save is not skipped as already
	 * running.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
		    broadcastManager.unregisterReceiver(loaderReceiver);
		    loaderReceiver = null;
		    loadingFileName = "";
		}
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

		saveIfChanged();

		// Detaches the listeners because the map may stay in the static registry after this
		// service is gone.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Dispatches the START, SAVE_CACHE, LOAD_CACHE, SET_ITEM, DOWNLOAD and DELETE actions; any
	 * other action does nothing. SAVE_CACHE and LOAD_CACHE use currentFileName when FILENAME is
	 * missing or empty. For SET_ITEM, CacheItem.Status.valueOf needs the STATUS extra to be an
	 * exact constant name.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();

		if (action.equals("com.velnefen.songs.zahrahits.AudioCache.action.START")) {
			// Nothing to do
		} else {
			if (action.equals("com.velnefen.songs.zahrahits.AudioCache.action.SAVE_CACHE")) {
				String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILENAME");
				if (((fileName == null) || (fileName.length() == 0)) &&
						(currentFileName != null) && (currentFileName.length() > 0)) {
					fileName = currentFileName;
				}
				if (intent.getBooleanExtra("com.velnefen.songs.zahrahits.extra.ONLY_IF_CHANGED", false)) {
					if (hasUnsavedChanges()) {
						saveCache(fileName);
					}
				} else {
					saveCache(fileName);
				}
			} else {
				if (action.equals("com.velnefen.songs.zahrahits.AudioCache.action.LOAD_CACHE")) {
					String fileName = intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILENAME");
					if (((fileName == null) || (fileName.length() == 0)) &&
							(currentFileName != null) && (currentFileName.length() > 0)) {
						fileName = currentFileName;
					}
					loadCache(fileName);
				} else {
					if (action.equals("com.velnefen.songs.zahrahits.AudioCache.action.SET_ITEM")) {
						setItemStatus(intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FILE"),
								CacheItem.Status.valueOf(intent.getStringExtra("com.velnefen.songs.zahrahits.extra.STATUS")));
					} else {
						if (action.equals("com.velnefen.songs.zahrahits.AudioCache.action.DOWNLOAD")) {
							download(intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FROM_URI"),
										intent.getBooleanExtra("com.velnefen.songs.zahrahits.extra.OVERWRITE", false),
										intent.getBooleanExtra("com.velnefen.songs.zahrahits.extra.AUTOPLAY", false),
									intent.getParcelableExtra("com.velnefen.songs.zahrahits.extra.AUTOPLAY_INTENT"));
						} else {
							if (action.equals("com.velnefen.songs.zahrahits.AudioCache.action.DELETE")) {
								deleteItem(intent.getStringExtra("com.velnefen.songs.zahrahits.extra.FROM_URI"));
							}
						}
					}
				}
			}
		}

		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
}
