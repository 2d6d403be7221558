/*
 * Runs as a foreground IntentService that writes the map AudioCacheService holds for a file name
 * into the app's private files, then sends a local broadcast ending in SAVED or ERROR. save,
 * buildNotification and reply are shared with other classes: AudioCacheUpdater saves and shows the
 * same notification, and the loader, the updater and FileDownloader all answer through reply.
 */
package did.chicapps.cnco;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under extra.FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files folder, and answers SAVED, or ERROR when there is no map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Each start comes through startForegroundService
		startForeground(R.id.audio_cache_file_notification, buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("did.chicapps.cnco.extra.FILENAME");
		// Null when no map is registered under the name; the reply is then ERROR and the file is
		// not touched.
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if ( cacheMap != null ) {
			try {
				save(this, filename, cacheMap);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		reply(this, "did.chicapps.cnco.AudioCacheSaver.broadcast." + result, intent);
	}

	static void save(final Context context, final String filename, final AudioCacheMap cacheMap) throws IOException {
		// MODE_PRIVATE replaces any earlier content of the file.
		final OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			cacheMap.write(stream);
		} finally {
			stream.close();
		}
	}

	/**
	 * The notification of the cache file services, on the channel that AudioCacheService creates.
	 */
	static Notification buildNotification(final Context context) {
		// On Android 8 and later, a notification on a channel that doesn't exist is not shown, so
		// the audio_cache channel has to exist before these services start.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setShowWhen(false)
				.build();
	}

	/**
	 * Broadcasts action with all the extras of the request.
	 */
	static void reply(final Context context, final String action, final Intent request) {
		final Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra lets a receiver tell which request a reply belongs to, for example
		// by its FILENAME extra.
		intent.putExtras(request);
		// LocalBroadcastManager delivers only to receivers registered in this process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
}
