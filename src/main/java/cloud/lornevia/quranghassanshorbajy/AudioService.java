package cloud.lornevia.quranghassanshorbajy;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder on the playlist branch only, so that {@link Playlist#playerState} compiles: the
 * audio branch's AudioService (the playback service) replaces this file whole.
 */
public class AudioService extends Service {
	public enum PlayerState { Playing, Paused, Stopped, Preparing }

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
