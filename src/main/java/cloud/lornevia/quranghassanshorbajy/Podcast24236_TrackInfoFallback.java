package cloud.lornevia.quranghassanshorbajy;

/**
 * <p>
 * Shows the track info dialog with only the title and description, when the asset fails to open.
 * </p>
 */
final class Podcast24236_TrackInfoFallback implements Runnable {
	final Podcast24236 podcast;
	final AudioItem item;

    Podcast24236_TrackInfoFallback(Podcast24236 podcast, final AudioItem item) {
    	this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		// Same dialog as the metadata path, but only the title and description are filled in.
		// Every other field is set to an empty string.
		podcast.removeDialog(Podcast24236.DIALOG_WAITING);
		podcast.finishOperation();
		podcast.enableDisableViews();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.resetTrackInfoScroll();
		podcast.showingTrackInfo = true;
		podcast.showDialog(Podcast24236.DIALOG_TRACK_INFO);
		// The label tells this path apart from the metadata path in analytics.
		Analytics.logEvent("Podcast", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
