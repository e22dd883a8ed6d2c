package cloud.lornevia.quranghassanshorbajy;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the SHOUTcast status page "7.html" of a stream, e.g. http://host:8000/7.html for
 * http://host:8000/stream, into a LoadedTrack. On failure the listener gets
 * onLoadError(streamUrl, code), then always onTrackLoaded(LoadedTrack.empty()).
 */
public class MetadataLoader extends AsyncTask<String, Void, LoadedTrack> implements TrackInfoLoader {

    /** The page is not a status page. */
    public static final int ERROR_INVALID_PAGE = -1;
    /** The server could not be reached or the connection broke. */
    public static final int ERROR_CONNECTION = -2;
    /** The server answered without a status page (HTTP status other than 200). */
    public static final int ERROR_NO_PAGE = -3;

    public interface MetadataListener {
        void onTrackLoaded(LoadedTrack track);

        default void onLoadError(String url, int result) {
        }
    }

    private final MetadataListener listener;
    private String streamUrl;
    private int errorCode;

    public MetadataLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadedTrack doInBackground(String... urls) {
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            connection = (HttpURLConnection) new URL(stream, "/7.html").openConnection();
            // SHOUTcast servers send the stream itself to anything but a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_PAGE;
                return null;
            }
            LoadedTrack track = parse(read(connection.getInputStream()));
            if (track == null) errorCode = ERROR_INVALID_PAGE;
            return track;
        }
        catch (IOException | RuntimeException e) {
            errorCode = ERROR_CONNECTION;
            return null;
        }
        finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(LoadedTrack track) {
        if (track == null) {
            listener.onLoadError(streamUrl, errorCode);
            track = LoadedTrack.empty();
        }
        listener.onTrackLoaded(track);
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // The page is a single short line; a stream sent instead is cut off.
            while (out.size() < 16384 && (count = in.read(buffer)) != -1) out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
        finally {
            in.close();
        }
    }

    /**
     * Parses "current,status,peak,max,unique,bitrate,song title" inside the page's body; the
     * title may hold commas. Null when the page does not have that form.
     */
    static LoadedTrack parse(String html) {
        String text = html.replaceAll("(?s)<[^>]*>", "").trim();
        String[] fields = text.split(",", 7);
        if (fields.length < 6) return null;
        try {
            LoadedTrack track = new LoadedTrack();
            track.currentListeners = Integer.parseInt(fields[0].trim());
            track.online = Integer.parseInt(fields[1].trim());
            track.peakListeners = Integer.parseInt(fields[2].trim());
            track.maxListeners = Integer.parseInt(fields[3].trim());
            track.totalListeners = Integer.parseInt(fields[4].trim());
            track.bitrate = Integer.parseInt(fields[5].trim());
            track.metadataText = fields.length > 6 ? fields[6].trim() : "";
            return track;
        }
        catch (NumberFormatException e) {
            return null;
        }
    }
}
