/*
 * Robolectric tests of AudioCacheService downloads against a local HttpServer, with Host running
 * the services and their workers. The server picks its response from the path alone, so one server
 * covers a good download, a wrong content type and a 404. The tests check the cached files' bytes,
 * the items' statuses, the saved map, the recorded broadcasts and whether the service left the
 * foreground.
 */
package did.chicapps.cnco;

import static did.chicapps.cnco.AudioCacheServiceTest.CACHE;
import static did.chicapps.cnco.AudioCacheServiceTest.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private final Host host = new Host();
	private final AudioCacheService service = host.service(AudioCacheService.class);
	private final HttpServer server = serve();

	/**
	 * Serves each path's own name as audio, "page" as text/html and anything under "missing" as
	 * 404.
	 */
	private static HttpServer serve() {
		try {
			// Port 0 takes any free port, which uri() reads back; a backlog of 0 leaves the queue
			// length to the system.
			final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				final String path = exchange.getRequestURI().getPath();
				// The body is the path itself, so "/one.mp3" is 8 bytes, the TOTAL_BYTES the first
				// progress broadcast must report.
				final byte[] body = path.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
				exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
				try ( OutputStream out = exchange.getResponseBody() ) {
					out.write(body);
				}
			});
			server.start();
			return server;
		} catch (IOException e) {
			// A field initializer cannot throw a checked exception, so a failure to start the
			// server becomes an error.
			throw new AssertionError(e);
		}
	}

	@After
	public void tearDown() {
		server.stop(0);
		host.close();
	}

	private String uri(final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private Intent download(final String uri) {
		// The explicit component lets Host.run find the service class.
		return new Intent(CACHE + "action.DOWNLOAD").setClass(host.app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri);
	}

	@Test
	public void downloadsFetchIntoTheCacheAndTheMapIsSavedAfterTheLast() throws IOException {
		service.openCacheMap("downloads.cache", false);
		// The cache file is opened and loaded first, so the save after the downloads writes to
		// downloads.cache.
		host.run();
		final List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
		final List<Intent> progress = host.record("did.chicapps.cnco.FileDownloader.broadcast.PROGRESS");
		final List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
		final PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);

		// Both requests are queued before any work runs, which lets the test expect a single save
		// after the last download.
		host.app.startService(download(uri("/one.mp3")).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		host.app.startService(download(uri("/two.mp3")));
		host.run();

		for ( String path : new String[] {"/one.mp3", "/two.mp3"} ) {
			assertTrue(service.isCached(uri(path)));
			assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri(path)).status);
			assertArrayEquals(path.getBytes(StandardCharsets.UTF_8), Files.readAllBytes(Paths.get(service.getItemPath(uri(path)))));
		}
		assertEquals(2, downloaded.size());
		assertEquals(8L, progress.get(0).getLongExtra(EXTRA + "TOTAL_BYTES", 0));
		// One SAVED broadcast for two downloads shows the save waits for the last one.
		assertEquals(1, saved.size());
		assertTrue(AudioCacheLoader.load(host.app, "downloads.cache").isCached(uri("/two.mp3")));
		assertTrue(shadowOf(service).isForegroundStopped());
		// The autoplay PendingIntent is expected to be sent when the first download finishes.
		assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void cachedOfflineAndRefusedDownloadsStartNoFetchAndEndTheForeground() {
		final List<Intent> already = host.record(CACHE + "broadcast.ALREADY_IN_CACHE");
		final List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
		host.start(download(uri("/one.mp3")));

		// The first request fetched the file, so this one is expected to report ALREADY_IN_CACHE
		// with the cached path and start no fetch.
		host.start(download(uri("/one.mp3")));
		assertEquals(service.getItemPath(uri("/one.mp3")), already.get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// "/page.mp3" comes back as text/html and "/missing.mp3" as 404; both must leave the item
		// in ERROR and not cached.
		for ( String path : new String[] {"/page.mp3", "/missing.mp3"} ) {
			host.start(download(uri(path)));
			assertEquals(CacheItem.Status.ERROR, service.getItem(uri(path)).status);
			assertFalse(service.isCached(uri(path)));
		}
		assertEquals(2, errors.size());
		assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

		final ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, downloadFile returns false, no downloader service is started and
		// the foreground still ends.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.downloadFile(uri("/two.mp3")));
		assertNull(shadowOf(host.app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
	}
	
}
