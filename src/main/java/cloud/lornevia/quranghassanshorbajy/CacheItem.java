package cloud.lornevia.quranghassanshorbajy;

import android.content.Context;

/**
 * One entry of the audio cache, keyed by the track URI: whether the file is fully downloaded,
 * its state, the saved play position (ms, -1 for none) and the path of the cached file.
 */
public class CacheItem {
	public enum CacheState {
		NONE(R.string.cache_state_none),
		READY(R.string.cache_state_ready),
		QUEUED(R.string.cache_state_queued),
		DOWNLOADING(R.string.cache_state_downloading),
		DOWNLOADED(R.string.cache_state_downloaded),
		CANCELLED(R.string.cache_state_cancelled),
		ERROR(R.string.cache_state_error),
		STREAMING(R.string.cache_state_streaming),
		PLAYING(R.string.cache_state_playing),
		PAUSED(R.string.cache_state_paused),
		STOPPED(R.string.cache_state_stopped);

		private final int labelRes;

		CacheState(int labelRes) {
			this.labelRes = labelRes;
		}

		/** The status line text for this state. */
		public String getLabel(Context context) {
			return context.getString(labelRes);
		}
	}

	public boolean complete;
	public CacheState status = CacheState.NONE;
	public int progress = -1;
	public String filePath = "";

	/** An item that stands for no entry: not complete, NONE, no position and no path. */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
