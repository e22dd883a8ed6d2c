package cloud.lornevia.quranghassanshorbajy;

/**
 * <p>
 * Fills the track info from a track's metadata and shows the track info dialog.
 * </p>
 */
final class Podcast24236_TrackInfoCallback implements ResultCallback {
	final Podcast24236 podcast;
	final AudioItem item;

    Podcast24236_TrackInfoCallback(Podcast24236 podcast, final AudioItem item) {
    	this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		// The waiting dialog is removed before the fields are filled in. The track info dialog is
		// shown only after showingTrackInfo is set.
		podcast.removeDialog(Podcast24236.DIALOG_WAITING);
		podcast.finishOperation();
		podcast.trackInfoTitle = item.title;
		if (metadata != null) {
			podcast.trackInfoArtist = metadata.artist;
			podcast.trackInfoAlbum = metadata.album;
			podcast.trackInfoYear = metadata.year;
		}
		else {
			// Without metadata these become empty strings, not null. The title and description
			// still come from the item.
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.resetTrackInfoScroll();
		podcast.showingTrackInfo = true;
		podcast.enableDisableViews();
		podcast.showDialog(Podcast24236.DIALOG_TRACK_INFO);
		Analytics.logEvent("Podcast", "Show Track Info", "MediaMetadata");
	}
}
