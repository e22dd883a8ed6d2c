/*
 * Holds, for each track URI, whether its download is complete, its status, its progress and its
 * file path, and turns that table into a file stream or a Parcel and back in the same field order.
 * Setters create an entry on first use through entry, while getters never add one and read unknown
 * keys as CacheItem.empty(). Only status changes reach the listener.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache entries, keyed by track URI. The map travels to AudioCacheSaver and back from
 * AudioCacheLoader as a Parcelable; the listener stays behind. Entries are read from the list
 * screens' background tasks as well as the main thread, so every access is synchronized.
 */
public class AudioCacheMap implements CacheSnapshot, Parcelable {
	/** A shared empty map; AudioCacheService never uses it as its own. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps insertion order, so write and writeToParcel emit entries in the order
	 * their keys were first set, and a map read back keeps that order.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<>();
	/**
	 * Neither write nor writeToParcel stores it, so a map rebuilt by read or CREATOR has none
	 * until setListener is called.
	 */
	private Listener listener;

	public AudioCacheMap() {
	}

	/**
	 * Callers hold the lock, or own a map no other thread sees yet, as read and createFromParcel
	 * do; the first touch of a key adds a default CacheItem.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Unknown keys are not added, so queries for tracks never cached do not grow the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	@Override
	public synchronized boolean isDownloaded(String key) {
		return getItem(key).complete;
	}

	@Override
	public synchronized int getProgress(String key) {
		return getItem(key).progress;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).status;
	}

	@Override
	public synchronized String getFilePath(String key) {
		return getItem(key).filePath;
	}

	@Override
	public synchronized String getFileName(String key) {
		String path = getFilePath(key);
		// An empty path gives "" instead of a name; for example "/x/cache/audio/ab12.mp3" gives
		// "ab12.mp3".
		return path.length() > 0 ? new File(path).getName() : "";
	}

	@Override
	public String getDirectory() {
		// Not synchronized because it reads no entries.
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/" + getClass().getPackage().getName() + "/cache/audio").getPath();
	}

	/** The file name is a digest of the URI, so each URI gets its own file; the extension is kept. */
	@Override
	public String makePath(String key) {
		String name;
		try {
			StringBuilder hex = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits, leading zero kept, so byte 0x0a
			// writes "0a" and a SHA-1 name is 40 characters.
			for (byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			name = hex.toString();
		} catch (NoSuchAlgorithmException | IOException e) {
			// Without SHA-1 or UTF-8 the name falls back to the hex of the string hash, which two
			// URIs can share.
			name = Integer.toHexString(key.hashCode());
		}
		// The extension comes from the URL, so ".../surah1.mp3" ends up as "<digest>.mp3".
		String extension = MimeTypeMap.getFileExtensionFromUrl(key);
		if (extension != null && extension.length() > 0)
			name += "." + extension;
		return new File(getDirectory(), name).getPath();
	}

	@Override
	public synchronized void setComplete(String key, boolean complete) {
		entry(key).complete = complete;
	}

	@Override
	public synchronized void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	@Override
	public void setStatusWithProgress(String key, int progress, CacheItem.CacheState status) {
		// Only the progress write is locked here; setStatus takes the lock itself and calls the
		// listener after releasing it.
		synchronized (this) {
			entry(key).progress = progress;
		}
		setStatus(key, status);
	}

	/** The listener hears of the change outside the lock, and only when the status differs. */
	@Override
	public void setStatus(String key, CacheItem.CacheState status) {
		Listener notify;
		synchronized (this) {
			CacheItem item = entry(key);
			// An unchanged status returns early, so repeating a status fires no callback.
			if (item.status == status)
				return;
			item.status = status;
			// Copied under the lock so the callback below runs outside it.
			notify = listener;
		}
		if (notify != null)
			notify.onStatusChanged(key, status);
	}

	@Override
	public synchronized void setFilePath(String key, String filePath) {
		// Null is stored as "", so write (writeUTF rejects null) and getFileName use the path
		// without a check.
		entry(key).filePath = filePath != null ? filePath : "";
	}

	@Override
	public synchronized void setListener(Listener listener) {
		this.listener = listener;
	}

	/** Writes the entries to a cache file (AudioCacheSaver). */
	synchronized void write(DataOutputStream out) throws IOException {
		// Layout: an int count, then for each entry its key, complete flag, status name, progress
		// and file path; read must take them in this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeBoolean(item.complete);
			out.writeUTF(item.status.name());
			out.writeInt(item.progress);
			out.writeUTF(item.filePath);
		}
	}

	/** Reads entries written by write (AudioCacheLoader). */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// A count of zero or less reads no entries.
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = map.entry(in.readUTF());
			item.complete = in.readBoolean();
			// A name not in CacheState makes valueOf throw IllegalArgumentException, which
			// AudioCacheLoader catches.
			item.status = CacheItem.CacheState.valueOf(in.readUTF());
			item.progress = in.readInt();
			item.filePath = in.readUTF();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// Same field order as write, with complete sent as 1 or 0; createFromParcel must mirror
		// it.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeInt(item.complete ? 1 : 0);
			dest.writeString(item.status.name());
			dest.writeInt(item.progress);
			dest.writeString(item.filePath);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			AudioCacheMap map = new AudioCacheMap();
			for (int n = source.readInt(); n > 0; n--) {
				CacheItem item = map.entry(source.readString());
				item.complete = source.readInt() != 0;
				item.status = CacheItem.CacheState.valueOf(source.readString());
				item.progress = source.readInt();
				item.filePath = source.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
