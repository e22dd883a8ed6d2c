/*
 * Receives track metadata for one audio item and copies it, with the item's own title and
 * description, into the owner's track-info fields. It then clears the pending lookup state, closes
 * the progress dialog and opens the track info dialog.
 */
package cloud.lornevia.quranghassanshorbajy;

/**
 * Fills in the track info of an audio item from its metadata and shows the
 * track info dialog.
 */
final class TrackInfoCallback implements ResultCallback {
    final Podcast24237 owner;
    final AudioItem audioItem;
    TrackInfoCallback(Podcast24237 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        owner.removeDialog(Podcast24237.DIALOG_ID_GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
        owner.trackInfoTitle = this.audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left null.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.audioItem.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        this.owner.showDialog(Podcast24237.DIALOG_ID_TRACK_INFO);
        Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
    }
}
