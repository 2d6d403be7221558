/*
 * Records a finished download in a saved cache file, running as a foreground IntentService in the
 * same way as AudioCacheSaver. It takes the map registered with AudioCacheService, else loads the
 * file, else starts an empty map. It then sets the key's file name and downloaded flag, writes the
 * file, and answers with a local broadcast ending in SAVED or ERROR.
 */
package did.chicapps.cnco;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records extra.KEY as downloaded at extra.PATH in the cache file
 * extra.AUDIO_CACHE_FILENAME (its registered map where there is one, else the file, else a new
 * map), saves that file and answers SAVED, or ERROR when that fails.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Each start comes through startForegroundService
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.buildNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String result = "ERROR";
		// Any other action skips the work and answers ERROR.
		if ( "did.chicapps.cnco.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()) ) {
			final String filename = intent.getStringExtra("did.chicapps.cnco.extra.AUDIO_CACHE_FILENAME");
			final String key = intent.getStringExtra("did.chicapps.cnco.extra.KEY");
			final String path = intent.getStringExtra("did.chicapps.cnco.extra.PATH");
			try {
				// Using the registered map changes the copy that other code reads from, so the
				// saved file and memory agree. A map that is loaded or made here is saved but not
				// registered.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
				if ( cacheMap == null ) {
					cacheMap = getFileStreamPath(filename).exists() ? AudioCacheLoader.load(this, filename)
							: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
				// Only the last part of PATH is kept, and getPath later joins it to the map's own
				// folder; for example, /x/y/song.mp3 stores song.mp3.
				cacheMap.setFileName(key, new File(path).getName());
				// The status is left as it was; only the flag that isCached reads is set.
				cacheMap.setDownloaded(key, true);
				AudioCacheSaver.save(this, filename, cacheMap);
				result = "SAVED";
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		AudioCacheSaver.reply(this, "did.chicapps.cnco.AudioCacheUpdater.broadcast." + result, intent);
	}
	
}
