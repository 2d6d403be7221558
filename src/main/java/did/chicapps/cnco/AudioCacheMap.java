/*
 * Keeps the cache entries of one cache file, keyed by source URI, in a LinkedHashMap ordered by
 * access. Adding one item past the limit evicts the least recently used entry and deletes its
 * audio file. Every public method synchronizes on the map, and the setters create missing entries
 * through item. write and read turn the whole map, folder included, into the binary form that
 * AudioCacheSaver and AudioCacheLoader store. generateFileName picks a name that collides neither
 * with a file on disk nor with another entry.
 */
package did.chicapps.cnco;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by the URI each is downloaded from, in least recently used
 * order. It holds at most the size it was made with: one item more drops the least recently used
 * one, deletes its file and tells deleteListener.
 */
public class AudioCacheMap {

	/**
	 * Called from eviction with the evicted key, the path it tried to delete and whether that file
	 * is now gone.
	 */
	public interface DeleteListener {
		void onDeleted(String filename, String path, boolean success);
	}

	/**
	 * With a limit of 0, every put is evicted again at once, because removeEldestEntry sees a size
	 * of 1, which is greater than 0. This map therefore stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Read from the eviction callback through AudioCacheMap.this, so it may be set or replaced
	 * after construction.
	 */
	DeleteListener deleteListener;
	AudioCacheManager.ItemStatusListener statusListener;
	/**
	 * Default folder for the audio files. read replaces it with the folder stored in the file, and
	 * every path is built from it, including the file deleted on eviction.
	 */
	private String directory = new File(Environment.getExternalStorageDirectory(),
			"Android/data/did.chicapps.cnco/cache/audio").getAbsolutePath();
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxSize, final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument, true, orders entries by access: get and put move an entry to the
		// end, so the first entry is the least recently used. containsKey and iteration don't
		// reorder entries.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
				// LinkedHashMap asks this after each put of a new key. Example: with maxSize 3,
				// putting a fourth key makes the size 4, so the eldest entry is removed and three
				// remain.
				if ( size() <= maxSize ) {
					return false;
				}
				final String path = pathOf(eldest.getValue());
				final File file = new File(path);
				// A file that doesn't exist counts as deleted, so success is false only when
				// delete fails on an existing file.
				final boolean success = !file.exists() || file.delete();
				if ( AudioCacheMap.this.deleteListener != null ) {
					AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), path, success);
				}
				return true;
			}
		};
	}

	/**
	 * Because missing entries are created here, every setter can add a key and so evict another
	 * entry. An existing key is moved to the most recently used end by get.
	 */
	private CacheItem item(final String key) {
		CacheItem item = items.get(key);
		if ( item == null ) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private String pathOf(final CacheItem item) {
		// An item without a file name yields an empty path, never the folder itself.
		return item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
	}

	/**
	 * Adds the other map's items to this one; where both hold a key, the other map's item wins.
	 */
	public void merge(final AudioCacheMap other) {
		final Map<String, CacheItem> copy;
		// The copy is taken under the other map's lock and the put under this one's, so the two
		// locks are held one after the other and never both at once. Where both maps hold a key,
		// the other map's item object is shared, not copied, and putAll can evict entries past the
		// limit.
		synchronized ( other ) {
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized ( this ) {
			items.putAll(copy);
		}
	}

	public synchronized boolean hasItem(final String key) {
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		// A missing key gets a fresh item that is not stored, so setting its fields changes
		// nothing in the map. A present key counts as used and moves to the most recent end.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(final String key) {
		final CacheItem item = items.get(key);
		// Only the downloaded flag counts, not the status, and a key never seen is not cached.
		return item != null && item.downloaded;
	}

	public synchronized void setStatus(final String key, final CacheItem.Status status) {
		// item(key) may add the key, and evict another entry, before the status is set.
		item(key).status = status;
		// The listener runs while this map's lock is held.
		if ( statusListener != null ) {
			statusListener.onStatusChanged(key, status);
		}
	}

	public synchronized void setSize(final String key, final int size) {
		item(key).size = size;
	}

	public synchronized void setSizeAndStatus(final String key, final int size, final CacheItem.Status status) {
		setSize(key, size);
		setStatus(key, status);
	}

	public synchronized void setDownloaded(final String key, final boolean downloaded) {
		item(key).downloaded = downloaded;
	}

	public synchronized void setFileName(final String key, final String fileName) {
		item(key).fileName = fileName;
	}

	public synchronized String getFileName(final String key) {
		return getItem(key).fileName;
	}

	public synchronized String getPath(final String key) {
		return pathOf(getItem(key));
	}

	public synchronized String getDirectory() {
		return directory;
	}

	/**
	 * A name for the key's file, from the last segment of the URI, that no file in the folder and
	 * no other item has: "song.mp3", else "song-1.mp3", "song-2.mp3" and so on.
	 */
	public synchronized String generateFileName(final String key) {
		String name = Uri.parse(key).getLastPathSegment();
		if ( name == null || name.length() == 0 ) {
			name = "audio";
		}
		final int dot = name.lastIndexOf('.');
		// A dot at position 0 is not taken as the start of an extension: .mp3 gives the base .mp3
		// and the candidates .mp3-1, .mp3-2 and so on. A name without a dot, such as track, gives
		// track-1 next.
		final String base = dot > 0 ? name.substring(0, dot) : name;
		final String extension = dot > 0 ? name.substring(dot) : "";
		String candidate = name;
		// The loop runs until a free name is found. Each pass checks the disk and scans every
		// item, so a name already taken with k suffixes costs k+1 full checks.
		for ( int i = 1; isTaken(key, candidate); i++ ) {
			candidate = base + "-" + i + extension;
		}
		return candidate;
	}

	private boolean isTaken(final String key, final String name) {
		// A file that exists on disk counts as taken even when it is this key's own file, so
		// asking again for a downloaded key gives a new name.
		if ( new File(directory, name).exists() ) {
			return true;
		}
		for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
			if ( !entry.getKey().equals(key) && name.equals(entry.getValue().fileName) ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the folder, then each item's key, file name, size, status and downloaded flag, least
	 * recently used first.
	 */
	synchronized void write(final OutputStream stream) throws IOException {
		// The streams are not closed here; the caller owns the underlying stream and closes it.
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
		out.writeUTF(directory);
		out.writeInt(items.size());
		for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.fileName);
			out.writeInt(item.size);
			// Statuses are stored by constant name, so renaming a Status constant makes older
			// files fail in read.
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
		}
		// The caller closes only its own stream, which doesn't empty this buffer, so without this
		// flush the buffered bytes would never reach the file.
		out.flush();
	}

	/**
	 * Reads what write wrote. An unknown status name throws IllegalArgumentException.
	 */
	synchronized void read(final InputStream stream) throws IOException {
		final DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		// Reading replaces the folder but adds to the entries already present instead of clearing
		// them.
		directory = in.readUTF();
		// Records come least recently used first, so putting them in order restores the stored
		// recency. More records than the limit evict the earliest ones as they arrive.
		for ( int count = in.readInt(); count > 0; count-- ) {
			final String key = in.readUTF();
			final CacheItem item = new CacheItem();
			item.fileName = in.readUTF();
			item.size = in.readInt();
			item.status = CacheItem.Status.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			items.put(key, item);
		}
	}
	
}
