package cloud.lornevia.quranghassanshorbajy;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP fetching for FileDownloader: opens the connection, checks its content type and copies
 * the body to a file while reporting progress.
 */
public class HttpDownloader {
	public interface ProgressListener {
		/** Bytes written so far; returning true stops the transfer. */
		boolean onProgress(long bytesSoFar);

		/** The content length, reported once before the body when the server gives it. */
		void onBytesWritten(long bytes);
	}

	/**
	 * Opens a GET connection to url. An HTTP error status throws an IOException with the status
	 * line, so the result is never null. userAgent may be null.
	 */
	public static HttpURLConnection connect(String url, String accept, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeoutMs);
		connection.setReadTimeout(readTimeoutMs);
		if (accept != null)
			connection.setRequestProperty("Accept", accept);
		if (userAgent != null)
			connection.setRequestProperty("User-Agent", userAgent);
		int code = connection.getResponseCode();
		if (code >= 400) {
			connection.disconnect();
			throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
		}
		return connection;
	}

	/** True when the response's content type, parameters aside, is one of mimeTypes. */
	public static boolean isUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes) {
		String type = connection.getContentType();
		if (type == null)
			return false;
		int semicolon = type.indexOf(';');
		if (semicolon >= 0)
			type = type.substring(0, semicolon);
		return mimeTypes.contains(type.trim().toLowerCase());
	}

	/**
	 * Copies the body to file. A transfer that fails or that the listener stops leaves no file
	 * behind, so a partial file is never taken for a downloaded one.
	 */
	public static void saveTo(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
		// getContentLengthLong is there from API 24; the app runs from API 16.
		long length = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? connection.getContentLengthLong() : connection.getContentLength();
		if (length >= 0)
			listener.onBytesWritten(length);
		boolean stopped = false;
		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			long total = 0;
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
				total += count;
				if (listener.onProgress(total)) {
					stopped = true;
					break;
				}
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			connection.disconnect();
		}
		if (stopped)
			file.delete();
	}
}
