package cloud.lornevia.quranghassanshorbajy;

/**
 * How an episode plays: streamed, or downloaded to the cache first and then played. The names
 * are the values of the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
