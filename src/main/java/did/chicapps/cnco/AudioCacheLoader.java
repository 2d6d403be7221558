/*
 * Runs as a queued background service that restores one saved audio cache map. onHandleIntent
 * checks that the file exists, load builds a map from it with the default cache size, and the map
 * is then registered with AudioCacheService, so other code can find it by file name. Each request
 * ends with one local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR and which
 * carries the request's extras.
 */
package did.chicapps.cnco;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file extra.FILENAME from the app's files folder, registers its map with
 * AudioCacheService.putCacheMap and answers LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra("did.chicapps.cnco.extra.FILENAME");
		String result = "ERROR";
		// An absent file is reported before any read is tried, so FILE_NOT_FOUND never comes from
		// an exception.
		if ( !getFileStreamPath(filename).exists() ) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// The map is registered only after the whole file has been read, so a read that
				// throws leaves the registry as it was and the reply is ERROR.
				AudioCacheService.putCacheMap(filename, load(this, filename));
				result = "LOADED";
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		AudioCacheSaver.reply(this, "did.chicapps.cnco.AudioCacheLoader.broadcast." + result, intent);
	}

	static AudioCacheMap load(final Context context, final String filename) throws IOException {
		// The map has no delete listener and its limit is the default size. If the file holds more
		// items than that, read evicts the least recently used ones as they arrive and deletes
		// their audio files without telling anyone.
		final AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		final InputStream stream = context.openFileInput(filename);
		try {
			cacheMap.read(stream);
		} finally {
			stream.close();
		}
		return cacheMap;
	}
	
}
