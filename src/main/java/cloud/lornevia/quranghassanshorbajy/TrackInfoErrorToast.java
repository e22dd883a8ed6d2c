/*
 * Closes the getting-track-info dialog and shows a long toast saying track info is unavailable;
 * the pending lookup fields stay as they are.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Podcast24237 owner;

    TrackInfoErrorToast(Podcast24237 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast24237.DIALOG_ID_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
