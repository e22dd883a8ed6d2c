package cloud.lornevia.quranghassanshorbajy;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import cloud.lornevia.quranghassanshorbajy.CacheItem.CacheState;

/**
 * Plays the tracks of a playlist with MediaPlayer. The screens bind to it, hand it their playlist
 * through the binder, send it PLAY, PAUSE, STOP, PREVIOUS and NEXT with startService and follow it
 * through its broadcasts. It keeps the playlist's player state and current index, and the play
 * state and saved position of each track in AudioCacheService, in step with playback.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** Sent in STATE_CHANGED by name() and read back with valueOf, so the case matters. */
	public enum PlayerState { Playing, Paused, Stopped, Preparing }

	private static final String ACTION_PLAY = "cloud.lornevia.quranghassanshorbajy.audio.action.PLAY";
	private static final String ACTION_PAUSE = "cloud.lornevia.quranghassanshorbajy.audio.action.PAUSE";
	private static final String ACTION_STOP = "cloud.lornevia.quranghassanshorbajy.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "cloud.lornevia.quranghassanshorbajy.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "cloud.lornevia.quranghassanshorbajy.audio.action.NEXT";
	private static final String BROADCAST = "cloud.lornevia.quranghassanshorbajy.broadcast.";
	private static final String EXTRA = "cloud.lornevia.quranghassanshorbajy.extra.";

	/** Kind of player that set the playlist; every screen writes 2. */
	public int playerType;
	/** Index of the loaded track in the playlist, -1 for none. */
	public int currentTrackIndex = -1;
	public PlayerState state = PlayerState.Stopped;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean prepared;
	private boolean reloadRequired;
	private boolean active;
	private boolean streaming;
	private boolean playingLocal;
	private int pendingSeek = -1;

	private AudioCacheService audioCache;
	private final Handler handler = new Handler();

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			if (binder instanceof ServiceBinder)
				audioCache = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	// Reports the position about once a second while playing.
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlayerState.Playing) {
				broadcastPosition(getCurrentPosition());
				handler.postDelayed(this, 1000L);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
			play(intent.getIntExtra(EXTRA + "TRACK_INDEX", currentTrackIndex), intent.getIntExtra(EXTRA + "SEEK_TO", -1));
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop(getCurrentPosition());
		} else if (playlist != null && (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action))) {
			if (ACTION_PREVIOUS.equals(action))
				playlist.previous();
			else
				playlist.advance(Playlist.AdvanceReason.MANUAL);
			play(playlist.getCurrentIndex(), -1);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Plays the playlist's track at index from seekTo ms (-1 = from where it is). The loaded track
	 * resumes unless a reload was asked for; any other track is loaded first.
	 */
	private void play(int index, int seekTo) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			broadcastError(getString(R.string.audio_error_no_track));
			return;
		}
		active = true;
		boolean loaded = player != null && index == currentTrackIndex && item.isSameAs(currentItem);
		if (loaded && !reloadRequired) {
			if (seekTo >= 0)
				seekTo(seekTo);
			// While preparing, onPrepared starts it.
			if (prepared)
				start();
			return;
		}
		if (loaded && seekTo < 0)
			seekTo = prepared ? getCurrentPosition() : pendingSeek;
		load(index, item, seekTo);
	}

	// Opens the downloaded copy of the item, else the asset under the playlist's folder, else its
	// url (a stream or a local file), and prepares it.
	private void load(int index, AudioItem item, int seekTo) {
		if (currentItem != null && !item.isSameAs(currentItem))
			storeState(CacheState.STOPPED, getCurrentPosition());
		releasePlayer();
		reloadRequired = false;
		pendingSeek = seekTo;
		boolean changed = index != currentTrackIndex || !item.isSameAs(currentItem);
		currentTrackIndex = index;
		currentItem = item;
		playlist.setCurrentIndex(index);
		if (changed) {
			sendBroadcast(newBroadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
			sendBroadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED"));
		}

		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			String cachedPath = audioCache != null && audioCache.isDownloaded(item.url) ? audioCache.getFilePath(item.url) : null;
			playingLocal = cachedPath != null && cachedPath.length() > 0;
			streaming = !playingLocal && item.isRemoteFile();
			if (playingLocal) {
				player.setDataSource(cachedPath);
			} else if (item.isAsset()) {
				String folder = playlist.folder;
				AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				player.setDataSource(item.url);
			}
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (Exception e) {
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		if (pendingSeek > 0)
			mp.seekTo(pendingSeek);
		pendingSeek = -1;
		if (active) {
			start();
		} else {
			storeState(CacheState.PAUSED, getCurrentPosition());
			setState(PlayerState.Paused);
		}
	}

	private void start() {
		player.start();
		storeState(streaming ? CacheState.STREAMING : CacheState.PLAYING, -1);
		setState(PlayerState.Playing);
		handler.removeCallbacks(positionUpdater);
		handler.post(positionUpdater);
	}

	private void pause() {
		active = false;
		if (state == PlayerState.Playing) {
			player.pause();
			int position = getCurrentPosition();
			storeState(CacheState.PAUSED, position);
			setState(PlayerState.Paused);
			broadcastPosition(position);
		}
	}

	// Stops playback and saves position as the track's resume point.
	private void stop(int position) {
		active = false;
		if (currentItem == null)
			return;
		storeState(CacheState.STOPPED, position);
		releasePlayer();
		setState(PlayerState.Stopped);
		currentItem = null;
	}

	/**
	 * A finished track starts over next time. Playback goes on by the playlist's repeat and
	 * shuffle modes; when the playlist has ended, it stops on its last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		storeState(CacheState.STOPPED, 0);
		releasePlayer();
		playlist.setCurrentIndex(currentTrackIndex);
		playlist.advance(Playlist.AdvanceReason.COMPLETED);
		int next = playlist.getCurrentIndex();
		if (next == -1) {
			playlist.setCurrentIndex(currentTrackIndex);
			stop(0);
		} else {
			play(next, 0);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}

	// Stops the track the player could not open or play, and reports it.
	private void fail() {
		String message = getString(R.string.audio_error_cannot_play, getNowPlayingText());
		stop(-1);
		broadcastError(message);
	}

	private void broadcastError(String message) {
		sendBroadcast(newBroadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionUpdater);
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	// Writes the current track's play state, and its position when not -1, to the cache.
	private void storeState(CacheState status, int position) {
		if (audioCache != null && currentItem != null) {
			if (position >= 0)
				audioCache.setStatusWithProgress(currentItem.url, position, status);
			else
				audioCache.setStatus(currentItem.url, status);
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = newBroadcast("STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		intent.putExtra(EXTRA + "CURRENT_ITEM", getCurrentItem());
		sendBroadcast(intent);
	}

	private void broadcastPosition(int position) {
		Intent intent = newBroadcast("POSITION_CHANGED");
		intent.putExtra(EXTRA + "SEEK_POSITION", position);
		intent.putExtra(EXTRA + "FILE", getCurrentItem().url);
		sendBroadcast(intent);
	}

	private Intent newBroadcast(String name) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** The playlist that TRACK_INDEX refers to. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public int getPlayerType() {
		return playerType;
	}

	/** The next PLAY opens the track again, even when it is the loaded one. */
	public void setReloadRequired(boolean reloadRequired) {
		this.reloadRequired = reloadRequired;
	}

	/** Whether a track starts once prepared; PLAY sets it, PAUSE and STOP clear it. */
	public void setActive(boolean active) {
		this.active = active;
	}

	public PlayerState getState() {
		return state;
	}

	/** Position in ms, -1 when no track is prepared. */
	public int getCurrentPosition() {
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when no track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** Seeks the loaded track; while it prepares, it starts there. */
	public void seekTo(int ms) {
		if (prepared) {
			player.seekTo(ms);
			broadcastPosition(ms);
		} else if (player != null) {
			pendingSeek = ms;
		}
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** Whether the loaded track comes from the network. */
	public boolean isStreaming() {
		return currentItem != null && streaming;
	}

	/** Whether the loaded track is the downloaded copy. */
	public boolean isPlayingLocal() {
		return currentItem != null && playingLocal;
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	/** The loaded track, AudioItem.none() when there is none. */
	public AudioItem getCurrentItem() {
		return currentItem != null ? currentItem : AudioItem.none();
	}

	/** The loaded track's title, "" when there is none. */
	public String getNowPlayingText() {
		return currentItem == null ? "" : currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
