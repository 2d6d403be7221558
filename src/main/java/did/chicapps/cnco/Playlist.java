/*
 * Holds a playlist in two forms. Playlist is a fixed snapshot of tracks, current track index and
 * position. PlaylistFile is the changeable form that reads and writes that snapshot as JSON in the
 * app's private files, and PlaylistExpander builds a new snapshot by appending tracks to an
 * existing one. PlaylistFile and PlaylistExpander carry a volatile state that another thread may
 * set to CANCELLED; their long-running methods check it between steps and stop.
 */
package did.chicapps.cnco;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A playlist: its tracks, and the track and position that play now.
 */
public class Playlist {

	/**
	 * Within a playlist a track is identified by its file string, which is what PlaylistExpander
	 * compares.
	 */
	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(final String file, final String title, final String description, final String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	public final String id;
	public final String title;
	public final String description;
	public final List<Track> tracks;
	public final int currentTrackIndex;
	public final int currentPosition;

	public Playlist(final PlaylistFile file, final Context context) {
		this(file.id, file.title, file.description, file.tracks, file.currentTrackIndex, file.currentPosition);
	}

	private Playlist(final String id, final String title, final String description, final List<Track> tracks,
			final int currentTrackIndex, final int currentPosition) {
		this.id = id;
		this.title = title;
		this.description = description;
		// The list is copied, so later changes to the source list don't reach this playlist; the
		// Track objects are shared, and their fields are final.
		this.tracks = new ArrayList<Track>(tracks);
		this.currentTrackIndex = currentTrackIndex;
		this.currentPosition = currentPosition;
	}

	/**
	 * A playlist as it is stored, in JSON, in a file of the app's files folder. A new one holds an
	 * empty playlist with a new id.
	 */
	public static class PlaylistFile {

		public enum FileState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * Volatile, so a cancel written on another thread is seen by a load running on the worker
		 * thread.
		 */
		volatile FileState state = FileState.PENDING;
		/** When the file was saved, in milliseconds since the epoch. */
		long timestamp;
		/**
		 * Overwritten by load or by the Playlist constructor, so only a file that is never loaded
		 * keeps the random id.
		 */
		private String id = UUID.randomUUID().toString();
		private String title = "";
		private String description = "";
		private List<Track> tracks = new ArrayList<Track>();
		private int currentTrackIndex;
		private int currentPosition;

		public PlaylistFile() {
		}

		public PlaylistFile(final Playlist playlist) {
			this.id = playlist.id;
			this.title = playlist.title;
			this.description = playlist.description;
			// The list is shared with the playlist, not copied, and save only reads it.
			this.tracks = playlist.tracks;
			this.currentTrackIndex = playlist.currentTrackIndex;
			this.currentPosition = playlist.currentPosition;
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. A malformed file ends FAILED; a
		 * load cancelled before it has read the file leaves the file's fields as they were.
		 */
		public void load(final Context context, final String fileName) throws IOException {
			// A file that is already cancelled returns without reading and stays CANCELLED.
			if ( isCancelled() ) {
				return;
			}
			state = FileState.RUNNING;
			// openFileInput throws FileNotFoundException for a missing file, which propagates with
			// the state left at RUNNING.
			final InputStream in = context.openFileInput(fileName);
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ( ( count = in.read(buffer) ) != -1 ) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			// A cancel that arrives while reading wins over the parse: the state stays CANCELLED
			// and no field changes.
			if ( isCancelled() ) {
				return;
			}
			try {
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// All tracks are parsed into a local list before any field is assigned, so a bad
				// track leaves every field as it was. A missing top-level key can still fail after
				// timestamp or id has been set.
				final JSONArray array = json.getJSONArray("tracks");
				final List<Track> list = new ArrayList<Track>();
				for ( int i = 0; i < array.length(); i++ ) {
					final JSONObject track = array.getJSONObject(i);
					// Each track needs all four keys as strings; if one is absent, JSONException
					// is thrown and the load ends FAILED.
					list.add(new Track(track.getString("file"), track.getString("title"),
							track.getString("description"), track.getString("type")));
				}
				timestamp = json.getLong("timestamp");
				id = json.getString("id");
				title = json.getString("title");
				description = json.getString("description");
				currentTrackIndex = json.getInt("currentTrackIndex");
				currentPosition = json.getInt("currentPosition");
				// tracks and DONE are set last, so the state DONE means every field was read from
				// this file.
				tracks = list;
				state = FileState.DONE;
			} catch (JSONException e) {
				// A JSON failure is not rethrown, so callers have to check the state for FAILED.
				state = FileState.FAILED;
			}
		}

		/**
		 * Stamps the file with the time of saving.
		 */
		public void save(final Context context, final String fileName) throws IOException {
			state = FileState.RUNNING;
			// The stamp is taken before the JSON is built and stays set even when the write fails.
			// PlaylistManager measures a loaded file's age from it.
			timestamp = System.currentTimeMillis();
			final JSONObject json = new JSONObject();
			try {
				final JSONArray array = new JSONArray();
				for ( Track track : tracks ) {
					array.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				json.put("timestamp", timestamp).put("id", id).put("title", title).put("description", description)
						.put("currentTrackIndex", currentTrackIndex).put("currentPosition", currentPosition)
						.put("tracks", array);
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException(e);
			}
			final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				// Written as UTF-8, which matches the decoding in load.
				out.write(json.toString().getBytes("UTF-8"));
			} finally {
				out.close();
			}
			// save never checks isCancelled, so a file that is cancelled during a save still ends
			// DONE.
			state = FileState.DONE;
		}
	}

	/**
	 * Builds a playlist from another one's tracks and the tracks added to them.
	 */
	public static class PlaylistExpander {

		public enum ExpandState {
			PENDING, RUNNING, DONE, CANCELLED
		}

		/**
		 * Volatile, so a cancel from the main thread is seen by addTracks on the worker thread.
		 */
		volatile ExpandState state = ExpandState.PENDING;
		/**
		 * The caller sets these directly before build; left unset, they are null and 0.
		 */
		String title;
		String description;
		int currentTrackIndex;
		int currentPosition;
		private final String id;
		private final List<Track> tracks;

		public PlaylistExpander(final String id, final List<Track> tracks) {
			this.id = id;
			// Copied so that appending never changes the source playlist's list.
			this.tracks = new ArrayList<Track>(tracks);
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		/**
		 * Adds the track at each index of the four arrays whose file the playlist doesn't hold yet.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			// Only PENDING moves to RUNNING, so an earlier cancel is not undone.
			if ( state == ExpandState.PENDING ) {
				state = ExpandState.RUNNING;
			}
			// The length of files sets the count, and the other three arrays must be at least as
			// long or indexing throws. Cancellation is checked before each track, so a cancel
			// stops the adding partway through.
			for ( int i = 0; i < files.length && !isCancelled(); i++ ) {
				// Tracks added earlier in this loop count too, so a file repeated within files is
				// added once: a playlist holding a, given the files a, b, b, adds only b.
				if ( !holds(files[i]) ) {
					tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
				}
			}
			return this;
		}

		/**
		 * A linear scan, so adding n files to m tracks compares up to about n times m strings.
		 */
		private boolean holds(final String file) {
			for ( Track track : tracks ) {
				if ( track.file.equals(file) ) {
					return true;
				}
			}
			return false;
		}

		/**
		 * The new playlist, or null once cancelled.
		 */
		public Playlist build() {
			// The cancelled state stays; build doesn't move it to DONE.
			if ( isCancelled() ) {
				return null;
			}
			state = ExpandState.DONE;
			// The constructor copies the list again, so later addTracks calls don't change a built
			// playlist.
			return new Playlist(id, title, description, tracks, currentTrackIndex, currentPosition);
		}
	}
	
}
