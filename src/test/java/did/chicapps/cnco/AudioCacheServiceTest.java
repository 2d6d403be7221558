/*
 * Robolectric tests of AudioCacheService run through Host. Each test starts actions by intent or
 * calls the service directly, runs the queued work, then checks the current map, the saved cache
 * files and the local broadcasts it recorded. Recording has to come before the work that sends the
 * broadcasts, since a receiver only collects what arrives after it registers. Cache files are
 * written and read back with AudioCacheSaver and AudioCacheLoader, so the service's own loads and
 * saves are compared against them.
 */
package did.chicapps.cnco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of intent extra keys; it is package-visible so DownloadTest uses the same names.
	 */
	static final String EXTRA = "did.chicapps.cnco.extra.";
	/**
	 * Prefix of the cache service's action and broadcast names, as in CACHE + "broadcast.LOADED".
	 */
	static final String CACHE = "did.chicapps.cnco.AudioCache.";
	private static final String SONG = "http://localhost/music/song.mp3";
	private static final String OTHER = "http://localhost/music/other.mp3";

	private final Host host = new Host();
	/**
	 * Built as a field so it exists before any intent is started; Host hands every later start
	 * request to this same instance.
	 */
	private final AudioCacheService service = host.service(AudioCacheService.class);

	@After
	public void tearDown() {
		host.close();
	}

	private Intent action(final String name) {
		// setClass gives the intent a component, which Host.run reads to find the service class;
		// an intent with only an action would have a null component there.
		return new Intent(CACHE + "action." + name).setClass(host.app, AudioCacheService.class);
	}

	private static AudioCacheMap mapWith(final String key, final String fileName) {
		// Builds a map holding one item, downloaded, of size 42, stored under the given file name,
		// for a test to save as a fixture.
		final AudioCacheMap cacheMap = new AudioCacheMap(8, null);
		cacheMap.setFileName(key, fileName);
		cacheMap.setSizeAndStatus(key, 42, CacheItem.Status.DOWNLOADED);
		cacheMap.setDownloaded(key, true);
		return cacheMap;
	}

	static File createFile(final String path) throws IOException {
		final File file = new File(path);
		// The parent directories are made first, so a path inside a cache directory that does not
		// exist yet still works; the file is left empty.
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		return file;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientActsOnTheCurrentMapAndHearsEachStatusChange() {
		// Registered before any change, so the broadcast caused by setItemSizeAndStatus is caught.
		final List<Intent> changes = host.record(CACHE + "broadcast.STATUS_CHANGE");
		// onBind returns a ServiceBinder whose service is the AudioCacheService itself, used here
		// through the AudioCacheManager type.
		final AudioCacheManager manager = ((ServiceBinder<AudioCacheService>) service.onBind(action("START"))).getService();
		final List<String> heard = new ArrayList<>();
		manager.setStatusListener((uri, status) -> heard.add(uri + " " + status));

		manager.setItemSizeAndStatus(SONG, 42, CacheItem.Status.QUEUED);
		manager.setItemDownloaded(SONG, true);
		// Delivers the queued local broadcasts, which arrive through the main looper.
		host.run();

		assertTrue(manager.hasItem(SONG) && manager.isCached(SONG));
		assertFalse(manager.hasItem(OTHER) || manager.isCached(OTHER));
		assertEquals(42, manager.getItem(SONG).size);
		// The listener is expected to be called only once: setting the downloaded flag is not
		// reported as a status change.
		assertEquals(List.of(SONG + " QUEUED"), heard);
		// The broadcast carries the status by its name and the item's uri under the FILE extra.
		assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
		assertEquals(SONG, changes.get(0).getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void openingACacheFileLoadsItAndKeepsWhatChangedMeanwhile() throws IOException {
		AudioCacheSaver.save(host.app, "open.cache", mapWith(SONG, "song.mp3"));
		final List<Intent> loaded = host.record(CACHE + "broadcast.LOADED");

		service.openCacheMap("open.cache", false);
		// The load runs in the background, so this change lands while it is pending; the asserts
		// expect it to survive next to the loaded items.
		service.setItemStatus(OTHER, CacheItem.Status.QUEUED);
		host.run();

		assertEquals("open.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached(SONG));
		assertEquals("song.mp3", service.getItemName(SONG));
		assertEquals(CacheItem.Status.QUEUED, service.getItem(OTHER).status);
	}

	@Test
	public void loadCacheMakesTheOpenFileCurrentAndOnlyRegistersAnother() throws IOException {
		AudioCacheSaver.save(host.app, "load.cache", mapWith(SONG, "song.mp3"));
		final List<Intent> loaded = host.record(CACHE + "broadcast.LOADED");
		final List<Intent> errors = host.record(CACHE + "broadcast.ERROR");

		// With a file name, LOAD_CACHE is expected only to register that file's map: there is no
		// LOADED broadcast and the current map still lacks SONG.
		host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "load.cache"));
		assertTrue(loaded.isEmpty());
		assertFalse(service.hasItem(SONG));
		// getCacheMap is static, so the registered map is looked up by file name and not through
		// the instance.
		assertTrue(AudioCacheService.getCacheMap("load.cache").isCached(SONG));

		service.openCacheMap("load.cache", false);
		service.setItemStatus(OTHER, CacheItem.Status.QUEUED);
		// Without a file name, LOAD_CACHE reloads the open file into the current map, and OTHER,
		// set just before, is expected to stay.
		host.start(action("LOAD_CACHE"));
		assertEquals(1, loaded.size());
		assertTrue(service.isCached(SONG) && service.hasItem(OTHER));

		// A file that does not exist gives one ERROR broadcast.
		host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
		assertEquals(1, errors.size());
	}

	@Test
	public void saveCacheWritesTheMapThatLoadsBackEqual() throws IOException {
		final List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
		service.setItemSizeAndStatus(SONG, 42, CacheItem.Status.DOWNLOADED);
		service.setItemDownloaded(SONG, true);
		// OTHER gets a status but no downloaded flag, so it must load back as known but not
		// cached.
		service.setItemStatus(OTHER, CacheItem.Status.ERROR);

		host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.cache"));

		assertEquals("saved.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
		final AudioCacheMap loaded = AudioCacheLoader.load(host.app, "saved.cache");
		// The cache directory is saved with the map and expected to load back equal.
		assertEquals(service.getCacheDirectory(), loaded.getDirectory());
		assertTrue(loaded.isCached(SONG));
		assertEquals(42, loaded.getItem(SONG).size);
		assertEquals(CacheItem.Status.DOWNLOADED, loaded.getItem(SONG).status);
		assertEquals(CacheItem.Status.ERROR, loaded.getItem(OTHER).status);
		assertFalse(loaded.isCached(OTHER));
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
		final List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
		// The file is created inside the service's cache directory, so the downloader finds it
		// already present.
		final String path = createFile(service.getCacheDirectory() + "/elsewhere.mp3").getPath();

		// The file is already there, so the downloader reports it downloaded without a fetch.
		host.start(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", SONG)
				.putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "other.cache"));

		assertEquals(SONG, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
		// The item goes into the named other.cache file, and the service's current map is left
		// without it.
		final AudioCacheMap other = AudioCacheLoader.load(host.app, "other.cache");
		assertTrue(other.isCached(SONG));
		assertEquals(path, other.getPath(SONG));
		assertFalse(service.hasItem(SONG));
	}

	@Test
	public void mergeAndDeleteTakesInAnotherFileAndDeletesIt() throws IOException {
		AudioCacheSaver.save(host.app, "merged.cache", mapWith(SONG, "song.mp3"));
		service.setItemStatus(OTHER, CacheItem.Status.QUEUED);
		final List<Intent> loaded = host.record(CACHE + "broadcast.LOADED");

		// An explicit intent to AudioCacheLoader; Host.run starts it like any service and keeps
		// looping until any service it starts has run too.
		host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "merged.cache")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));

		assertEquals(1, loaded.size());
		assertTrue(service.isCached(SONG) && service.hasItem(OTHER));
		// After merging, the file is deleted and a flag named "notfound_" plus the file name is
		// set in the service's preferences.
		assertFalse(host.app.getFileStreamPath("merged.cache").exists());
		assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_merged.cache", false));
	}

	@Test
	public void setItemSetsTheNamedStatus() {
		// The status travels as the enum constant's name.
		host.start(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", SONG).putExtra(EXTRA + "STATUS", "CANCELLED"));
		assertEquals(CacheItem.Status.CANCELLED, service.getItem(SONG).status);
	}

	@Test
	public void oneItemOverTheSizeDropsTheLeastRecentlyUsedAndDeletesItsFile() throws IOException {
		final List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");
		service.setItemStatus(SONG, CacheItem.Status.READY);
		// The map is reached directly to give SONG a file name, so getItemPath resolves to a real
		// file that eviction can delete.
		service.currentMap.setFileName(SONG, "song.mp3");
		final File file = createFile(service.getItemPath(SONG));
		service.setItemStatus(OTHER, CacheItem.Status.READY);
		// Reading SONG again makes it more recent than OTHER.
		service.getItem(SONG);
		// Starting at 2 counts SONG and OTHER: with a default size of N, this adds N - 2 items, so
		// the map holds exactly N and nothing is evicted yet.
		for ( int i = 2; i < AudioCacheService.getDefaultCacheSize(); i++ ) {
			service.setItemStatus("http://localhost/" + i, CacheItem.Status.READY);
		}
		host.run();
		assertTrue(deleted.isEmpty());

		// Item N + 1 overflows the map by one.
		service.setItemStatus("http://localhost/last", CacheItem.Status.READY);
		host.run();

		// OTHER was used before SONG was read again, so it is the one that goes.
		assertFalse(service.hasItem(OTHER));
		assertTrue(service.hasItem(SONG) && file.exists());
		assertEquals(OTHER, deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));

		// Item 2 is already in the map, so the count stays at N and only "after" overflows; SONG
		// was used before every item still left, so it is the one dropped, together with its file.
		service.setItemStatus("http://localhost/2", CacheItem.Status.READY);
		service.setItemStatus("http://localhost/after", CacheItem.Status.READY);
		host.run();
		assertFalse(service.hasItem(SONG) || file.exists());
		assertEquals(file.getPath(), deleted.get(1).getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void destroySavesUnsavedChanges() throws IOException {
		service.openCacheMap("destroyed.cache", false);
		// The load finishes first, so the change below is the only unsaved one.
		host.run();
		service.setItemStatus(SONG, CacheItem.Status.QUEUED);

		host.controller(AudioCacheService.class).destroy();
		// Runs the save that destroying the service starts.
		host.run();

		assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.load(host.app, "destroyed.cache").getItem(SONG).status);
	}

	@Test
	public void deleteRemovesACachedFileAndIgnoresAnUnknownUri() throws IOException {
		final List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");
		service.setItemStatus(SONG, CacheItem.Status.DOWNLOADED);
		service.currentMap.setFileName(SONG, "song.mp3");
		service.setItemDownloaded(SONG, true);
		final File file = createFile(service.getItemPath(SONG));

		// An unknown uri is expected to be ignored, with no DELETED broadcast.
		host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", OTHER));
		assertTrue(deleted.isEmpty());

		// A local file is deleted offline too.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", SONG));
		assertFalse(file.exists() || service.isCached(SONG));
		assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
	}
	
}
