package cloud.lornevia.quranghassanshorbajy;

import android.os.Environment;

/**
 * State of the external storage that holds the download cache.
 */
public class StorageUtils {
	/** True when external storage is mounted read-write. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** True when external storage is mounted, read-write or read-only. */
	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}
}
