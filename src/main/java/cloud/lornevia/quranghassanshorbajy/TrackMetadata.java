package cloud.lornevia.quranghassanshorbajy;

/**
 * The tags read from an audio file; "" for a missing tag.
 */
public class TrackMetadata {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
