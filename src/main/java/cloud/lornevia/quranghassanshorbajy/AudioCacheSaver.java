/*
 * IntentService handles its intents one at a time on a worker thread, so saves are written in the
 * order they were sent. MODE_PRIVATE replaces the whole file each time, and AudioCacheLoader reads
 * it back with AudioCacheMap.read.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of each start intent (extra AUDIO_CACHE) to the app file named by
 * FILENAME, then broadcasts SAVED, or ERROR, with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
		// The map arrives as a copy rebuilt by AudioCacheMap.CREATOR, so it has no listener.
		AudioCacheMap map = intent.getParcelableExtra("cloud.lornevia.quranghassanshorbajy.extra.AUDIO_CACHE");
		String result = "ERROR";
		// A missing or empty name, or a missing map, skips writing and reports ERROR.
		if (filename != null && filename.length() > 0 && map != null) {
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)))) {
				map.write(out);
				// Set only once write has returned without an IOException.
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent done = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCacheSaver.broadcast." + result);
		done.addCategory(Intent.CATEGORY_DEFAULT);
		// The name is sent back so a receiver can tell which file the result is for; on ERROR it
		// may be null.
		done.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME", filename);
		sendBroadcast(done);
	}
}
