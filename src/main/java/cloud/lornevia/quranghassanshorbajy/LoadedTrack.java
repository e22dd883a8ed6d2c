package cloud.lornevia.quranghassanshorbajy;

/**
 * The status of a SHOUTcast stream as its "7.html" page reports it: current listeners, status,
 * peak listeners, max listeners, unique listeners, bitrate and the song title.
 */
public class LoadedTrack {
    private static final LoadedTrack EMPTY = new LoadedTrack();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int totalListeners;
    public int bitrate;
    String metadataText = "";

    /** The shared instance that stands for "no stream status"; compared with {@code ==}. */
    public static LoadedTrack empty() {
        return EMPTY;
    }

    /** The song title the stream reports, never null. */
    public String getMetadataText() {
        return metadataText != null ? metadataText : "";
    }
}
