/*
 * Keeps an in-memory audio cache map keyed by source URI, answers the CacheSnapshot queries and
 * setters by delegating to that map, and drives downloads, deletions, saves and loads by starting
 * other services and reacting to their broadcasts. Intents reaching onStartCommand pick an action
 * that runs startDownload, deleteCachedFile, saveCache or loadCache. Three inner receivers turn
 * FileDownloader, AudioCacheSaver and AudioCacheLoader broadcasts into map updates and AudioCache
 * broadcasts. Every status change in the map is rebroadcast and then passed to an optional
 * listener. Switching files through requestFile saves the current file first and loads the new one
 * once the save reports SAVED, CANCELLED or ERROR.
 */
package cloud.lornevia.quranghassanshorbajy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import cloud.lornevia.quranghassanshorbajy.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheSnapshot {
	/**
	 * Path of the last cache file whose LOADED broadcast matched; empty until then, and onDestroy
	 * saves the map back to it.
	 */
	private String loadedFile = "";
	/**
	 * File asked for by requestFile while another is loaded; the saver receiver loads it once the
	 * current save finishes, and it is cleared when its load starts or completes.
	 */
	private String pendingFile = "";

	private boolean saving;
	/**
	 * Path of the save in flight, empty when idle; saver broadcasts naming any other file are
	 * ignored, and saveCache will not start a second save of the same file.
	 */
	private String savingFile;
	private boolean loading;
	/**
	 * Path of the load in flight, empty when idle; loader broadcasts naming any other file are
	 * ignored, and loadCache will not restart a load of the same file.
	 */
	private String loadingFile;

	/**
	 * External listener set through setListener; the map's own listener forwards each status
	 * change here after broadcasting it.
	 */
	private CacheSnapshot.Listener listener;

	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheSaverReceiver saveReceiver;
	private AudioCacheLoaderReceiver loadReceiver;

	/**
	 * The live map; a LOADED broadcast replaces it whole and onDestroy sets it to null, after
	 * which every delegate method returns its default.
	 */
	private CacheSnapshot cache = new AudioCacheMap();
	private final Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get a ServiceBinder around this service so they can call its methods
		// directly.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when a client binds again after all clients
		// have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();

		// Each status change in the map is first sent as a STATUS_CHANGE broadcast, then given to
		// the external listener if one is set; the loader receiver installs the same pair on any
		// map it loads.
		cache.setListener(new Listener() {
			@Override
			public final void onStatusChanged(String key, CacheState status) {
				broadcastStatus(key, status);
				if (listener != null)
					listener.onStatusChanged(key, status);
			}
		});

		// Receivers are registered only while their field is null, so each one is registered at
		// most once per instance and unregistered in onDestroy.
		if (downloadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				registerAppReceiver(downloadReceiver, intentFilter);
		}

		if (saveReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saveReceiver = new AudioCacheSaverReceiver();
			if (saveReceiver != null) {
				registerAppReceiver(saveReceiver, intentFilter);
				// A new saver receiver starts with no save in flight, so broadcasts naming any
				// file are ignored until saveCache sets savingFile.
				saving = false;
				savingFile = "";
			}
		}

		if (loadReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("cloud.lornevia.quranghassanshorbajy.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("cloud.lornevia.quranghassanshorbajy.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loadReceiver = new AudioCacheLoaderReceiver();
			if (loadReceiver != null) {
				registerAppReceiver(loadReceiver, intentFilter);
				// A new loader receiver starts with no load in flight, so broadcasts naming any
				// file are ignored until loadCache sets loadingFile.
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
		// From API 33 on, the RECEIVER_NOT_EXPORTED flag keeps these receivers from getting
		// broadcasts sent by other apps; older versions take no such flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, intentFilter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();

		// START and SET_ITEM do nothing beyond starting the service; an unknown action also falls
		// through to the return.
		if (action.equals("cloud.lornevia.quranghassanshorbajy.AudioCache.action.START")) {
			// Ignored
		} else if (action.equals("cloud.lornevia.quranghassanshorbajy.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to the default cache file name, for
			// both save and load.
			if (file == null || file.length() == 0)
				file = "cloud.lornevia.quranghassanshorbajy_cache.dat";
			saveCache(file);
		} else if (action.equals("cloud.lornevia.quranghassanshorbajy.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
			if (file == null || file.length() == 0)
				file = "cloud.lornevia.quranghassanshorbajy_cache.dat";
			loadCache(file);
		} else if (action.equals("cloud.lornevia.quranghassanshorbajy.AudioCache.action.SET_ITEM")) {
			// Ignored
		} else if (action.equals("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
			// Both flags default to false when the extra is absent.
			final boolean overwrite = intent.getBooleanExtra("cloud.lornevia.quranghassanshorbajy.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);

			startDownload(fromUri, overwrite, autoplay);
		} else if (action.equals("cloud.lornevia.quranghassanshorbajy.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");

			deleteCachedFile(fromUri);
		}

		// Without new intents Android does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Receivers go first, so results of work still in flight, including the final save below,
		// are no longer heard.
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (saveReceiver != null) {
			unregisterReceiver(saveReceiver);
			saveReceiver = null;
			// Resetting savingFile here lets the saveCache call below go ahead even if a save of
			// loadedFile was already in flight.
			saving = false;
			savingFile = "";
		}

		if (loadReceiver != null) {
			unregisterReceiver(loadReceiver);
			loadReceiver = null;
			loading = false;
			loadingFile = "";
		}

		// Must run before cache is set to null, since saveCache returns at once on a null map;
		// when nothing was ever loaded loadedFile is empty and no save starts.
		saveCache(loadedFile);

		// The map's listener refers to this service, so it is detached before the map is dropped.
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}

	@Override
	public final CacheItem getItem(String key) {
		if (cache != null)
			return cache.getItem(key);
		// After onDestroy the getters fall back to an empty item, false, -1, NONE or an empty
		// string, and the setters do nothing.
		return CacheItem.empty();
	}

	@Override
	public final boolean contains(String key) {
		if (cache != null)
			return cache.contains(key);
		return false;
	}

	@Override
	public final boolean isDownloaded(String key) {
		if (cache != null)
			return cache.isDownloaded(key);
		return false;
	}

	@Override
	public final int getProgress(String key) {
		if (cache != null)
			return cache.getProgress(key);
		// -1 stands for no progress when there is no map.
		return -1;
	}

	@Override
	public final CacheState getStatus(String key) {
		if (cache != null)
			return cache.getStatus(key);
		return CacheState.NONE;
	}

	@Override
	public final String getFilePath(String key) {
		if (cache != null)
			return cache.getFilePath(key);
		return "";
	}

	@Override
	public final String getFileName(String key) {
		if (cache != null)
			return cache.getFileName(key);
		return "";
	}

	@Override
	public final String getDirectory() {
		if (cache != null)
			return cache.getDirectory();
		return "";
	}

	@Override
	public final String makePath(String key) {
		if (cache != null)
			return cache.makePath(key);
		return "";
	}

	@Override
	public final void setComplete(String key, boolean complete) {
		if (cache != null)
			cache.setComplete(key, complete);
	}

	@Override
	public final void setProgress(String key, int progress) {
		if (cache != null)
			cache.setProgress(key, progress);
	}

	@Override
	public final void setStatusWithProgress(String key, int progress, CacheState status) {
		if (cache != null)
			cache.setStatusWithProgress(key, progress, status);
	}

	@Override
	public final void setStatus(String key, CacheState status) {
		if (cache != null)
			cache.setStatus(key, status);
	}

	@Override
	public final void setFilePath(String key, String filePath) {
		if (cache != null)
			cache.setFilePath(key, filePath);
	}

	@Override
	public final void setListener(Listener listener) {
		// Only the service keeps this listener; the map's own listener, set in onCreate, forwards
		// to it.
		this.listener = listener;
	}

	/**
	 * Returns true when the file is already cached or a download was handed to FileDownloader,
	 * false for a null map, a null or empty URI, or unavailable storage.
	 */
	public final boolean startDownload(final String fromUri, final boolean overwrite, final boolean autoplay) {
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return false;

		// Unless overwriting, reuse a file that is already downloaded
		if (!overwrite && cache.isDownloaded(fromUri)) {
			String toPath = cache.getFilePath(fromUri);
			File out = new File(toPath);
			// An entry marked downloaded whose file has gone falls through and is downloaded
			// again.
			if (out.exists()) {
				// the file exists, let's not start download
				cache.setStatus(fromUri, CacheItem.CacheState.READY);

				Intent intent = new Intent();
				intent.setAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", fromUri);
				intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TO_PATH", toPath);
				intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", autoplay);
				sendBroadcast(intent);

				return true;
			}
		}

		if (StorageUtils.isStorageAvailable()) {
			// The entry becomes QUEUED before its path is set, so listeners see the queued state
			// first.
			cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
			File directory = new File(cache.getDirectory());
			// The cache directory is created if missing; the result of mkdirs is not checked.
			directory.mkdirs();
			String filePath = cache.makePath(fromUri);
			cache.setFilePath(fromUri, filePath);

			// Start service to download file
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", fromUri);
			// The path sent to the downloader is read back from the map, the value makePath just
			// stored for this URI.
			intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TO_PATH", cache.getFilePath(fromUri));
			intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", autoplay);
			intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.OVERWRITE", overwrite);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("cloud.lornevia.quranghassanshorbajy.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

			startService(intent);

			return true;
		}
		return false;
	}

	/**
	 * Only a DOWNLOADING entry gets a CANCEL intent to FileDownloader; any other status, including
	 * QUEUED, does nothing here.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return;

		CacheState status = cache.getStatus(fromUri);
		if (status == CacheState.QUEUED) {
			// Queued downloads are left as they are
		} else if (status == CacheState.DOWNLOADING) {
			Intent intent = new Intent("cloud.lornevia.quranghassanshorbajy.FileDownloader.action.CANCEL",
					null, getApplicationContext(), FileDownloader.class);
			intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", fromUri);
			startService(intent);
		}
	}

	/**
	 * Returns false for a null map, a null or empty URI, unavailable storage or an entry not
	 * marked downloaded; otherwise returns true, before any async delete has finished.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		if (cache == null || fromUri == null || fromUri.length() <= 0)
			return false;

		if (!StorageUtils.isStorageAvailable())
			return false;

		if (!cache.isDownloaded(fromUri))
			return false;

		final String filePath = cache.getFilePath(fromUri);

		// An empty stored path counts as success and changes nothing.
		if (filePath == null || filePath.length() <= 0)
			return true;

		File out = new File(filePath);
		// A file already gone is only marked incomplete and READY; no DELETED broadcast is sent.
		if (!out.exists()) {
			cache.setComplete(fromUri, false);
			cache.setStatus(fromUri, CacheState.READY);
			return true;
		}

		// delete the file, then report the result
		new FileDeleter(new FileDeleter.DeleteCallback() {
			@Override
			public final void onResult(boolean success) {
				// The service's own setters, which do nothing once onDestroy has cleared the cache.
				if (success) {
					setComplete(fromUri, false);
					setStatus(fromUri, CacheState.READY);
					broadcastDeleted(fromUri, filePath);
				} else {
					// The message comes from the unable_to_delete_file string resource, formatted
					// with the file path.
					String error = getString(R.string.unable_to_delete_file, filePath);
					broadcastError(fromUri, error);
				}
			}
		}).execute(filePath);

		return true;
	}

	/**
	 * DELETED carries the source URI and the path that was removed.
	 */
	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", fromUri);
		intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FROM_URI and no ERROR_MESSAGE.
	 */
	final void broadcastError() {
		broadcastError(null, null);
	}

	final void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (errorMessage != null)
			intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE", errorMessage);
		// FROM_URI is always present, empty when no URI is given. ERROR_MESSAGE is added only
		// when there is one.
		intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", fromUri == null ? "" : fromUri);
		sendBroadcast(intent);
	}

	/**
	 * CANCELLED carries the path of the save or load that was cancelled under FILENAME.
	 */
	final void broadcastCancelled(String filePath) {
		Intent intent = new Intent();
		intent.setAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME", filePath);
		sendBroadcast(intent);
	}

	/**
	 * STATUS holds the enum constant's name, such as READY, and FILE holds the cache key.
	 */
	final void broadcastStatus(String key, CacheState status) {
		Intent intent = new Intent();
		intent.setAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.STATUS", status.name());
		intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FILE", key);
		sendBroadcast(intent);
	}

	/**
	 * Translates FileDownloader broadcasts into map updates; each branch ignores a null or empty
	 * URI and any URI the map does not contain, so stray broadcasts add no entries.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri))
					return;
				final String toPath = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.TO_PATH");
				// The DOWNLOADING status change fires the map's listener before the AudioCache
				// DOWNLOADING broadcast goes out.
				cache.setStatus(fromUri, CacheState.DOWNLOADING);

				Intent i = new Intent();
				i.setAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADING");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", fromUri);
				i.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TO_PATH", toPath);
				sendBroadcast(i);
			}

			if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri))
					return;
				final String toPath = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.TO_PATH");

				// The complete flag is set before the status, so when the DOWNLOADED status change
				// is broadcast the entry is already marked complete.
				cache.setComplete(fromUri, true);
				cache.setStatus(fromUri, CacheState.DOWNLOADED);
				final boolean autoplay = intent.getBooleanExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", false);

				Intent i = new Intent();
				i.setAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.DOWNLOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI", fromUri);
				i.putExtra("cloud.lornevia.quranghassanshorbajy.extra.TO_PATH", toPath);
				i.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUTOPLAY", autoplay);
				sendBroadcast(i);
			} else if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri))
					return;

				// A cancelled download only changes status; no AudioCache CANCELLED broadcast is
				// sent, since that one is for save and load files.
				cache.setStatus(fromUri, CacheState.CANCELLED);
			} else if ("cloud.lornevia.quranghassanshorbajy.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri))
					return;

				cache.setStatus(fromUri, CacheState.ERROR);
				final String errorMessage = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.ERROR_MESSAGE");
				// With an empty or missing message the generic broadcastError is used, and that
				// one sends an empty FROM_URI rather than this URI.
				if (errorMessage != null && errorMessage.length() > 0)
					broadcastError(fromUri, errorMessage);
				else
					broadcastError();
			}
		}
	}

	/**
	 * Handles AudioCacheSaver results for the save in flight; each of the three outcomes clears
	 * the saving state and then starts the load of any pending file, so a requested switch goes
	 * ahead even if the save fails.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("cloud.lornevia.quranghassanshorbajy.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filePath = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
				// Only the file in savingFile is accepted; for example, while savingFile is
				// "a.dat", a SAVED broadcast naming "b.dat" is ignored.
				if (filePath == null || !filePath.equals(savingFile))
					return;

				Intent i = new Intent();
				i.setAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME", filePath);
				sendBroadcast(i);
				saving = false;
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					// loadCache clears pendingFile itself when it matches; the assignment after it
					// also covers the case where loadCache returns early.
					loadCache(pendingFile);
					pendingFile = "";
				}
			} else if ("cloud.lornevia.quranghassanshorbajy.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filePath = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
				if (filePath == null || !filePath.equals(savingFile))
					return;

				broadcastCancelled(filePath);
				saving = false;
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					loadCache(pendingFile);
					pendingFile = "";
				}
			} else if ("cloud.lornevia.quranghassanshorbajy.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filePath = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
				if (filePath == null || !filePath.equals(savingFile))
					return;

				broadcastError();
				saving = false;
				savingFile = "";
				if (pendingFile != null && pendingFile.length() > 0) {
					loadCache(pendingFile);
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * Handles AudioCacheLoader results for the load in flight; only LOADED changes the map, while
	 * CANCELLED and ERROR just broadcast and clear the loading state.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("cloud.lornevia.quranghassanshorbajy.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filePath = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
				if (filePath == null || !filePath.equals(loadingFile))
					return;
				loadedFile = filePath;
				// The whole map is replaced by the one carried in the broadcast, so entries held
				// only in the old map are gone.
				cache = (AudioCacheMap) intent.getParcelableExtra("cloud.lornevia.quranghassanshorbajy.extra.AUDIO_CACHE");
				if (filePath.equals(pendingFile))
					pendingFile = "";

				// The listener set in onCreate belongs to the replaced map, so the new map gets
				// the same broadcast-then-forward listener.
				cache.setListener(new CacheSnapshot.Listener() {
					@Override
					public final void onStatusChanged(String key, CacheItem.CacheState status) {
						broadcastStatus(key, status);
						if (listener != null)
							listener.onStatusChanged(key, status);
					}
				});

				Intent i = new Intent();
				i.setAction("cloud.lornevia.quranghassanshorbajy.AudioCache.broadcast.LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME", filePath);
				sendBroadcast(i);
				loading = false;
				loadingFile = "";
			} else if ("cloud.lornevia.quranghassanshorbajy.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filePath = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
				if (filePath == null || !filePath.equals(loadingFile))
					return;

				broadcastCancelled(filePath);
				loading = false;
				loadingFile = "";
			} else if ("cloud.lornevia.quranghassanshorbajy.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filePath = intent.getStringExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME");
				if (filePath == null || !filePath.equals(loadingFile))
					return;

				broadcastError();
				loading = false;
				loadingFile = "";
			}
		}
	}

	/**
	 * With nothing loaded the file loads at once; with a different file loaded it becomes pending
	 * and the current file is saved first, the save receiver then loading it; asking for the
	 * loaded file drops any pending request. Example: with "a.dat" loaded, requestFile("b.dat")
	 * saves "a.dat", then loads "b.dat".
	 */
	public final void requestFile(final String filePath) {
		if (filePath.length() <= 0)
			return;

		if (loadedFile == null || loadedFile.length() == 0) {
			loadCache(filePath);
		} else if (!filePath.equals(loadedFile)) {
			pendingFile = filePath;
			saveCache(loadedFile);
		} else {
			pendingFile = "";
		}
	}

	/**
	 * Does nothing for a null or empty path, a null map, or a path already being saved; the map
	 * goes to AudioCacheSaver as an AudioCacheMap extra.
	 */
	final void saveCache(final String filePath) {
		if (filePath == null || filePath.length() <= 0 || cache == null || filePath.equals(savingFile))
			return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.AUDIO_CACHE", (AudioCacheMap) cache);
		intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME", filePath);
		saving = true;
		// savingFile is set before the saver starts so that the receiver accepts the result.
		savingFile = filePath;
		startService(intent);
	}

	/**
	 * Does nothing for a null or empty path, a null map, or a path already loading; it does not
	 * wait for a save in flight.
	 */
	final void loadCache(final String filePath) {
		if (filePath == null || filePath.length() <= 0 || cache == null || filePath.equals(loadingFile))
			return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("cloud.lornevia.quranghassanshorbajy.extra.FILENAME", filePath);
		loading = true;
		// loadingFile is set before the loader starts so that the receiver accepts the result for
		// this path.
		loadingFile = filePath;
		startService(intent);
		if (filePath.equals(pendingFile))
			pendingFile = "";
	}
}
