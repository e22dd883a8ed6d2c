/*
 * Reads the title, artist, album and year tags on a background thread and passes them to the
 * callback on the main thread. A source that is an existing file is opened by path. Any other
 * source, null included, goes to the URL overload with no extra headers. A runtime failure gives a
 * fresh TrackMetadata, so the callback always gets an object. The retriever is released in the
 * finally block whether reading worked or not.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from a file path, or from its URL when it is not a local file, and
 * hands them to the callback.
 */
public class CachedTrackInfoTask extends AsyncTask<String, Void, TrackMetadata> implements TrackInfoLoader {
    private final ResultCallback callback;

    public CachedTrackInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... sources) {
        String source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source != null && new File(source).isFile()) retriever.setDataSource(source);
            else retriever.setDataSource(source, new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            // For example, setDataSource throws IllegalArgumentException on a source it cannot
            // open, and the result is then an empty TrackMetadata rather than an error.
            return new TrackMetadata();
        }
        finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onResult(metadata);
    }

    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return metadata;
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // extractMetadata returns null for a tag the source lacks, so that field becomes "".
        return value != null ? value : "";
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // The catch takes the checked IOException that release can declare and any runtime
            // error, so cleanup in the finally block never replaces the result.
            retriever.release();
        }
        catch (IOException | RuntimeException e) {
            // Already released.
        }
    }
}
