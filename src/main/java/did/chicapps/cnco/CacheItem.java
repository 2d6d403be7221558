/*
 * Holds the changeable state of one cached download; AudioCacheMap reads and writes its
 * package-private fields directly.
 */
package did.chicapps.cnco;

/**
 * One entry of an AudioCacheMap: the name of the cached file, its size, its download status and
 * whether the file has been downloaded.
 */
public class CacheItem {

	public enum Status {
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	String fileName = "";
	int size;
	Status status = Status.READY;
	boolean downloaded;

	/**
	 * Returns a new item on every call, so a caller who changes it affects no other caller.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
	
}
