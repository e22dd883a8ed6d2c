package cloud.lornevia.quranghassanshorbajy;

import android.widget.Toast;

/**
 * <p>
 * Closes the waiting dialog and shows a toast when there is no track to show info for.
 * </p>
 */
final class Podcast24236_TrackInfoErrorToast implements Runnable {
	final Podcast24236 podcast;

    Podcast24236_TrackInfoErrorToast(Podcast24236 podcast) {
    	this.podcast = podcast;
	}

	@Override
	public final void run() {
		// Only closes dialog 3 and shows a toast. Unlike the other two handlers, it does not call
		// finishOperation.
		podcast.removeDialog(Podcast24236.DIALOG_WAITING);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
