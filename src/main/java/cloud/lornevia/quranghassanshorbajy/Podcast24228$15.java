package cloud.lornevia.quranghassanshorbajy;

/**
 * <p>
 * Implementation of a {@code MetadataListener}
 * </p>
 */
final class Podcast24228$15 implements MetadataLoader.MetadataListener {
	final Podcast24228 podcast;
	final AudioItem item;

    Podcast24228$15(Podcast24228 podcast, final AudioItem item) {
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
