/*
 * Opens the track info dialog for an audio item when no metadata could be read, after closing the
 * progress dialog and clearing the pending lookup.
 */
package cloud.lornevia.quranghassanshorbajy;

final class TrackInfoFallback implements Runnable {
    final Podcast24237 owner;
    final AudioItem audioItem;

    TrackInfoFallback(Podcast24237 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Podcast24237.DIALOG_ID_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        //no metadata available; show the item's own title and description only
        owner.trackInfoTitle = this.audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Podcast24237.DIALOG_ID_TRACK_INFO);
        // The event label sets this path apart from the "MediaMetadata" event that
        // TrackInfoCallback logs.
        Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
