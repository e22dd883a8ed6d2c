package cloud.lornevia.quranghassanshorbajy;

/**
 * Receives the tags a track info task has read, on the main thread; never null.
 */
public interface ResultCallback {
    void onResult(TrackMetadata metadata);
}
