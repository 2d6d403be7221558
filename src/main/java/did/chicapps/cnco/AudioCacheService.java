/*
 * Keeps the download cache for one active cache file and drives the helper services that load,
 * save, update and download it. Callers go through the AudioCacheManager methods or send intents
 * to onStartCommand; the service changes the current map, starts a helper, and the helper's reply
 * arrives as a local broadcast in one of four inner receivers. Those receivers update the map and
 * send AudioCache broadcasts for the UI. A static filename-to-map registry passes maps to and from
 * the saver and loader. Running loads and saves are tracked by filename, downloads by a
 * pending-URI set, and a count keeps the service in the foreground while any download runs.
 */
package did.chicapps.cnco;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works as both a started and a bound service. onBind hands out a ServiceBinder around this
 * instance, and onUnbind returns true, so Android calls onRebind when clients bind again.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	
	// ========================================================================
	// Constants
	
	private final static int DEFAULT_CACHE_MAP_SIZE = 1024;
	
	// ========================================================================
	// Member variables
	
	android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so maps put here outlive any one service instance and can be read by name through
	 * getCacheMap. It is created on the first put. ConcurrentHashMap rejects null keys and values,
	 * which is why putCacheMap skips empty names and turns a null map into a remove.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Source URIs of downloads this service is waiting on. The set is null whenever it is empty,
	 * so isPending and removePendingDownload must check for null first.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * Cache file that currentMap belongs to. It stays empty until openCacheMap runs.
	 * FileDownloaderReceiver compares each download's cache filename tag against it.
	 */
	String currentFilename = "";
	/**
	 * Set when a loader or saver is started and reset to "" when its reply arrives. While a name
	 * is set, a repeat request for the same name is dropped. queuedFilename names a file to load
	 * once the running save ends.
	 */
	private String loadingFilename;
	private String savingFilename;
	private String queuedFilename = "";
	/**
	 * hasUnsavedChanges compares these two times. Activity is stamped on every item status change
	 * and on each load; the save time is stamped when SAVED arrives. For example, activity at 1000
	 * and a save at 900 means there are unsaved changes.
	 */
	private long lastSaveTime;
	private long lastActivityTime;
	/**
	 * Each call to showForegroundNotification holds the foreground once, and each
	 * onDownloadFinished releases one hold. At zero the service saves if needed and leaves the
	 * foreground.
	 */
	private int activeDownloads;
	private AudioCacheManager.ItemStatusListener statusListener;
	
	/**
	 * Shared by every map this service adopts. It turns the result of a map's own file delete into
	 * a DELETED broadcast, or into an ERROR broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public final void onDeleted(final String filename, final String path, final boolean success) {
			if ( success ) {
				AudioCacheService.this.broadcastDeleted(filename, path);
			} else {
				AudioCacheService.this.broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	
	/**
	 * Built when the instance is constructed, before onCreate runs. Its statusListener is attached
	 * in onCreate.
	 */
	AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CACHE_MAP_SIZE, mapListener);
	
	/**
	 * Every item status change stamps lastActivityTime, which makes hasUnsavedChanges true. It
	 * then broadcasts STATUS_CHANGE with the enum name and the item, and finally forwards the
	 * change to the optional external listener.
	 */
	private AudioCacheManager.ItemStatusListener itemListener = new AudioCacheManager.ItemStatusListener() {
		@Override
		public final void onStatusChanged(final String filename, final CacheItem.Status status) {
			AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("did.chicapps.cnco.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("did.chicapps.cnco.extra.STATUS", status.name());
			intent.putExtra("did.chicapps.cnco.extra.FILE", filename);
			AudioCacheService.this.broadcastManager.sendBroadcast(intent);
			if ( AudioCacheService.this.statusListener != null) {
				AudioCacheService.this.statusListener.onStatusChanged(filename, status);
			}
		}
	};
	
	// ========================================================================
	// Helper methods
	
	private void showForegroundNotification(Notification notification) {
		// The count is raised before startForeground, so each call needs exactly one matching
		// onDownloadFinished. Reusing the same notification id replaces the notification already
		// shown instead of adding a second one.
		this.activeDownloads++;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Passes a finished download that belongs to another cache file to AudioCacheUpdater with the
	 * SET_DOWNLOADED action. It does nothing unless all three strings are non-empty. The original
	 * extras are copied first so AUTOPLAY and its PendingIntent travel along. The three keys are
	 * then written over them, and the updater's reply is handled in AudioCacheUpdaterReceiver.
	 */
	private void startUpdater(final String cacheFilename, final String fromUri, final String toPath, final Intent intent) {
        if ( cacheFilename != null && !cacheFilename.isEmpty() &&
        		fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty() ) {
            Intent updaterIntent = new Intent("did.chicapps.cnco.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if ( intent != null ) {
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("did.chicapps.cnco.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("did.chicapps.cnco.extra.KEY", fromUri);
            updaterIntent.putExtra("did.chicapps.cnco.extra.PATH", toPath);
            android.support.v4.content.ContextCompat.startForegroundService(this, updaterIntent);
        }
    }
	
	/**
	 * A null map removes the entry for the filename. A null or empty filename is ignored entirely.
	 */
	public static void putCacheMap(final String filename, final AudioCacheMap cacheMap) {
		if ( filename != null && filename.length() > 0 ) {
			if ( cacheMaps == null ) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if ( cacheMaps != null ) {
				if ( cacheMap != null ) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}
	
	/**
	 * Writes a true flag under "notfound_" plus the filename in the private "AudioCacheService"
	 * preferences. apply() writes to disk asynchronously, and an empty name writes nothing.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if ( filename != null && filename.length() > 0 ) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if ( preferences != null ) {
				SharedPreferences.Editor editor = preferences.edit();
				if ( editor != null ) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * The saver service receives only the filename, so the map is first put into the static
	 * registry under that name. A second request for the file already being saved is ignored until
	 * a SAVED, CANCELLED or ERROR reply clears savingFilename.
	 */
	private void startSaving(final String filename, final AudioCacheMap cacheMap) {
		if ( filename != null && filename.length() > 0 && cacheMap != null ) {
			if ( !filename.equals(this.savingFilename) ) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(filename, cacheMap);
				intent.putExtra("did.chicapps.cnco.extra.FILENAME", filename);
				this.savingFilename = filename;
				android.support.v4.content.ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	
	static int getDefaultCacheSize() {
		return DEFAULT_CACHE_MAP_SIZE;
	}
	
	/**
	 * Returns null for a null or empty name, before the registry exists, and for names with no
	 * entry.
	 */
	public static AudioCacheMap getCacheMap(final String filename) {
		AudioCacheMap cacheMap = null;
		if ( filename != null && filename.length() > 0 && cacheMaps != null ) {
			cacheMap = cacheMaps.get(filename);
		}
		return cacheMap;
	}
	
	/**
	 * Handles loads flagged MERGE_AND_DELETE. The map loaded for another file has merge called on
	 * it with the current map, becomes current, and is registered under currentFilename. Its file
	 * on disk is then deleted in the background, flagged not-found, and removed from the registry.
	 * Returns true only when a map was registered for filename; an empty name or the current name
	 * gives false.
	 */
	private boolean mergeCacheMap(final String filename) {
		AudioCacheMap cacheMap;
		boolean success = false;
		if ( filename != null && filename.length() > 0 && !filename.equals(this.currentFilename) ) {
			cacheMap = AudioCacheService.getCacheMap(filename);
			if ( cacheMap != null ) {
				cacheMap.deleteListener = this.mapListener;
				cacheMap.statusListener = this.itemListener;
				if ( cacheMap != this.currentMap && this.currentMap != null ) {
					cacheMap.merge(this.currentMap);
				}
				this.currentMap = cacheMap;
				// Registering under currentFilename before removing filename is safe here, because
				// the guard above ensures the two names differ.
				putCacheMap(this.currentFilename, this.currentMap);
				// getFileStreamPath resolves the name inside the app's private files directory.
				File cacheFile = this.getFileStreamPath(filename);
				final String path = cacheFile.getAbsolutePath();
				success = true;
				if ( cacheFile.exists() ) {
					// The delete result is not used; the merge already counts as successful.
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onComplete(boolean success) {
						}
					}).execute(path);
				}
				markNotFound(this, filename);
				AudioCacheService.putCacheMap(filename, null);
			}
		}
		return success;
	}
	
	/**
	 * Handles replies from the saver. A reply counts only if its filename matches savingFilename,
	 * so stale replies for an older save are ignored. All three outcomes clear savingFilename and
	 * then start any queued load. Only SAVED stamps lastSaveTime and re-sends the event as an
	 * AudioCache SAVED broadcast.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "did.chicapps.cnco.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
				String filename = intent.getStringExtra("did.chicapps.cnco.extra.FILENAME");
				if ( filename != null && filename.equals(AudioCacheService.this.savingFilename) ) {
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction("did.chicapps.cnco.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("did.chicapps.cnco.extra.FILENAME", filename);
					AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
					// savingFilename is cleared before loadFile runs, so the save slot is free
					// again by the time the queued load starts.
					AudioCacheService.this.savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 ) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ( "did.chicapps.cnco.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("did.chicapps.cnco.extra.FILENAME");
				if ( filename != null && filename.equals(AudioCacheService.this.savingFilename) ) {
					broadcastCancelled(filename);
					AudioCacheService.this.savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 ) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			} else if ( "did.chicapps.cnco.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("did.chicapps.cnco.extra.FILENAME");
				if ( filename != null && filename.equals(AudioCacheService.this.savingFilename) ) {
					broadcastError();
					AudioCacheService.this.savingFilename = "";
					if ( queuedFilename != null && queuedFilename.length() > 0 ) {
						loadFile(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Saves the current map under the current filename only when activity is newer than the last
	 * save. startSaving ignores the request if currentFilename is empty.
	 */
	private void saveIfChanged() {
		if ( hasUnsavedChanges() ) {
			this.startSaving(currentFilename, currentMap);
		}
	}

	private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.cnco.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.cnco.extra.FROM_URI", fromUri);
		intent.putExtra("did.chicapps.cnco.extra.TO_PATH", toPath);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Drops the set once it is empty, which keeps null as the single "nothing pending" state.
	 */
	private void removePendingDownload(final String fromUri) {
		if ( pendingDownloads != null ) {
			pendingDownloads.remove(fromUri);
			if ( pendingDownloads.isEmpty() ) {
				pendingDownloads = null;
			}
		}
	}
	
	/**
	 * Clamps the count at zero so extra calls cannot push it negative. For example, with one hold
	 * the count goes 1 to 0, the map is saved if changed, and stopForeground(true) also removes
	 * the notification.
	 */
	private void onDownloadFinished() {
		activeDownloads--;
		if ( activeDownloads <= 0 ) {
			activeDownloads = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	
	/**
	 * The comparison is strict, so equal times count as saved. Both times start at 0, so a new
	 * instance reports no unsaved changes.
	 */
	private boolean hasUnsavedChanges() {
		return ( lastActivityTime > lastSaveTime );
	}
	
	/**
	 * Built once and shared by enqueueDownload and PROGRESS updates. It uses the "audio_cache"
	 * channel created in onCreate. Settings from an earlier call, such as progress, stay on the
	 * builder; each caller only replaces the content text.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if ( notificationBuilder == null ) {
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
	 * Takes the text after the last '/', or after the last '\\' only when there is no '/'. For
	 * example, "/a/b/song.mp3" gives "song.mp3", a path with no separator is returned whole, and
	 * null gives "".
	 */
	private static String getFileName(final String path) {
		if (path == null) {
			return "";
		}
		String filename = path;
		int p;
		p = path.lastIndexOf('/');
		if (p < 0) {
			p = path.lastIndexOf('\\');
		}
		if (p >= 0) {
			filename = path.substring(p + 1);
		}
		return filename;
	}
	
	/**
	 * ArraySet merges duplicate URIs, so adding a URI twice still needs only one removal.
	 */
	private void addPendingDownload(final String fromUri) {
		if ( pendingDownloads == null ) {
			pendingDownloads = new android.support.v4.util.ArraySet<String>();
		}
		pendingDownloads.add(fromUri);
	}
	
	/**
	 * Handles broadcasts from FileDownloader. An event is handled when the download was tagged
	 * with the current cache file, or when the current map already has the URI. DOWNLOADED events
	 * from other cache files are also passed to startUpdater, even when this map does not know the
	 * URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheFilename = intent.getStringExtra("did.chicapps.cnco.extra.AUDIO_CACHE_FILENAME");
			// A null tag, or a tag naming another cache file, makes isCurrent false.
			boolean isCurrent = ( cacheFilename != null && cacheFilename.equals(currentFilename) );
			if ( "did.chicapps.cnco.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
				String fromUri = intent.getStringExtra("did.chicapps.cnco.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || currentMap.hasItem(fromUri) ) {
						String toPath = intent.getStringExtra("did.chicapps.cnco.extra.TO_PATH");
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// A URI seen downloading is recorded as pending, so its later DOWNLOADED,
						// CANCELLED or ERROR event releases a foreground hold.
						addPendingDownload(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("did.chicapps.cnco.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("did.chicapps.cnco.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("did.chicapps.cnco.extra.TO_PATH", toPath);
						AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			if ( "did.chicapps.cnco.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
				String fromUri = intent.getStringExtra("did.chicapps.cnco.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || currentMap.hasItem(fromUri) ) {
						String toPath = intent.getStringExtra("did.chicapps.cnco.extra.TO_PATH");
						currentMap.setDownloaded(fromUri, true);
						currentMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// The autoplay PendingIntent is fired once the file is in place. If its
						// sender has cancelled it, the intent is skipped silently.
						if ( intent.getBooleanExtra("did.chicapps.cnco.extra.AUTOPLAY", false) ) {
							PendingIntent pendingIntent = intent.getParcelableExtra("did.chicapps.cnco.extra.AUTOPLAY_INTENT");
							if ( pendingIntent != null ) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}

						// isPending is read before removePendingDownload clears the URI. It
						// decides whether this download releases a foreground hold.
						boolean isPending = isCurrent || isPending(fromUri);
						removePendingDownload(fromUri);
						broadcastDownloaded(fromUri, toPath);
						
						if ( isPending ) {
							onDownloadFinished();
						}
					}
					// Runs even when the current map has the item, so the cache file the download
					// was started from is updated as well.
					if ( !isCurrent ) {
						String toPath = intent.getStringExtra("did.chicapps.cnco.extra.TO_PATH");
						startUpdater(cacheFilename, fromUri, toPath, intent);
					}
				}
			} else if ( "did.chicapps.cnco.FileDownloader.broadcast.PROGRESS".equals(action) ) {
				String fromUri = intent.getStringExtra("did.chicapps.cnco.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || currentMap.hasItem(fromUri) ) {
						// Missing extras default to 0. The byte counts are cast to int for
						// setProgress, and the notification is posted with the foreground
						// notification's id, so it replaces that notification in place.
						long progressBytes = intent.getLongExtra("did.chicapps.cnco.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("did.chicapps.cnco.extra.TOTAL_BYTES", 0L);
						// Construct notification based on intent data
						String toPath = intent.getStringExtra("did.chicapps.cnco.extra.TO_PATH");
						String filename = "";
						if ( toPath != null ) {
							filename = getFileName(toPath);
						}
						Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						// Show/update notification
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ( "did.chicapps.cnco.FileDownloader.broadcast.CANCELLED".equals(action) ) {
				String fromUri = intent.getStringExtra("did.chicapps.cnco.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || currentMap.hasItem(fromUri) ) {
						// The status is always updated here. A foreground hold is released only
						// for downloads started from the current cache or still pending.
						currentMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
						// Was this download initiated from the current cache?
						if ( isCurrent || isPending(fromUri) ) {
							removePendingDownload(fromUri);
							onDownloadFinished();
						}
					}
				}
			} else if ( "did.chicapps.cnco.FileDownloader.broadcast.ERROR".equals(action) ) {
				String fromUri = intent.getStringExtra("did.chicapps.cnco.extra.FROM_URI");
				if ( fromUri != null && fromUri.length() > 0 ) {
					if ( isCurrent || currentMap.hasItem(fromUri) ) {
						// The downloader's own message is forwarded when present. Otherwise a
						// generic ERROR with an empty FILE extra is sent.
						currentMap.setStatus(fromUri, CacheItem.Status.ERROR);
						String error = intent.getStringExtra("did.chicapps.cnco.extra.ERROR_MESSAGE");
						if ( error != null && error.length() > 0 ) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("did.chicapps.cnco.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("did.chicapps.cnco.extra.ERROR_MESSAGE", error);
							AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						// Was this download initiated from the current cache?
						if ( isCurrent || isPending(fromUri) ) {
							removePendingDownload(fromUri);
							onDownloadFinished();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handles replies from AudioCacheLoader. Merge loads are folded into the current map. Plain
	 * loads are adopted only if their file is still the current one, since the user may have
	 * switched files in the meantime. For merge loads, CANCELLED replies are still checked against
	 * loadingFilename, while ERROR replies are ignored and FILE_NOT_FOUND only sets the not-found
	 * flag.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ( "did.chicapps.cnco.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
				final String filename = intent.getStringExtra("did.chicapps.cnco.extra.FILENAME");
				if ( filename != null && filename.length() > 0 ) {
					if ( intent.getBooleanExtra("did.chicapps.cnco.extra.MERGE_AND_DELETE", false) ) {
						if ( mergeCacheMap(filename) ) {
							AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						if ( filename.equals(AudioCacheService.this.currentFilename) ) {
							// loadingFilename is cleared only after this call. So if no map is
							// registered, the loadFile inside openCacheMap sees the same name and
							// starts no second load.
							openCacheMap(filename, true);
							if ( filename.equals(AudioCacheService.this.queuedFilename) ) {
								AudioCacheService.this.queuedFilename = "";
							}
							AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
						// Cleared even when the loaded file is no longer current, so a later
						// request for it can start a new load.
						AudioCacheService.this.loadingFilename = "";
					}
				}
			} else if ( "did.chicapps.cnco.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
				String filename = intent.getStringExtra("did.chicapps.cnco.extra.FILENAME");
				if ( filename != null && filename.equals(AudioCacheService.this.loadingFilename) ) {
					broadcastCancelled(filename);
					AudioCacheService.this.loadingFilename = "";
				}
			} else if ( "did.chicapps.cnco.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
				String filename = intent.getStringExtra("did.chicapps.cnco.extra.FILENAME");
				// For merge loads a missing file is only flagged in preferences. No error is
				// broadcast and loadingFilename is left unchanged.
				if ( intent.getBooleanExtra("did.chicapps.cnco.extra.MERGE_AND_DELETE", false) ) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if ( filename != null && filename.equals(AudioCacheService.this.loadingFilename) ) {
						broadcastError();
						AudioCacheService.this.loadingFilename = "";
					}
				}
			} else if ( "did.chicapps.cnco.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
				String filename = intent.getStringExtra("did.chicapps.cnco.extra.FILENAME");
				if ( !intent.getBooleanExtra("did.chicapps.cnco.extra.MERGE_AND_DELETE", false) ) {
					if ( filename != null && filename.equals(loadingFilename) ) {
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
	
	/**
	 * Handles replies from the AudioCacheUpdater jobs started by startUpdater, keyed by KEY (the
	 * source URI) and PATH. SAVED fires the autoplay intent and always broadcasts DOWNLOADED.
	 * SAVED, CANCELLED and ERROR release a foreground hold only for URIs that are still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		    String action = intent.getAction();
		    if ( "did.chicapps.cnco.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String fromUri = intent.getStringExtra("did.chicapps.cnco.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    String toPath = intent.getStringExtra("did.chicapps.cnco.extra.PATH");

                    if ( intent.getBooleanExtra("did.chicapps.cnco.extra.AUTOPLAY", false) ) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("did.chicapps.cnco.extra.AUTOPLAY_INTENT");
                        if ( pendingIntent != null ) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    if ( isPending(fromUri) ) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        onDownloadFinished();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ( "did.chicapps.cnco.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String fromUri = intent.getStringExtra("did.chicapps.cnco.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isPending(fromUri) ) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            } else if ( "did.chicapps.cnco.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String fromUri = intent.getStringExtra("did.chicapps.cnco.extra.KEY");
                if ( fromUri != null && fromUri.length() > 0 ) {
                    if ( isPending(fromUri) ) {
                        removePendingDownload(fromUri);
                        onDownloadFinished();
                    }
                }
            }
		}
	}

	/**
	 * Always saves currentMap, under whatever filename is given.
	 */
	final void saveFile(final String filename) {
		this.startSaving(filename, this.currentMap);
	}

	/**
	 * These item setters, like the getters below, do nothing once currentMap is null, which
	 * happens after onDestroy.
	 */
	@Override
	public final void setItemSize(final String fromUri, int mapSize) {
		if ( this.currentMap != null ) {
			this.currentMap.setSize(fromUri, mapSize);
		}
	}
	
	@Override
	public final void setItemSizeAndStatus(final String fromUri, final int mapSize, CacheItem.Status status) {
		if ( this.currentMap != null ) {
			this.currentMap.setSizeAndStatus(fromUri, mapSize, status);
		}
	}
	
	@Override
	public final void setItemStatus(final String fromUri, final CacheItem.Status status) {
		if ( this.currentMap != null ) {
			this.currentMap.setStatus(fromUri, status);
		}
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.cnco.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.cnco.extra.FROM_URI", fromUri);
		intent.putExtra("did.chicapps.cnco.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Makes filename the current cache. If no map is registered, a fresh default-sized map is
	 * registered and the loader is started; its LOADED reply comes back here with isAutoLoad true.
	 * A registered map gets this service's listeners, and on auto loads it also absorbs the
	 * in-memory current map. currentFilename is set last in both branches.
	 */
	final void openCacheMap(final String filename, boolean isAutoLoad) {
		AudioCacheMap cacheMap = getCacheMap(filename);
		if ( cacheMap == null ) {
			this.currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
			// The delete listener was already passed to the constructor; only the status listener
			// still needs attaching.
			this.currentMap.statusListener = this.itemListener;
			putCacheMap(filename, currentMap);
			this.loadFile(filename);
		} else {
			cacheMap.deleteListener = this.mapListener;
			cacheMap.statusListener = this.itemListener;
			if ( isAutoLoad ) {
				if ( cacheMap != null && this.currentMap != null ) {
					if ( cacheMap != this.currentMap ) {
						cacheMap.merge(this.currentMap);
					}
				}
			}
			this.currentMap = cacheMap;
		}
		this.currentFilename = filename;
	}

	@Override
	public final void setStatusListener(final AudioCacheManager.ItemStatusListener listener) {
		this.statusListener = listener;
	}

	@Override
	public final void setItemDownloaded(final String fromUri, boolean isDownloaded) {
		if ( this.currentMap != null ) {
			this.currentMap.setDownloaded(fromUri, isDownloaded);
		}
	}

	@Override
	public final boolean enqueueDownload(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if ( isPending(fromUri) ) {
			return true;
		}
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		showForegroundNotification(notification);
		boolean status = false;
		if ( this.currentMap != null ) {
			if ( fromUri != null && fromUri.length() > 0 ) {
				// A cached entry whose file is gone falls through and is downloaded again.
				if ( !overwrite && this.currentMap.isCached(fromUri) ) {
					String path = this.currentMap.getPath(fromUri);
					if ( new File(path).exists() ) {
						this.currentMap.setStatus(fromUri, CacheItem.Status.READY);
						this.broadcastAlreadyInCache(fromUri, path);
						onDownloadFinished();
						return true;
					}
				}
				if ( ConnectivityChecker.isConnected() ) {
					this.currentMap.setStatus(fromUri, CacheItem.Status.QUEUED);
					File cacheDir = new File(this.currentMap.getDirectory());
					// mkdirs returns false when the directory already exists; the result is not
					// checked.
					cacheDir.mkdirs();
					String toPath = this.currentMap.generateFileName(fromUri);
					this.currentMap.setFileName(fromUri, toPath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("did.chicapps.cnco.extra.FROM_URI", fromUri);
					// Uses the path the map reports after setFileName, so the download goes to the
					// newly generated name.
					intent.putExtra("did.chicapps.cnco.extra.TO_PATH", this.currentMap.getPath(fromUri));
					intent.putExtra("did.chicapps.cnco.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("did.chicapps.cnco.extra.AUTOPLAY", autoplay);
					// Tags the download with this cache file, so FileDownloaderReceiver can tell
					// whether a reply belongs to the current cache even after a switch.
					intent.putExtra("did.chicapps.cnco.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
					intent.putExtra("did.chicapps.cnco.extra.TIMESTAMP", System.currentTimeMillis());
					if ( autoplayIntent != null ) {
						intent.putExtra("did.chicapps.cnco.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("did.chicapps.cnco.extra.OVERWRITE", false);
					ArrayList<String> list = new ArrayList<String>();
					list.add("text/html");
					intent.putStringArrayListExtra("did.chicapps.cnco.extra.UNACCEPTABLE_MIME_TYPES", list);
					startService(intent);
					addPendingDownload(fromUri);
					status = true;
				}
			}
		}
		// Nothing was started: lower the count that showForegroundNotification raised.
		if ( !status ) {
			onDownloadFinished();
		}
		return status;
	}

	@Override
	public final boolean downloadFile(String fromUri) {
		return enqueueDownload(fromUri, false, false, null);
	}

	@Override
	public final String getCacheDirectory() {
		String path = "";
		if ( this.currentMap != null ) {
			path = this.currentMap.getDirectory();
		}
		return path;
	}

	@Override
	public final boolean deleteCachedFile(final String fromUri) {
		boolean status = false;
		if ( this.currentMap != null && fromUri != null && fromUri.length() > 0
				&& this.currentMap.isCached(fromUri) ) {
			status = true;
			final String path = this.currentMap.getPath(fromUri);
			if ( path != null && path.length() > 0 ) {
				if ( new File(path).exists() ) {
					new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
						@Override
						public final void onComplete(boolean success) {
							if ( success ) {
								AudioCacheService.this.currentMap.setDownloaded(fromUri, false);
								AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.Status.READY);
								broadcastDeleted(fromUri, path);
							} else {
								AudioCacheService.this.broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					this.currentMap.setDownloaded(fromUri, false);
					this.currentMap.setStatus(fromUri, CacheItem.Status.READY);
				}
			}
		}
		return status;
	}

	@Override
	public final CacheItem getItem(final String fromUri) {
		CacheItem item;
		if ( this.currentMap != null ) {
			item = this.currentMap.getItem(fromUri);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}

	@Override
	public final boolean hasItem(final String fromUri) {
		boolean exists = false;
		if ( this.currentMap != null ) {
			exists = this.currentMap.hasItem(fromUri);
		}
		return exists;
	}

	@Override
	public final boolean isCached(final String fromUri) {
		boolean isCached = false;
		if ( this.currentMap != null ) {
			isCached = this.currentMap.isCached(fromUri);
		}
		return isCached;
	}

	@Override
	public final String getItemPath(final String fromUri) {
		String path = "";
		if ( this.currentMap != null ) {
			path = this.currentMap.getPath(fromUri);
		}
		return path;
	}

	@Override
	public final String getItemName(final String fromUri) {
		String name = "";
		if ( this.currentMap != null ) {
			name = this.currentMap.getFileName(fromUri);
		}
		return name;
	}
	
	/**
	 * Starts AudioCacheLoader unless the same name is already loading, and clears the queued name
	 * if it matches. The loader's reply is handled in AudioCacheLoaderReceiver. No
	 * MERGE_AND_DELETE extra is set here, so these loads take the plain path there.
	 */
	final void loadFile(String filename) {
		if ( filename != null && filename.length() > 0 ) {
			if ( !filename.equals(this.loadingFilename) ) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("did.chicapps.cnco.extra.FILENAME", filename);
				this.loadingFilename = filename;
				startService(intent);
				if ( filename.equals(queuedFilename) ) {
					queuedFilename = "";
				}
			}
		}
	}
	
	final void broadcastLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.cnco.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.cnco.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastCancelled(final String filename) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.cnco.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.cnco.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Sends an empty FILE and no ERROR_MESSAGE extra, so receivers must handle a missing message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.cnco.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.cnco.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastErrorMessage(final String filename, final String message) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.cnco.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.cnco.extra.ERROR_MESSAGE", message);
		intent.putExtra("did.chicapps.cnco.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(final String fromUri, final String path) {
		Intent intent = new Intent();
		intent.setAction("did.chicapps.cnco.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("did.chicapps.cnco.extra.FROM_URI", fromUri);
		intent.putExtra("did.chicapps.cnco.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(final String fromUri) {
	    return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }
	
	// ========================================================================
	// Class methods
	
	@Override
	public IBinder onBind(Intent intent) {
		// Hands clients a binder around this instance, so they can call the AudioCacheManager
		// methods directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate() {
		// The broadcast manager is fetched first because the listeners and receivers send through
		// it. Each receiver is registered only if not yet created. The saver and loader names are
		// set to "" here so their later equals checks never compare against null. The channel id
		// must match the "audio_cache" id used by getNotificationBuilder.
		super.onCreate();
		
		// Obtain broadcast manager
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		ConnectivityChecker.setContext(this);
		// Obtain notification manager
		this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Create notification channel, if necessary
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			this.notificationManager.createNotificationChannel(notificationChannel);
		}
		
		// Replace a missing or empty cache map
		if ( this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY ) {
			this.currentMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
		}
		
		// Listen for item status changes
		this.currentMap.statusListener = this.itemListener;
		
		// Register broadcast receivers
		IntentFilter intentFilter;
		if ( downloaderReceiver == null ) {
			intentFilter = new IntentFilter("did.chicapps.cnco.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("did.chicapps.cnco.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("did.chicapps.cnco.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("did.chicapps.cnco.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("did.chicapps.cnco.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.downloaderReceiver = new FileDownloaderReceiver();
			if ( this.downloaderReceiver != null ) {
				this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
			}
		}
		if ( this.saverReceiver == null ) {
			intentFilter = new IntentFilter("did.chicapps.cnco.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("did.chicapps.cnco.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("did.chicapps.cnco.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.saverReceiver = new AudioCacheSaverReceiver();
			if ( this.saverReceiver != null ) {
				this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
				this.savingFilename = "";
			}
		}
		if ( this.loaderReceiver == null ) {
			intentFilter = new IntentFilter("did.chicapps.cnco.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("did.chicapps.cnco.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("did.chicapps.cnco.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("did.chicapps.cnco.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.loaderReceiver = new AudioCacheLoaderReceiver();
			if ( this.loaderReceiver != null ) {
				this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
				this.loadingFilename = "";
			}
		}
		if ( this.updaterReceiver == null ) {
			intentFilter = new IntentFilter("did.chicapps.cnco.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("did.chicapps.cnco.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("did.chicapps.cnco.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.updaterReceiver = new AudioCacheUpdaterReceiver();
			if ( this.updaterReceiver != null ) {
				this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// All receivers are unregistered first, so replies from helpers are no longer handled.
		// Pending changes are then saved; startSaving puts the map in the static registry for the
		// saver before the reference below is dropped. Finally the listeners are detached, so a
		// registered map no longer calls back into this instance.
		if ( this.downloaderReceiver != null ) {
			this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
			this.downloaderReceiver = null;
		}
		if ( this.saverReceiver != null ) {
			this.broadcastManager.unregisterReceiver(this.saverReceiver);
			this.saverReceiver = null;
			this.savingFilename = "";
		}
		if ( this.loaderReceiver != null ) {
			this.broadcastManager.unregisterReceiver(this.loaderReceiver);
			this.loaderReceiver = null;
			this.loadingFilename = "";
		}
		if ( this.updaterReceiver != null ) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
		
		// Save any unsaved changes
		this.saveIfChanged();
		// Free object references
		if ( this.currentMap != null ) {
			this.currentMap.statusListener = null;
			this.currentMap.deleteListener = null;
		}
		this.currentMap = null;
		// Call base class
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		// Adds nothing beyond the base behaviour; cached maps are not released here.
		super.onLowMemory();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START only makes sure the service is running. SAVE_CACHE and LOAD_CACHE fall back to
		// currentFilename when no name is given. ONLY_IF_CHANGED skips a save with no newer
		// activity. SET_ITEM parses the status with valueOf, which throws on names that are not
		// Status constants. START_NOT_STICKY means the system does not restart the service after
		// killing it unless start intents are still pending.
		String action = intent.getAction();
		if ( !action.equals("did.chicapps.cnco.AudioCache.action.START") ) {
			if ( action.equals("did.chicapps.cnco.AudioCache.action.SAVE_CACHE") ) {
				String filename = intent.getStringExtra("did.chicapps.cnco.extra.FILENAME");
				if ( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
				boolean onlyIfChanged = intent.getBooleanExtra("did.chicapps.cnco.extra.ONLY_IF_CHANGED", false);
				if ( !onlyIfChanged || hasUnsavedChanges() ) {
					this.saveFile(filename);
				}
			} else if ( action.equals("did.chicapps.cnco.AudioCache.action.LOAD_CACHE") ) {
				String filename = intent.getStringExtra("did.chicapps.cnco.extra.FILENAME");
				if ( ( filename == null || filename.length() == 0 ) && currentFilename != null && currentFilename.length() > 0) {
					filename = currentFilename;
				}
				this.loadFile(filename);
			} else if ( action.equals("did.chicapps.cnco.AudioCache.action.SET_ITEM") ) {
				this.setItemStatus(intent.getStringExtra("did.chicapps.cnco.extra.FROM_URI"),
						CacheItem.Status.valueOf(intent.getStringExtra("did.chicapps.cnco.extra.STATUS")));
            } else if ( action.equals("did.chicapps.cnco.AudioCache.action.DOWNLOAD") ) {
				String fromUri = intent.getStringExtra("did.chicapps.cnco.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("did.chicapps.cnco.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("did.chicapps.cnco.extra.AUTOPLAY", false);
				PendingIntent pendingIntent = intent.getParcelableExtra("did.chicapps.cnco.extra.AUTOPLAY_INTENT");
				this.enqueueDownload(fromUri, overwrite, autoplay, pendingIntent);
            } else if ( action.equals("did.chicapps.cnco.AudioCache.action.DELETE") ) {
				String fromUri = intent.getStringExtra("did.chicapps.cnco.extra.FROM_URI");
				this.deleteCachedFile(fromUri);
            }
		}
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Only the base call; removing the task does not stop downloads or trigger a save here.
		super.onTaskRemoved(rootIntent);
	}
	
	@Override
	public boolean onUnbind (Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again.
		return true;
	}
	
}
