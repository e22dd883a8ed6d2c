package cloud.lornevia.quranghassanshorbajy;

final class TrackLoadListener implements TrackLoader.Listener {
    final Podcast24237 owner;
    final AudioItem audioItem;

    TrackLoadListener(Podcast24237 thiz, AudioItem audioItem) {
        this.owner = thiz;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        Podcast24237.access$2500(owner, this.audioItem, track);
    }

    @Override
    public final void onError(String badHtml, int statusCode) {
        // Only codes -3 and -1 keep the response text. Other codes leave owner unchanged.
        switch (statusCode) {
            case -3:
            case -1:
                //remember the response text for these error codes
                owner.lastBadHtml = badHtml;
                break;
            default:
                break;
        }
    }

}
