/*
 * Declares what a client can ask of the audio cache: look up, update, download and delete items of
 * the current cache map, each named by the URI it is downloaded from, and register one listener
 * for status changes.
 */
package did.chicapps.cnco;

import android.app.PendingIntent;

/**
 * What a client bound to the audio cache can do with the items of the current cache map.
 */
public interface AudioCacheManager {

	/**
	 * AudioCacheMap.setStatus calls this with the item's key, which is the URI and not a file
	 * name, while it holds that map's lock, so a slow listener holds up every other call on the
	 * map.
	 */
	interface ItemStatusListener {
		void onStatusChanged(String filename, CacheItem.Status status);
	}

	boolean hasItem(String fromUri);

	CacheItem getItem(String fromUri);

	boolean isCached(String fromUri);

	String getItemPath(String fromUri);

	String getItemName(String fromUri);

	String getCacheDirectory();

	void setItemStatus(String fromUri, CacheItem.Status status);

	void setItemSize(String fromUri, int mapSize);

	void setItemSizeAndStatus(String fromUri, int mapSize, CacheItem.Status status);

	void setItemDownloaded(String fromUri, boolean isDownloaded);

	boolean downloadFile(String fromUri);

	boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCachedFile(String fromUri);

	void setStatusListener(ItemStatusListener listener);
	
}
