package cloud.lornevia.quranghassanshorbajy;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap from the app file named by FILENAME and broadcasts LOADED with
 * FILENAME and the map (AUDIO_CACHE). A file not yet written gives an empty map; a file that
 * cannot be read gives ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
		AudioCacheMap map = null;
		if (filename != null && filename.length() > 0) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
				map = AudioCacheMap.read(in);
			} catch (FileNotFoundException e) {
				map = new AudioCacheMap();
			} catch (IOException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Intent done = new Intent("cloud.lornevia.quranghassanshorbajy.AudioCacheLoader.broadcast." + (map != null ? "LOADED" : "ERROR"));
		done.addCategory(Intent.CATEGORY_DEFAULT);
		done.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME", filename);
		if (map != null)
			done.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUDIO_CACHE", map);
		sendBroadcast(done);
	}
}
