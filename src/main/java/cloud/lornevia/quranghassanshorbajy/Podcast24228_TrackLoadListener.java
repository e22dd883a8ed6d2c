package cloud.lornevia.quranghassanshorbajy;

/**
 * <p>
 * Hands loaded stream metadata to loadTrackInfo, or remembers the stream URL when it fails.
 * </p>
 */
final class Podcast24228_TrackLoadListener implements MetadataLoader.MetadataListener {
	final Podcast24228 podcast;
	final AudioItem item;

    Podcast24228_TrackLoadListener(Podcast24228 podcast, final AudioItem item) {
    	this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final LoadedTrack loadedTrack) {
		podcast.loadTrackInfo(item, loadedTrack);
	}

	@Override
	public final void onLoadError(final String url, final int result) {
		// The loader passes the stream URL; isNewBadUrl compares it with the item URL.
		switch (result) {
		// Only results -3 and -1 store the URL. Any other result leaves lastBadUrl as it was.
		case -3:
		case -1:
			podcast.lastBadUrl = url;
			break;
		}
	}
}
