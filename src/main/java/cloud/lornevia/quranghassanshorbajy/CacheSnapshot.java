package cloud.lornevia.quranghassanshorbajy;

/**
 * Read and write access to the audio cache entries, keyed by track URI. Accessors of a URI
 * without an entry return the defaults of CacheItem.empty(); the setters create the entry.
 */
public interface CacheSnapshot {
	CacheItem getItem(String key);

	boolean contains(String key);

	boolean isDownloaded(String key);

	int getProgress(String key);

	/** Never null: NONE when there is no entry. */
	CacheItem.CacheState getStatus(String key);

	String getFilePath(String key);

	String getFileName(String key);

	/** The directory that holds the cached files. */
	String getDirectory();

	/** A path under getDirectory() that is distinct for each key. */
	String makePath(String key);

	void setComplete(String key, boolean complete);

	void setProgress(String key, int progress);

	void setStatusWithProgress(String key, int progress, CacheItem.CacheState status);

	void setStatus(String key, CacheItem.CacheState status);

	void setFilePath(String key, String filePath);

	void setListener(Listener listener);

	interface Listener {
		/** Called when the status of an entry changes to another value. */
		void onStatusChanged(String key, CacheItem.CacheState status);
	}
}
