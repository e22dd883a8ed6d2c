package cloud.lornevia.quranghassanshorbajy;

final class TrackLoadListener implements MetadataLoader.MetadataListener {
    final Podcast24237 owner;
    final AudioItem audioItem;

    TrackLoadListener(Podcast24237 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        owner.showTrackInfo(this.audioItem, track);
    }

    @Override
    public final void onLoadError(String url, int statusCode) {
        // Only codes -3 and -1 remember the stream address as the bad one. Other codes leave owner unchanged.
        switch (statusCode) {
            case -3:
            case -1:
                //remember the stream address for these error codes
                owner.lastBadUrl = url;
                break;
            default:
                break;
        }
    }

}
