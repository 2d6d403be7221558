/*
 * Exercises the playlist manager under Robolectric by starting it with expand, load, save and
 * cancel intents, then checking the broadcasts it sends, the status it persists in shared
 * preferences and the playlist it makes current. A Host records every broadcast whose action is
 * one of the five listed, in arrival order, and is closed after each test. Helpers build the
 * request intents and turn the latest broadcast into a "SUFFIX STATUS" string, so that each
 * assertion compares a single string. The current playlist and AudioService's field are static and
 * shared, so each test first sets the state it needs.
 */
package did.chicapps.cnco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private static final String MANAGER = PlaylistManager.class.getName();
	private static final String BROADCAST = PlaylistManager.BROADCAST_DOMAIN;
	private static final String STATUS = PlaylistManager.EXTRA_STATUS;

	private final Host host = new Host();
	/**
	 * The list grows as broadcasts arrive, and get(0) and last() rely on that order.
	 */
	private final List<Intent> broadcasts = host.record(BROADCAST + "ERROR", BROADCAST + "PLAYLIST_LOADED",
			BROADCAST + "PLAYLIST_NOT_LOADED", BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED");

	@After
	public void tearDown() {
		host.close();
	}

	private Intent request(final String action) {
		// setClassName addresses the manager explicitly, so the intent reaches it without being
		// resolved by its action.
		return new Intent(action).setClassName(host.app, MANAGER);
	}

	private Intent expand(final String fileName) {
		// Expanding draws tracks from four array resources and always asks to save afterwards, so
		// a successful run ends with a PLAYLIST_SAVED broadcast.
		return request(PlaylistManager.ACTION_EXPAND)
				.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(PlaylistManager.EXTRA_FILENAME, fileName)
				.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	private Intent save(final String fileName) {
		return request(PlaylistManager.ACTION_SAVE)
				.putExtra(PlaylistManager.EXTRA_FILENAME, fileName);
	}

	private Intent load(final String fileName) {
		return PlaylistManager.createLoadIntent(host.app, fileName);
	}

	private PlaylistStatus status() {
		return PlaylistManager.readStatus(host.app);
	}

	private String last() {
		final Intent intent = broadcasts.get(broadcasts.size() - 1);
		// Strips the shared domain prefix; a broadcast without a status extra reads as, for
		// example, "PLAYLIST_SAVED null".
		return intent.getAction().substring(BROADCAST.length()) + " " + intent.getStringExtra(STATUS);
	}

	/**
	 * An expanded playlist of the app's tracks, saved under fileName.
	 */
	private Playlist expanded(final String fileName) {
		// Expanding needs a current playlist, since with none it fails, as the first test shows;
		// starting from an empty one leaves only the app's own tracks.
		PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistFile(), host.app));
		host.start(expand(fileName));
		return PlaylistManager.getCurrentPlaylist();
	}

	/**
	 * Compares only the id and each track's file and type; titles, descriptions and positions are
	 * left unchecked.
	 */
	private static void assertSamePlaylist(final Playlist expected, final Playlist actual) {
		assertEquals(expected.id, actual.id);
		assertEquals(expected.tracks.size(), actual.tracks.size());
		for ( int i = 0; i < expected.tracks.size(); i++ ) {
			assertEquals(expected.tracks.get(i).file, actual.tracks.get(i).file);
			assertEquals(expected.tracks.get(i).type, actual.tracks.get(i).type);
		}
	}

	private void write(final String fileName, final String text) throws IOException {
		// Mode 0 is Context.MODE_PRIVATE, so an existing file is overwritten.
		try ( FileOutputStream out = host.app.openFileOutput(fileName, 0) ) {
			out.write(text.getBytes());
		}
	}

	@Test
	public void expandAddsTheAppsTracksOnceAndSaves() throws IOException {
		final Playlist playlist = expanded("expanded.json");
		assertEquals(BROADCAST + "PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals("PLAYLIST_SAVED null", last());
		assertEquals(PlaylistStatus.SAVED, status());
		assertEquals(2, playlist.tracks.size());
		assertEquals("Track 2", playlist.tracks.get(1).title);
		// The manager hands the very same object to AudioService.
		assertSame(playlist, AudioService.playlist);

		// Expanding a second time still gives two tracks, so tracks that are already present are
		// not added again.
		host.start(expand("expanded.json"));
		assertEquals(2, PlaylistManager.getCurrentPlaylist().tracks.size());

		// A saved playlist sits at index 1 and 5000 ms and holds a foreign x.mp3 and one app
		// track. After it is loaded, expanding with an empty filename appends only track1.mp3 and
		// keeps the id, index and position.
		write("playing.json", "{\"timestamp\": 0, \"id\": \"p\", \"title\": \"\", \"description\": \"\", "
				+ "\"currentTrackIndex\": 1, \"currentPosition\": 5000, \"tracks\": ["
				+ "{\"file\": \"x.mp3\", \"title\": \"\", \"description\": \"\", \"type\": \"\"},"
				+ "{\"file\": \"track2.mp3\", \"title\": \"\", \"description\": \"\", \"type\": \"\"}]}");
		host.start(load("playing.json"));
		host.start(expand(""));
		final Playlist playing = PlaylistManager.getCurrentPlaylist();
		assertEquals("p", playing.id);
		assertEquals("x.mp3 track2.mp3 track1.mp3", playing.tracks.get(0).file + " " + playing.tracks.get(1).file + " " + playing.tracks.get(2).file);
		assertEquals(1, playing.currentTrackIndex);
		assertEquals(5000, playing.currentPosition);

		// With no current playlist, expanding fails and the status no longer reads as expanding.
		PlaylistManager.setCurrentPlaylist(null);
		host.start(expand("expanded.json"));
		assertEquals("ERROR ERROR_EXPANDING", last());
		assertFalse(PlaylistManager.isExpanding(host.app));
	}

	@Test
	public void loadMakesASavedPlaylistCurrentAndReportsWhyOneIsNot() throws Exception {
		final Playlist playlist = expanded("loaded.json");
		PlaylistManager.setCurrentPlaylist(null);

		host.start(load("loaded.json"));
		assertEquals(playlist.id, broadcasts.get(broadcasts.size() - 1).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		assertSamePlaylist(playlist, PlaylistManager.getCurrentPlaylist());
		assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
		assertEquals(PlaylistStatus.FRESH, status());

		// The sleep makes the file older than the 1 ms maximum age passed next, so the load
		// reports STALE.
		Thread.sleep(5);
		host.start(load("loaded.json").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L));
		assertEquals("PLAYLIST_NOT_LOADED STALE", last());
		host.start(load("absent.json"));
		assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", last());
		// An empty filename is an error, whereas an absent file is only reported as not loaded.
		host.start(load(""));
		assertEquals("ERROR ERROR_LOADING", last());

		// A malformed file fails without an error of its own: the status stays LOADING.
		write("malformed.json", "{\"tracks\": [");
		host.start(load("malformed.json"));
		assertEquals("PLAYLIST_NOT_LOADED LOADING", last());
		assertTrue(PlaylistManager.isLoadingOrExpanding(host.app));
	}

	@Test
	public void saveWritesTheCurrentPlaylistThatLoadsBackTheSame() throws IOException {
		final Playlist playlist = expanded("first.json");

		host.start(save("second.json"));
		assertEquals("PLAYLIST_SAVED null", last());
		final Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(host.app, "second.json");
		// A playlist rebuilt from the written file must match the playlist that was current when
		// it was saved.
		assertSamePlaylist(playlist, new Playlist(file, host.app));

		// A null filename fails, and the saving status is cleared.
		host.start(save(null));
		assertEquals("ERROR ERROR_SAVING", last());
		assertFalse(PlaylistManager.isSavingOrExpanding(host.app));
	}

	@Test
	public void cancelReportsWhatComesAfterAsCancelled() {
		PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.PlaylistFile(), host.app));
		// The cancel carries over to later requests: the next expand and the next load each report
		// a cancellation.
		host.start(request(PlaylistManager.ACTION_CANCEL));

		host.start(expand("cancelled.json"));
		// Only one broadcast arrives, so nothing was expanded or saved.
		assertEquals(1, broadcasts.size());
		assertEquals("ERROR CANCELLED_EXPANDING", last());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
		host.start(load("cancelled.json"));
		assertEquals("ERROR CANCELLED_LOADING", last());
	}

	@Test
	public void statusQueriesFollowThePersistedStatus() {
		// Each row pairs a persisted status with the expected results of isExpanding,
		// isLoadingOrExpanding and isSavingOrExpanding; EXPANDING counts for all three.
		final String[][] cases = {
				{"EXPANDING", "true true true"}, {"LOADING", "false true false"},
				{"SAVING", "false false true"}, {"FRESH", "false false false"}};
		for ( String[] c : cases ) {
			// Writing the "STATUS" key directly tests the queries on their own, without sending
			// any request.
			host.app.getSharedPreferences(PlaylistManager.PLAYLIST_MANAGER_PREFS, 0)
					.edit().putString("STATUS", c[0]).commit();
			assertEquals(c[1], PlaylistManager.isExpanding(host.app) + " "
					+ PlaylistManager.isLoadingOrExpanding(host.app) + " "
					+ PlaylistManager.isSavingOrExpanding(host.app));
		}
		// With no stored status, readStatus returns UNKNOWN.
		host.app.getSharedPreferences(PlaylistManager.PLAYLIST_MANAGER_PREFS, 0).edit().clear().commit();
		assertEquals(PlaylistStatus.UNKNOWN, status());
	}
	
}
