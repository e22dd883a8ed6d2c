/*
 * Tags are read off the main thread: doInBackground opens a MediaMetadataRetriever on the
 * descriptor's byte range and reads it with CachedTrackInfoTask.readTags, then onPostExecute hands
 * the result to the callback on the main thread.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the assets and hands them to the callback.
 */
public class AssetTrackInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements TrackInfoLoader {
    private final ResultCallback callback;

    public AssetTrackInfoTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used, so execute must be given at least one or this line
        // throws.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor points into the packed
            // app file rather than a file of its own.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return CachedTrackInfoTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            // A source the retriever rejects gives an empty TrackMetadata, not null.
            return new TrackMetadata();
        }
        finally {
            // Runs on both paths, so the retriever and the descriptor are closed whether or not
            // reading worked.
            CachedTrackInfoTask.release(retriever);
            try {
                descriptor.close();
            }
            catch (IOException e) {
                // Nothing left to read from it.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onResult(metadata);
    }
}
