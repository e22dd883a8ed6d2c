package cloud.lornevia.quranghassanshorbajy;

/**
 * A running track info lookup that the screen can cancel; AsyncTask.cancel implements it.
 */
public interface TrackInfoLoader {
    boolean cancel(boolean mayInterrupt);
}
