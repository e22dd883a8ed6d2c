package cloud.lornevia.quranghassanshorbajy;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound. It copies the track (an asset
 * under AUDIO_FOLDER, a local file, or the downloaded copy of a remote track) to shared storage,
 * adds the copy to the media store and sets it with RingtoneManager, then broadcasts RINGTONE_SET,
 * or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "cloud.lornevia.quranghassanshorbajy.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent != null ? intent.getParcelableExtra(PREFIX + "AUDIO_ITEM") : null;
		String result = "ERROR";
		if (item != null && item.url != null) {
			int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
			try (InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"))) {
				Uri uri = store(in, item, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				result = "RINGTONE_SET";
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent();
		broadcast.setAction(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcast);
	}

	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
		// A remote track is read from the file its download was saved to.
		return new FileInputStream(item.isLocalFile() ? Uri.parse(item.url).getPath() : new AudioCacheMap().makePath(item.url));
	}

	// Copies the track into the folder of its sound type and returns its media store uri.
	private Uri store(InputStream in, AudioItem item, int type) throws IOException {
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		String name = Uri.parse(item.url).getLastPathSegment();
		String extension = MimeTypeMap.getFileExtensionFromUrl(item.url);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

		Uri uri;
		OutputStream out;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			out = uri != null ? getContentResolver().openOutputStream(uri) : null;
		} else {
			File folder = Environment.getExternalStoragePublicDirectory(directory);
			folder.mkdirs();
			File file = new File(folder, name);
			out = new FileOutputStream(file);
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
		}
		if (out == null)
			throw new IOException("Unable to store " + name);
		try {
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) > 0; )
				out.write(buffer, 0, count);
		} finally {
			out.close();
		}
		if (uri == null)
			throw new IOException("Unable to add " + name + " to the media store");
		return uri;
	}
}
